/*
 * Runs a queue-driven script interpreter for the game and owns the five scene widgets, the dialog
 * box, the transition layer, the party, money and save slots. Commands are String arrays. They
 * reach scriptQueue through queueCommands from map zones, scene extras, flag actions or the first
 * "init". update() drains that queue with runScript once per frame unless input is blocked or a
 * delay is counting down. Many commands end the pass early so a dialog, effect, fight or delay can
 * play first. switchScene disables one scene and enables another, and update() and render() then
 * tick and draw every enabled scene, with the effect layer and dialog box on top.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// This class manages all the event program running and game data changing
public final class GameManager {
	// game scenes
	public Widget scenes[];

	/**
	 * Started by playEffect, and updated and drawn after all scenes on every frame.
	 */
	public Transition effectLayer;
	public TextBox dialogBox;
	/**
	 * Set by interact when a sprite action starts; update() clears it just before each script
	 * pass.
	 */
	private boolean reentryGuard;
	public GameScreen host;

	/**
	 * Counts update() calls; at 150 it triggers System.gc() and goes back to 0.
	 */
	public int mapId, frameCount = 0;

	public int spareCounter;

	/**
	 * While delayTicks is positive, update() counts it down and does not run the script. It is set
	 * by "delay" and set to 15 by "fight".
	 */
	public int villainMoney, delayTicks;

	// this variable indicates whether triggerEvent() executed any commands
	private boolean commandExecuted;

	/**
	 * Written to and read from a save as a single byte.
	 */
	public byte playerSpeed = 2;

	// battle result read by conditions as "result": 1 won, 0 lost or fled
	public int selectedSlot;

	// game vars
	public int money;
	/**
	 * Holds Fighter objects. Their order is the save order and the order in which they join a
	 * fight.
	 */
	public Vector party = new Vector();
	/**
	 * "sprite_" plus an id, set by "splayer" and kept in saves.
	 */
	public String currentSprite;


	// game events command queue
	private ObjectQueue scriptQueue;
	ObjectQueue eventQueue;

	// command slots filled by "cserial" and read by "sserial" and "csprite"
	private Object[] serialSlots = new Object[10];

	/**
	 * While busyLevel is above zero, update() deactivates the map sprites, and it reactivates them
	 * when busyLevel returns to 0. mapVariant is set from the second argument of "fight".
	 */
	public int busyLevel, mapVariant;

	// parser
	private ConditionParser conditionEvaluator;

	/**
	 * Recomputed from blockingCount on each update(); while it is true the script queue is not
	 * run.
	 */
	private boolean inputBlocked;
	public int blockingCount;
	private boolean busyFlag;
	/**
	 * A one-element wrapper that lets a single command be queued as a list of one. It is reused on
	 * every call.
	 */
	private Object[] argBuffer = new Object[1];


	// set screens
	public MapScene worldScene;
	private InventoryScene menuScene;
	private PhaseContainer otherScene;
	private BattleScreen fightScene;
	private ShopScreen shopScene;

	// current active screen flag
	public int currentSceneIndex = -1;

	// =============================================================
	// Methods
	// =============================================================
	public GameManager(GameScreen parent) {

		// The helpers are built first because each of them takes this manager. The scene fields
		// are then nulled and gc is run so that the scenes are allocated into as much free heap as
		// possible, with free memory logged after each allocation.
		this.scriptQueue = new ObjectQueue(79);
		this.eventQueue = new ObjectQueue(79);
		this.dialogBox = new TextBox(this);
		this.effectLayer = new Transition(this);
		this.conditionEvaluator = new ConditionParser(this);

		this.host = parent;
		this.setLoadingState(true, 0);

		this.otherScene = null;
		this.fightScene = null;
		this.menuScene = null;
		this.shopScene = null;
		this.worldScene = null;
		this.scenes = null;
		System.gc();
		Thread.yield();
		System.out.println("Manager=" + Runtime.getRuntime().freeMemory());
		System.gc();
		Thread.yield();
		System.out.println("Manager-1=" + Runtime.getRuntime().freeMemory());

		this.otherScene = new PhaseContainer(this);
		System.out.println("S_Other=" + Runtime.getRuntime().freeMemory());
		this.menuScene = new InventoryScene(this);
		System.out.println("S_Menu=" + Runtime.getRuntime().freeMemory());
		this.shopScene = new ShopScreen(this);
		System.out.println("S_Shop=" + Runtime.getRuntime().freeMemory());
		this.fightScene = new BattleScreen(this);
		System.out.println("S_Fight=" + Runtime.getRuntime().freeMemory());
		this.worldScene = new MapScene(this);
		System.out.println("Manager1=" + Runtime.getRuntime().freeMemory());

		this.setLoadingState(true, 20);
		// Scene init
		// ------------------------------------
		// ordering
		this.scenes = new Widget[5];
		this.scenes[0] = this.otherScene;
		this.scenes[1] = this.menuScene;
		this.scenes[2] = this.shopScene;
		this.scenes[3] = this.fightScene;
		this.scenes[4] = this.worldScene;
		System.out.println("Manager2=" + Runtime.getRuntime().freeMemory());

		this.scriptQueue.clear();
		this.eventQueue.clear();

		// The first update() runs "init", which calls loadResources and then switches to scene 0.
		this.scriptQueue.add(new String[]{"init"});

		System.gc();
		Thread.yield();
		this.setLoadingState(false, 0);
	}

	// =============================================================
	// Command Systems
	// =============================================================

	public final boolean queueCommands(Object[] arrays, boolean flag) {
		// Returns false for null or empty input and true otherwise.
		if (arrays == null || arrays.length < 1) {
			return false;
		}
		// A bare String[] is treated as one command, not as a list of commands.
		if (arrays instanceof String[]) {
			this.argBuffer[0] = arrays;
			arrays = this.argBuffer;
		}
		Object[] remaining = null;
		// When flag is true, the pending commands are drained and re-added after the new ones, so
		// the new commands run first. For example, with [A,B] pending and [C] new, the queue
		// becomes [C,A,B]. When flag is false it becomes [A,B,C].
		if (flag && this.scriptQueue.count > 0) {
			remaining = new Object[this.scriptQueue.count];
			for (int i = 0; i < remaining.length; i++) {
				remaining[i] = this.scriptQueue.next();
			}
		}
		for (int i = 0; i < arrays.length; i++) {
			String[] cmd = (String[]) arrays[i];

			// An effect command goes in front of "scene" (effect 0) and in front of "fight"
			// (effect 2). Because "effect" ends a script pass, the transition starts one pass
			// before the scene change or fight.
			if (cmd[0].equals("scene")) {
				this.scriptQueue.add(new String[]{"effect", String.valueOf(0)});
			}
			if (cmd[0].equals("fight")) {
				this.scriptQueue.add(new String[]{"effect", String.valueOf(2)});
			}
			this.scriptQueue.add(cmd);
		}
		if (remaining != null) {
			for (int i = 0; i < remaining.length; i++) {
				this.scriptQueue.add((String[]) remaining[i]);
			}
			return true;
		}
		return true;
	}

	public final void refreshScene() {
		this.worldScene.triggerEncounter();
	}

	public final boolean triggerEvent(int x, int y) {
		// Queues the commands of the zone at (x,y) and runs them at once. The result is true only
		// if runScript reached some command other than "end", including commands that were already
		// pending.
		this.queueCommands(this.worldScene.queryZone(x, y), false);
		this.commandExecuted = false;
		this.runScript();

		if (this.commandExecuted) {
			return true;
		}
		return false;
	}

	// csprite <id> <name> <x> <y> <heading> <variant> <speed> <animDelay> <layout> <sheet> <walker> <scriptSlot> <wanderRange> <actionSlot>
	private void createSprite(String[] str) {
		int id = Integer.parseInt(str[1]);
		String name = str[2];
		int x = Integer.parseInt(str[3]);
		int y = Integer.parseInt(str[4]);
		byte heading = (byte) Integer.parseInt(str[5]);
		byte variant = (byte) Integer.parseInt(str[6]);
		byte speed = (byte) Integer.parseInt(str[7]);
		byte animDelay = (byte) Integer.parseInt(str[8]);
		FrameTable frames = ResourceRegistry.getDrawable(str[9]);
		// The sheet name is recorded in worldScene.loadedImageNames and loaded from /sprite.bin
		// with 16x24 frames.
		String sheetName = "sprite_" + str[10];
		Walker walker = ResourceRegistry.getWalker(str[11]);
		// Slot indices refer to serialSlots filled earlier by "cserial". The slot named by field
		// 12 must hold an ObjectQueue, or the cast fails.
		ObjectQueue script = (ObjectQueue) this.serialSlots[Integer.parseInt(str[12])];
		byte wanderRange = (byte) Integer.parseInt(str[13]);
		// The slot named by field 14 is cast to Object[] and becomes the sprite's action commands,
		// which interact() checks before starting an action.
		Object[] actionCommands = (Object[]) this.serialSlots[Integer.parseInt(str[14])];
		this.worldScene.loadedImageNames.addElement(sheetName);
		ResourceRegistry.loadSpriteSheet("/sprite.bin", sheetName, 16, 24);

		MapObject sprite = new MapObject(id, name, x, y, heading, variant, speed, animDelay, frames, sheetName, walker, script, wanderRange, actionCommands);
		// Gives the sprite the map size and tile flags of the current map.
		sprite.setMapData(this.worldScene.mapCols, this.worldScene.mapRows, this.worldScene.tileFlags);

		this.worldScene.addSprite(sprite);
	}

	private void playEffect(int i) {
		// Effects 0 and 1 centre on the player sprite (id 0): cell times 16 plus 8, offset by the
		// scroll. For example, cellX 3 and scrollX -20 give -20+48+8 = 36. If there is no player
		// sprite, nothing starts.
		if (i == 0 || i == 1) {
			MapObject target = null;
			if (this.worldScene != null) {
				target = this.worldScene.findSpriteById(0);
			}
			if (target != null) {
				this.effectLayer.start(i, this.worldScene.scrollX + target.cellX * 16 + 8, this.worldScene.scrollY + target.cellY * 16 + 8);
			}
		}
		// Effects 2 and 3 start at the origin and effect 4 at (30,0); any other number starts
		// nothing.
		if (i == 2 || i == 3) {
			this.effectLayer.start(i, 0, 0);
		}
		if (i == 4) {
			this.effectLayer.start(i, 30, 0);
		}
	}

	/**
	 * The "fight" arguments are map id, variant, mapdata record, enemy count, then that many enemy
	 * ids. For example, "fight 2 0 5 2 11 12" reads record 5 and adds enemies 11 and 12.
	 */
	private void loadMap(String[] str) {
		this.mapId = Integer.parseInt(str[1]);
		this.mapVariant = Integer.parseInt(str[2]);

		// The battle background takes the name of the current map image.
		this.fightScene.backgroundName = this.worldScene.mapImageName;

		GraphicsUtil.openPackageFile("/mapdata.bin", Integer.parseInt(str[3]));
		this.fightScene.loadMap(GraphicsUtil.in);
		// GraphicsUtil.in is shared by every loader, so it is released after each read.
		GraphicsUtil.in = null;
		// Add hero players to fight lists
		Fighter ply;
		for (int i = 0; i < this.party.size(); i++) {
			ply = (Fighter) this.party.elementAt(i);
			// Party members are reset to fightState 0 and added before the enemies, which are
			// built with the second constructor argument true.
			ply.fightState = 0;
			this.fightScene.addFighter(ply);
		}
		int amount = Integer.parseInt(str[4]);
		Fighter ene;
		for (int i = 0; i < amount; i++) {
			ene = new Fighter(Integer.parseInt(str[i + 5]), true);
			this.fightScene.addFighter(ene);
		}
		// Holds the script for 15 ticks after switching to the fight scene (3).
		this.delayTicks = 15;
		this.switchScene(3, 0);
	}

	private void openShop(String[] cmd) {
		// Mode 0 fills the goods list from arguments 2 onward, each with subMenu 2, the confirm list
		// that choosing it opens. Any other mode opens the shop without a goods list.
		if (Integer.parseInt(cmd[1]) == 0) {
			ShopScreen.buyMode = true;
			// The goods list is cleared first so that items from a previous shop do not remain.
			this.shopScene.items.removeAllElements();
			for (int i = 2; i < cmd.length; i++) {
				Item item = ResourceRegistry.getItem(Integer.parseInt(cmd[i]));
				item.subMenu = 2;
				this.shopScene.items.addElement(item);
			}
		} else {
			ShopScreen.buyMode = false;
		}
		this.switchScene(2, 0);
	}

	/**
	 * Runs on "init" in a fixed order. It clears the registry, registers frame layouts and walker
	 * types by name, reads the event, character and item tables, loads UI and effect images, and
	 * then switches to scene 0. It uses attr 1 if the host is already active; otherwise it uses
	 * attr 0 and marks the host active. Any exception is only logged, and the scene switch is then
	 * skipped.
	 */
	private void loadResources() {
		try {
			this.setLoadingState(true, 30);
			ResourceRegistry.clearAll();
			System.out.println("cmdInitialize=" + Runtime.getRuntime().freeMemory());
			ResourceRegistry.registerDrawable("1*1*1", new FrameTable("1*1*1"));
			ResourceRegistry.registerDrawable("4*1*1", new FrameTable("4*1*1"));
			ResourceRegistry.registerDrawable("4*2*2", new FrameTable("4*2*2"));
			ResourceRegistry.registerDrawable("4*2*3", new FrameTable("4*2*3"));
			ResourceRegistry.registerDrawable("4*2*4", new FrameTable("4*2*4"));

			System.out.println("cmdInitialize1=" + Runtime.getRuntime().freeMemory());

			// These names are what field 11 of "csprite" and the argument of "control" look up.
			ResourceRegistry.registerWalker("still", new Walker(this));
			ResourceRegistry.registerWalker("manual", new IdleBehavior(this));
			ResourceRegistry.registerWalker("auto", new WanderBehavior(this));
			ResourceRegistry.registerWalker("serial", new ScriptRunner(this));
			System.out.println("cmdInitialize2=" + Runtime.getRuntime().freeMemory());

			this.setLoadingState(true, 35);
			// Each table is read into the shared stream, which is then released and followed by gc
			// to keep peak memory low.
			System.gc();
			GraphicsUtil.openPackageFile("/event.bin", -1);
			ResourceRegistry.readFlagTable(GraphicsUtil.in);
			GraphicsUtil.in = null;
			System.gc();
			this.setLoadingState(true, 40);
			GraphicsUtil.openPackageFile("/property.bin", -1);
			ResourceRegistry.readCharacterDefs(GraphicsUtil.in);
			GraphicsUtil.in = null;
			System.gc();
			this.setLoadingState(true, 50);
			GraphicsUtil.openPackageFile("/item.bin", -1);
			ResourceRegistry.readItemDefs(GraphicsUtil.in);
			GraphicsUtil.in = null;
			System.gc();
			this.setLoadingState(true, 60);
			System.out.println("memory1=" + Runtime.getRuntime().freeMemory());
			ResourceRegistry.loadSpriteSheet("/other.bin", "other_10", 12, 12);
			this.setLoadingState(true, 65);
			System.out.println("memory2=" + Runtime.getRuntime().freeMemory());
			ResourceRegistry.loadSpriteSheet("/other.bin", "other_11", 8, 12);
			ResourceRegistry.loadFrame("/other.bin", "other_12");
			ResourceRegistry.loadFrame("/other.bin", "other_13");
			System.out.println("memory3=" + Runtime.getRuntime().freeMemory());
			ResourceRegistry.loadFrame("/other.bin", "other_14");
			ResourceRegistry.loadFrame("/other.bin", "other_15");
			ResourceRegistry.loadSpriteSheet("/other.bin", "other_16", 25, 13);
			System.out.println("memory4=" + Runtime.getRuntime().freeMemory());
			ResourceRegistry.loadFrame("/effect.bin", "effect_1");
			ResourceRegistry.loadFrame("/effect.bin", "effect_8");
			ResourceRegistry.loadFrame("/effect.bin", "effect_9");
			ResourceRegistry.loadSprite("/effect.bin", "effect_5", 11);
			System.out.println("memory5=" + Runtime.getRuntime().freeMemory());
			this.setLoadingState(false, 0);
			if (this.host.active) {
				this.switchScene(0, 1);
			} else {
				this.switchScene(0, 0);
				this.host.active = true;
			}
		} catch (Exception e) {
			System.out.println("cmdInitialize" + e);
		}
	}

	/**
	 * Finds the first party member with the given character id and writes the magic id into that
	 * member's first zero (empty) slot. If there is no such member or no empty slot, nothing
	 * changes. An existing copy of the same magic is not checked.
	 */
	private void applyMagic(int str_id, int magic_id) {
		for (int i = 0; i < this.party.size(); ++i) {
			Fighter characterStats;
			if ((characterStats = (Fighter) this.party.elementAt(i)).characterId == str_id) {
				for (int j = 0; j < characterStats.magicSlots.length; ++j) {
					if (characterStats.magicSlots[j] == 0) {
						characterStats.magicSlots[j] = (short) magic_id;
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * The record layout mirrors saveGame: party size, then each member's id and data, flags,
	 * inventory, money, layoutSpec, currentSprite, the speed byte, scene id, x, y, heading and
	 * spawnTimer.
	 */
	public final boolean loadGame(int iSlot) {
		byte[] arrays;
		RecordStore store = null;
		try {
			arrays = (store = RecordStore.openRecordStore("record", false)).getRecord(iSlot);
			ByteArrayInputStream bs = new ByteArrayInputStream(arrays);
			DataInputStream di = new DataInputStream(bs);
			int partySize;
			// A party size of 0 means an empty slot. saveGame's four-byte zero placeholders read
			// back as 0, so such a slot returns false and leaves the state unchanged.
			if ((partySize = di.readInt()) > 0) {
				System.gc();

				this.party.removeAllElements();
				for (int i = 0; i < partySize; i++) {
					Fighter play = new Fighter(di.readInt(), false);
					play.read(di);
					this.party.addElement(play);
				}
				ResourceRegistry.readFlags(di);
				ResourceRegistry.readInventory(di);
				this.money = di.readInt();
				GraphicsUtil.layoutSpec = null;
				GraphicsUtil.layoutSpec = di.readUTF();
				this.currentSprite = di.readUTF();
				this.playerSpeed = di.readByte();
				// load scene
				int sceneId = di.readInt();
				int x = di.readInt();
				int y = di.readInt();
				int heading = di.readInt();
				int spawnTimer = di.readInt();
				// read over
				bs.close();
				store.closeRecordStore();
				System.gc();
				// The active scene is disabled before the map is reloaded, and switchScene then
				// brings up the map scene (4).
				if (this.currentSceneIndex != -1) {
					this.scenes[this.currentSceneIndex].setEnabled(false, 0);
				}
				this.setScene(sceneId, x, y, heading);
				System.gc();
				this.worldScene.redrawAll = true;
				this.switchScene(4, 0);
				// Restored after switchScene so the scene switch cannot overwrite it.
				this.worldScene.spawnTimer = spawnTimer;
				return true;
			}
			store.closeRecordStore();
			return false;
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
				// none was opened, or it is closed already
			}
			// On any read or parse failure the spawn timer is reset and false is returned. Closing
			// may throw in turn, and that exception is ignored.
			this.worldScene.spawnTimer = 0;
			System.out.println("load game=" + e);
			return false;
		}
	}

	/**
	 * Refuses to save when the map's flagEnabled is false or when the player (sprite 0) stands on
	 * one of the listed tiles.
	 */
	public final boolean saveGame(int iSlot) {
		MapObject ag = this.worldScene.findSpriteById(0);
		if (!this.worldScene.flagEnabled) {
			return false;
		}
		// spriteCoords holds x,y pairs, so {3,5,7,2} blocks saving on tiles (3,5) and (7,2).
		for (int i = 0; i < this.worldScene.spriteCoords.length / 2; i++) {
			if (ag.cellX == this.worldScene.spriteCoords[i * 2] && ag.cellY == this.worldScene.spriteCoords[i * 2 + 1]) {
				return false;
			}
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bo);
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("record", true);
			ds.writeInt(this.party.size());
			for (int i = 0; i < this.party.size(); i++) {
				Fighter ab = (Fighter) this.party.elementAt(i);
				ds.writeInt(ab.characterId);
				ab.write(ds);
			}
			ResourceRegistry.writeFlags(ds);
			ResourceRegistry.writeInventory(ds);
			ds.writeInt(this.money);
			ds.writeUTF(GraphicsUtil.layoutSpec);
			ds.writeUTF(this.currentSprite);
			ds.writeByte(this.playerSpeed);
			// game cache
			ds.writeInt(this.worldScene.sceneId);
			ds.writeInt(ag.cellX);
			ds.writeInt(ag.cellY);
			ds.writeInt(ag.facing);
			ds.writeInt(this.worldScene.spawnTimer);
			// write data
			if (store.getNumRecords() <= 2) {
				for (int i = 1; i < 4; i++) {
					if (i == iSlot) {
						store.addRecord(bo.toByteArray(), 0, bo.toByteArray().length);
					} else {
						store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
					}
				}
			} else {
				store.setRecord(iSlot, bo.toByteArray(), 0, bo.toByteArray().length);
			}
			bo.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
				// none was opened, or it is closed already
			}
		}
		return false;
	}

	/**
	 * Loads the numbered record of /scene.bin into the map scene at the given cell and heading.
	 * Failures are logged and not rethrown.
	 */
	private void setScene(int sceneId, int x, int y, int heading) {
		try {
			this.setLoadingState(true, 70);
			GraphicsUtil.openPackageFile("/scene.bin", sceneId);

			this.worldScene.loadScene(GraphicsUtil.in, sceneId, x, y, heading);

			this.busyFlag = false;
			if (this.worldScene.extras != null) {
				// Scene extras are queued with flag true, so they run before any commands that
				// were already pending.
				this.queueCommands(this.worldScene.extras, true);
			}

			GraphicsUtil.in = null;
			// Discards keys pressed while the scene was loading.
			Input.clear();
			this.setLoadingState(false, 0);

			System.gc();
		} catch (Exception e) {
			System.out.println("cmdSetScene:" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Disables the current scene with the same attr that the new scene receives in its state field
	 * and when it is enabled. The loading indicator follows the target scene's visible flag while
	 * it switches.
	 */
	public final void switchScene(int nScene, int attr) {
		if (this.currentSceneIndex != -1) {
			this.scenes[this.currentSceneIndex].setEnabled(false, attr);
		}
		System.gc();
		this.setLoadingState(this.scenes[nScene].visible, 70);
		this.scenes[nScene].state = attr;
		this.scenes[nScene].setEnabled(true, attr);
		// transition effect when going from the fight scene back to the map
		if (this.currentSceneIndex == 3 && nScene == 4) {
			this.playEffect(3);
		}
		this.currentSceneIndex = nScene;
		// Clears key state so a key press from the old scene does not act in the new one.
		Input.clear();
		this.setLoadingState(false, 0);
	}

	/**
	 * For each member, s >= 0 sets stat 3 to s and s == -1 copies it from getStat(2,3); either
	 * case clears statusFlag. r >= 0 sets stat 5 to r and r == -1 copies it from getStat(4,3).
	 * Other negative values leave the stat alone, so "state -1 -1" restores both stats.
	 */
	private void updatePlayerStates(int s, int r) {
		for (int i = 0; i < this.party.size(); i++) {
			Fighter hd = (Fighter) this.party.elementAt(i);
			if (s >= 0) {
				hd.setStat(3, 0, s, true);
				if (s >= 0) {
					hd.statusFlag = false;
				} else {
					hd.statusFlag = true;
				}
			}
			if (s == -1) {
				hd.setStat(3, 0, hd.getStat(2, 3), true);
				hd.statusFlag = false;
			}
			if (r >= 0) {
				hd.setStat(5, 0, r, true);
			}
			if (r == -1) {
				hd.setStat(5, 0, hd.getStat(4, 3), true);
			}
		}
	}

	public final void showDialog(int aid, String pic, String text, boolean flag) {
		MapObject ag;
		String name = null;
		// The speaker name stays null when no sprite has that id or when the id is negative.
		if ((ag = this.worldScene.findSpriteById(aid)) == null) {
			name = null;
		} else if (aid >= 0) {
			name = ag.name;
		}
		this.dialogBox.show(name, pic, text, flag);
		this.inputBlocked = true;
	}

	// =============================================================
	// Game Programming Instruction Interpreter
	// =============================================================
	private void runScript() {
		// Loops until the queue is empty or a command returns to end the pass. Commands that
		// return (dialog, fight, effect, delay and others) leave the rest queued for a later
		// update().
		while (this.scriptQueue.count >= 1) {
			String[] cmdStr;
			// When the condition is false, commands are consumed up to the matching "end" while
			// nested ifs are counted. For "if A; if B; end; end", condNum goes 1, 2, 1, 0. When
			// the condition is true the block runs, and its own "end" is dropped by the filter
			// below.
			if ((cmdStr = (String[]) this.scriptQueue.next())[0].equals("if")) {
				int condNum = 1;
				if (!this.conditionEvaluator.evaluate(cmdStr[1])) {
					do {
						if ((cmdStr = (String[]) this.scriptQueue.next())[0].equals("if")) {
							++condNum;
						}
						if (cmdStr[0].equals("end")) {
							--condNum;
						}
					} while (cmdStr != null && condNum != 0);
					continue;
				}
			}
			// instruction filter
			if (cmdStr[0].equals("end")) {
				continue;
			}
			this.commandExecuted = true;
			// command: stop execution and clear the queue
			if (cmdStr[0].equals("halt")) {
				this.scriptQueue.clear();
				return;
			}
			// command: change the player's animation
			if (cmdStr[0].equals("setAnimation") || cmdStr[0].equals("sanimation")) {
				// layoutSpec is saved with the game, so the chosen animation persists across
				// loads.
				GraphicsUtil.layoutSpec = null;
				GraphicsUtil.layoutSpec = cmdStr[1];
				FrameTable spritesheet;
				if ((spritesheet = ResourceRegistry.getDrawable(GraphicsUtil.layoutSpec)) != null) {
					this.worldScene.findSpriteById(0).setRenderer(spritesheet);
				}
				continue;
			}
			if (cmdStr[0].equals("say")) {
				try {
					// A malformed "say" is only logged, but it still ends the pass.
					this.showDialog(Integer.parseInt(cmdStr[1]), cmdStr[2], null, false);
				} catch (Exception e) {
					System.out.println("say:" + cmdStr[1] + " " + cmdStr[2]);
				}
				return;
			}
			if (cmdStr[0].equals("choose")) {
				this.showDialog(Integer.parseInt(cmdStr[1]), cmdStr[2], cmdStr[3], false);
				return;
			}
			if (cmdStr[0].equals("info")) {
				this.showDialog(-1, cmdStr[1], null, true);
				return;
			}
			if (cmdStr[0].equals("fight")) {
				this.loadMap(cmdStr);
				return;
			}
			if (cmdStr[0].equals("trigger")) {
				// The flag's commands are appended to the end of the queue, so they run after any
				// commands still pending.
				this.queueCommands(ResourceRegistry.takeFlagAction(Integer.parseInt(cmdStr[1])), false);
				continue;
			}
			if (cmdStr[0].equals("item")) {
				ResourceRegistry.addItem(Integer.parseInt(cmdStr[1]), Integer.parseInt(cmdStr[2]));
				continue;
			}
			if (cmdStr[0].equals("money")) {
				this.money += Integer.parseInt(cmdStr[1]);
				continue;
			}
			if (cmdStr[0].equals("backward")) {
				this.worldScene.findSpriteById(Integer.parseInt(cmdStr[1])).markDirty();
				return;
			}
			if (cmdStr[0].equals("map")) {
				this.worldScene.setTile(Integer.parseInt(cmdStr[1]), Integer.parseInt(cmdStr[2]), Integer.parseInt(cmdStr[3]), Integer.parseInt(cmdStr[4]));
			} else if (cmdStr[0].equals("cserial")) {
				// The second argument is split into records on '/' and ',' and stored as a
				// ObjectQueue in the given slot.
				this.serialSlots[Integer.parseInt(cmdStr[1])] = new ObjectQueue(GraphicsUtil.tokenize(cmdStr[2], '/', ','));
			} else if (cmdStr[0].equals("sserial")) {
				// Assigns the ObjectQueue built by an earlier "cserial" in that slot as the
				// sprite's script.
				this.worldScene.findSpriteById(Integer.parseInt(cmdStr[1])).setScript((ObjectQueue) this.serialSlots[Integer.parseInt(cmdStr[2])]);
				return;
			} else if (cmdStr[0].equals("scenter")) {
				this.worldScene.focusSprite = this.worldScene.findSpriteById(Integer.parseInt(cmdStr[1]));
			} else if (cmdStr[0].equals("pcenter")) {
				int x = Integer.parseInt(cmdStr[1]);
				int y = Integer.parseInt(cmdStr[2]);
				int index = Integer.parseInt(cmdStr[3]);
				// Targets the tile centre in pixels: for example, tile (2,3) gives (40,60).
				this.worldScene.moveCameraTo((x * 16) + 8, (y * 16) + 12, index);
				return;
			} else if (cmdStr[0].equals("csprite")) {
				this.createSprite(cmdStr);
			} else if (cmdStr[0].equals("dsprite")) {
				this.worldScene.removeSpriteById(Integer.parseInt(cmdStr[1]));
			} else if (cmdStr[0].equals("control")) {
				this.worldScene.findSpriteById(Integer.parseInt(cmdStr[1])).setWalker(ResourceRegistry.getWalker(cmdStr[2]));
			} else if (cmdStr[0].equals("msprite")) {
				int id = Integer.parseInt(cmdStr[1]);
				int x = Integer.parseInt(cmdStr[2]);
				int y = Integer.parseInt(cmdStr[3]);
				byte dir = (byte) Integer.parseInt(cmdStr[4]);
				this.worldScene.findSpriteById(id).moveTo(x, y, dir);
			} else if (cmdStr[0].equals("aplayer")) {
				// Appends a new member without checking whether that character is already in the
				// party.
				this.party.addElement(new Fighter(Integer.parseInt(cmdStr[1]), false));
			} else if (cmdStr[0].equals("dplayer")) {
				// Only the first member with that character id is removed.
				int id2 = Integer.parseInt(cmdStr[1]);
				for (int i = 0; i < this.party.size(); i++) {
					if (((Fighter) this.party.elementAt(i)).characterId == id2) {
						this.party.removeElementAt(i);
						break;
					}
				}
			} else if (cmdStr[0].equals("splayer")) {
				this.currentSprite = "sprite_" + cmdStr[1];
				this.worldScene.setPlayerImage(this.currentSprite);
			} else if (cmdStr[0].equals("state")) {
				this.updatePlayerStates(Integer.parseInt(cmdStr[1]), Integer.parseInt(cmdStr[2]));
			} else if (cmdStr[0].equals("init")) {
				this.loadResources();
				return;
			} else if (cmdStr[0].equals("stage")) {
				this.switchScene(Integer.parseInt(cmdStr[1]), Integer.parseInt(cmdStr[2]));
				// Only "stage 0 2" ends the pass; any other stage switch continues with the next
				// command.
				if (Integer.parseInt(cmdStr[1]) == 0 && Integer.parseInt(cmdStr[2]) == 2) {
					return;
				}
			} else if (cmdStr[0].equals("scene")) {
				this.setScene(Integer.parseInt(cmdStr[1]), Integer.parseInt(cmdStr[2]), Integer.parseInt(cmdStr[3]), Integer.parseInt(cmdStr[4]));
			} else if (cmdStr[0].equals("effect")) {
				this.playEffect(Integer.parseInt(cmdStr[1]));
				return;
			} else if (cmdStr[0].equals("save")) {
				// The results of save and load are not checked by the script.
				this.saveGame(Integer.parseInt(cmdStr[1]));
			} else if (cmdStr[0].equals("load")) {
				this.loadGame(Integer.parseInt(cmdStr[1]));
			} else if (cmdStr[0].equals("reset")) {
				this.host.requestReload();
				return;
			} else if (cmdStr[0].equals("shop")) {
				this.openShop(cmdStr);
				return;
			} else if (cmdStr[0].equals("magic")) {
				this.applyMagic(Integer.parseInt(cmdStr[1]), Integer.parseInt(cmdStr[2]));
			} else if (cmdStr[0].equals("equip")) {
				// The item is added to the inventory once and then equipped on the matching
				// member. If no member matches, nothing is added.
				Fighter hd = null;
				int index2 = Integer.parseInt(cmdStr[2]);
				for (int i = 0; i < this.party.size(); i++) {
					if (((Fighter) this.party.elementAt(i)).characterId == index2) {
						hd = (Fighter) this.party.elementAt(i);
						break;
					}
				}
				if (hd != null) {
					ResourceRegistry.addItem(Integer.parseInt(cmdStr[1]), 1);
					hd.equip(ResourceRegistry.getItem(Integer.parseInt(cmdStr[1])), true);
				}
			} else if (cmdStr[0].equals("playsound")) {
				Integer.parseInt(cmdStr[1]);
				Integer.parseInt(cmdStr[2]);
			} else if (cmdStr[0].equals("stopsound")) {
			} else if (cmdStr[0].equals("setSprite")) {
				this.worldScene.setSpriteVisible(Integer.parseInt(cmdStr[1]), Integer.parseInt(cmdStr[2]) != 0);
			} else if (cmdStr[0].equals("delay")) {
				// Ends the pass, and update() resumes the script once the ticks have run out.
				this.delayTicks = Integer.parseInt(cmdStr[1]);
				return;
			}
		}
	}

	// =============================================================
	// Utility methods
	// =============================================================
	public final void restartGame() {
		// Only calls host.exit(); no game state is reset here.
		this.host.exit();
	}

	public final void setLoadingState(boolean s, int p) {
		this.host.showProgress(s, p);
	}

	/**
	 * The hero was placed on the map: the whole view is repainted.
	 */
	public final void updateWorld() {
		this.worldScene.redrawAll = true;
	}

	public final void interact(int objectId, int heading) {
		if (!this.reentryGuard) {
			this.reentryGuard = true;
			MapObject user;
			// reentryGuard blocks further interactions once an action has started. update() clears it
			// before its next script pass, and it is reset here only when there is no sprite or
			// action to run.
			if ((user = this.worldScene.findSpriteById(objectId)) != null && user.actionCommands != null && user.actionCommands.length > 0) {
				user.setAction(heading);
				return;
			}
			this.reentryGuard = false;
		}
	}

	public final void update() {
		++this.frameCount;
		Input.nextFrame();
		// Keeps money between 0 and 999999 whatever commands have added.
		if (this.money > 999999) {
			this.money = 999999;
		}
		if (this.money < 0) {
			this.money = 0;
		}
		this.inputBlocked = this.blockingCount > 0;
		if (this.delayTicks > 0) {
			this.delayTicks--;
		}
		if (!this.inputBlocked && this.delayTicks == 0) {
			if (this.scriptQueue.count > 0) {
				// Clearing the guard here lets a new interaction start while the queued commands
				// run.
				this.reentryGuard = false;
				this.runScript();
			}
		}
		// busyFlag makes setSpritesActive run only when busyLevel crosses zero, not on every frame.
		// setScene clears it so the next update applies the state again.
		if (this.busyLevel > 0 && !this.busyFlag) {
			this.worldScene.setSpritesActive(false);
			this.busyFlag = true;
		}
		if (this.busyLevel == 0 && this.busyFlag) {
			this.worldScene.setSpritesActive(true);
			this.busyFlag = false;
		}
		// Scenes update in index order, and only those that exist and are enabled.
		for (int i = 0; i < this.scenes.length; i++) {
			if (this.scenes[i] != null && this.scenes[i].enabled) {
				this.scenes[i].update();
			}
		}
		this.effectLayer.update();
		this.dialogBox.update();
		// Forces a collection every 150 frames to limit heap growth.
		if (this.frameCount >= 150) {
			System.gc();
			this.frameCount = 0;
		}
	}

	/**
	 * Rendering the game
	 */
	public final void render(Graphics g) {
		/**
		 * reset canvas
		 */
		g.setFont(Tables.font);
		// The clip covers the whole 176x208 screen.
		g.setClip(0, 0, 176, 208);

		/**
		 * 	rendering each scene
		 */
		for (int i = 0; i < this.scenes.length; i++) {
			// Scenes are drawn in index order, so higher indices paint over lower ones. The effect
			// layer and dialog box are drawn after them on top.
			if (this.scenes[i] == null) {
				continue;

			}
			if (this.scenes[i].enabled) {
				this.scenes[i].draw(g);
			}
		}

		/**
		 * 	render final layer
		 */
		this.effectLayer.draw(g);
		this.dialogBox.draw(g);
	}

}
