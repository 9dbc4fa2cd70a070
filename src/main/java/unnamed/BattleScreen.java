/*
 * Runs a turn-based battle screen between fighters flagged ally and fighters not flagged ally.
 * Fighters are registered with addFighter, then onEnabledChanged(true) loads sprites, lays both
 * sides out in two columns and paints the static status panel into the world scene's first
 * offscreen buffer. Each update recounts living fighters and picks a random one: fighters with
 * ally set act automatically through actFighter, while the others open the command menu that
 * handleCommand steps through attack, magic, item, flee and target lists. While a fighter awaits
 * input or any fighter is busy, update only advances fighters and the menu. When either side's
 * count reaches zero, settleBattle queues result commands exactly once, and
 * onEnabledChanged(false) releases images and clears every fighter.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Widget {
   public String backgroundName;
   /**
    * Left x of the first status-panel slot; each later slot sits 43 pixels further right, both in
    * drawFighterPanel and in draw.
    */
   private int baseX;
   /**
    * Living, non-escaped fighters per side. addFighter and update keep these counts, the layout
    * and pickRandomTarget use them, and settleBattle reads enemyCount to choose the outcome.
    */
   private int allyCount;
   private int enemyCount;
   private int frameCount;
   private ObjectQueue fighters;
   /**
    * Item ids handed to ResourceRegistry.collectItemsByIds when the item entry of the command menu
    * is confirmed.
    */
   public final short[] commandIndexes;
   private Menu commandMenu;
   private Vector targetList;
   private Vector itemList;
   private Vector magicList;
   private Vector commandList;
   /**
    * Fighter waiting for menu input; while it is non-null, update runs handleCommand instead of
    * choosing a new turn.
    */
   private Fighter activeFighter;
   /**
    * Set on the first pass where a side is empty, so settleBattle runs only once per battle.
    */
   private boolean resultShown;
   /**
    * True for the length of onEnabledChanged; draw then fills black and update skips turn
    * selection.
    */
   private boolean transitioning;
   private boolean fled;
   /**
    * Row-major tile frame ids read by loadMap, mapWidth bytes per row.
    */
   private byte[] mapData;
   private int mapHeight;
   private int mapWidth;
   private SpriteSheet background;
   private int panelY;
   /**
    * Portrait cell per non-ally fighter, filled in list order in onEnabledChanged and read in the
    * same order by drawFighterPanel.
    */
   private int[] fighterSlots;
   /**
    * Set after an automatic action is queued or while any fighter reports busy; it holds back the
    * next turn in update.
    */
   private boolean acting;

   static {
      short[] slotPosA = {140, 103, 142, 81, 142, 121, 144, 63, 144, 100, 144, 137};
      short[] slotPosB = {36, 103, 34, 81, 34, 121, 32, 63, 32, 100, 32, 138};
   }

   public BattleScreen(GameManager manager) {
      super(manager);
      fighterSlots = new int[] { 0, 0, 0, 0, 0 };
      baseX = 14;
      mapData = null;
      commandIndexes = new short[] {0, 1, 2, 3, 4, 5};
      fighters = new ObjectQueue(10);
      commandList = null;
      magicList = null;
      itemList = null;
      targetList = null;
      commandMenu = null;
   }

   /**
    * Draws the lower status panel with a portrait and stat values for each non-ally fighter.
    */
   private void drawFighterPanel() {
      SpriteSheet sheet = ResourceRegistry.getImage("effect_0");
      // Anchors the panel to the bottom edge of the 208-pixel-high screen, using the height of the
      // panel image.
      this.panelY = 208 - sheet.getFrameHeight();
      sheet.drawImage(this.game.worldScene.bufferGraphics[0], 0, this.panelY);
      int slot = 0;
      int x = this.baseX;

      // The slot counter advances only for non-ally fighters, which keeps it aligned with how
      // onEnabledChanged filled fighterSlots.
      for(int idx = 0; idx < this.fighters.size; ++idx) {
         Fighter f;
         if (!(f = (Fighter)this.fighters.get(idx)).ally) {
            this.game.worldScene.bufferGraphics[0].setColor(110, 50, 24);
            this.game.worldScene.bufferGraphics[0].setClip(0, 0, 176, 208);
            this.game.worldScene.bufferGraphics[0].fillRect(x, this.panelY + 45, 34, 7);
            this.game.worldScene.bufferGraphics[0].fillRect(x, this.panelY + 55, 34, 7);
            ResourceRegistry.getImage("effect_4").drawFrame(this.game.worldScene.bufferGraphics[0], this.fighterSlots[slot++], x, this.panelY + 12);
            ResourceRegistry.getImage("effect_1").drawImage(this.game.worldScene.bufferGraphics[0], x - 8, this.panelY + 45);
            // Stats 2 and 4 (read with index 3) and the frame-10 glyph stay in the buffer; draw
            // paints stats 3 and 5 on the same rows every frame, so the changing values never need
            // a repaint of the buffer.
            GraphicsUtil.drawNumber(this.game.worldScene.bufferGraphics[0], "effect_5", x + 34, this.panelY + 45, f.getStat(2, 3), false);
            ResourceRegistry.getImage("effect_5").drawFrame(this.game.worldScene.bufferGraphics[0], 10, x + 16, this.panelY + 45 + 1);
            GraphicsUtil.drawNumber(this.game.worldScene.bufferGraphics[0], "effect_5", x + 34, this.panelY + 56, f.getStat(4, 3), false);
            ResourceRegistry.getImage("effect_5").drawFrame(this.game.worldScene.bufferGraphics[0], 10, x + 16, this.panelY + 56 + 1);
            x += 43;
         }
      }

   }

   /**
    * slotIndex is the fighter's position in the fighters list; markTargets and queueAction use it
    * as the target id. Call this before onEnabledChanged(true), because the layout divides by the
    * side counts it raises.
    */
   public final void addFighter(Fighter area) {
      area.active = true;
      area.slotIndex = this.fighters.size;
      if (area.ally) {
         ++this.allyCount;
      } else {
         ++this.enemyCount;
      }

      area.setActive(true);
      area.active = true;
      area.dead = false;
      this.fighters.add(area);
   }

   /**
    * Handles state transitions while the command menu is open.
    */
   private void handleCommand() {
      // Waits while a dialog is showing, so a refusal message is read before the menu reacts
      // again.
      if (!this.game.dialogBox.isIdle()) {
         return;
      }

      // A result of 2 is handled as a confirmed choice in the current list, 3 as leaving the
      // target list, and lower values as movement inside it. listId values index the Menu's vector
      // array: 1 commands, 2 magic, 3 items, 4 targets.
      int cursor = this.commandMenu.update();
      if (this.commandMenu.listId == 1 && cursor == 2) {
         if (this.commandMenu.cursor == 0) {
            // Attack fills the target list with fighters that have ally set, are not escaped and
            // are not dead.
            this.collectTargets(this.targetList, true, false);
         }

         if (this.commandMenu.cursor == 1 || this.commandMenu.cursor == 2) {
            if (this.commandMenu.cursor == 1) {
               // A negative stats[12] prevents spellcasting and shows a message instead of the
               // magic list.
               if (this.activeFighter.stats[12] < 0) {
                  this.game.showDialog(-1, "\u4e0d\u80fd\u65bd\u6cd5", (String)null, true);
               } else if (this.activeFighter.actions.length >= 1) {
                  ResourceRegistry.collectDefinedItems(this.activeFighter.actions, this.magicList, 4);

                  // Drop spells whose cost exceeds the fighter's current value of stat 5
                  for(int i = 0; i < this.magicList.size(); ++i) {
                     if (((Item)this.magicList.elementAt(i)).look[2] > this.activeFighter.getStat(5, 0)) {
                        // Decrementing i makes the element that shifts into position i get checked
                        // as well.
                        this.magicList.removeElementAt(i--);
                     }
                  }

                  if (this.magicList.size() < 1) {
                     this.game.showDialog(-1, "\u65e0\u6cd5\u4f7f\u7528", (String)null, true);
                     this.commandMenu.action = 0;
                  }
               } else {
                  this.game.showDialog(-1, "\u65e0\u9b54\u6cd5", (String)null, true);
                  this.commandMenu.action = 0;
               }
            } else {
               ResourceRegistry.collectItemsByIds(this.commandIndexes, this.itemList, 4);
            }
         }

         if (this.commandMenu.cursor == 3) {
            // Fleeing succeeds only on map 1. Every non-ally fighter that has not escaped then
            // takes action 8 and ends its turn, and clearing activeFighter lets update retire them
            // and settle the battle.
            if (this.game.mapId == 1) {
               this.activeFighter.acting = false;
               this.activeFighter = null;
               this.fled = true;

               for(int i = 0; i < this.fighters.size; ++i) {
                  Fighter fighter;
                  if (!(fighter = (Fighter)this.fighters.get(i)).ally && !fighter.escaped) {
                     fighter.applyAction(8, 0, 0, 0);
                     fighter.endTurn();
                  }
               }
            } else {
               this.game.showDialog(-1, "\u9003\u8dd1\u5931\u8d25", (String)null, true);
            }
         }
      }

      if ((this.commandMenu.listId == 2 || this.commandMenu.listId == 3) && cursor == 2) {
         Item selected = (Item)this.commandMenu.current;
         // Magic kinds are stored 20 higher than item kinds, so both map onto one scale. kind
         // above 3 selects the ally side and kind % 4 above 1 selects escaped fighters; for
         // example, magic kind 25 becomes 5, which targets ally fighters that are not escaped.
         int kind = this.commandMenu.listId == 2 ? selected.kind - 20 : selected.kind;
         // An empty target list refuses the spell or item with a message.
         if (!this.collectTargets(this.targetList, kind > 3, kind % 4 > 1)) {
            this.game.showDialog(-1, "\u65e0\u6cd5\u4f7f\u7528", (String)null, true);
            this.commandMenu.action = 0;
         }
      }

      if (this.commandMenu.listId == 4) {
         int item = this.commandMenu.getListValue(1);
         if (cursor < 2) {
            // For a plain attack only the fighter under the cursor is highlighted.
            if (item == 0) {
               this.markTargets(((Fighter)this.commandMenu.current).slotIndex, false);
            }

            if (item > 0) {
               Item selected = (Item)this.commandMenu.getItemAt(1);
               int kind = item == 2 ? selected.kind - 20 : selected.kind;
               int slot = ((Fighter)this.commandMenu.current).slotIndex;
               // Odd kinds hit a whole side: kind 1 gives -1, which markTargets treats as every
               // non-ally fighter, and kinds above 1 give -2, every ally fighter.
               if (kind % 2 == 1) {
                  slot = kind > 1 ? -2 : -1;
               }

               this.markTargets(slot, kind % 4 > 1);
            }
         }

         // On confirmation, all highlights are cleared with -3, a value that never matches a slot
         // or a side code. The action is then queued as type 1 for attack or choice + 1 for magic
         // or items, with the slot or side code, the escaped flag and the item id.
         if (cursor == 2) {
            this.markTargets(-3, false);
            int choice;
            if ((choice = this.commandMenu.getCursorAt(2)) == 0) {
               this.activeFighter.queueAction(1, this.fighters, ((Fighter)this.commandMenu.current).slotIndex, false, 0);
            }

            if (choice > 0) {
               Item selected = (Item)this.commandMenu.getItemAt(1);
               int kind = choice == 1 ? selected.kind - 20 : selected.kind;
               int id = ((Fighter)this.commandMenu.current).slotIndex;
               if (kind % 2 == 1) {
                  id = kind > 1 ? -2 : -1;
               }

               this.activeFighter.queueAction(choice + 1, this.fighters, id, kind % 4 > 1, selected.id);
            }

            // Releasing the active fighter lets the next update pick another turn once animations
            // finish.
            this.activeFighter.acting = false;
            this.activeFighter = null;
         }

         if (cursor == 3) {
            this.markTargets(-3, false);
         }
      }
   }

   public final boolean drawOverlay(Graphics g) {
      // At depth 1 nothing changes. Deeper lists are centred in a 144-pixel band at 15 pixels per
      // row; for example, 4 rows give (144 - 60) / 2 = 42.
      if (this.commandMenu.depth == 1) {
         return true;
      } else {
         this.commandMenu.drawY = (144 - this.commandMenu.lastCount * 15) / 2;
         return false;
      }
   }

   /**
    * Draws one row of the magic or item list: name, then cost or count. It returns false for any
    * other list and true otherwise, including rows that are not Items.
    */
   public final boolean handleInput(Graphics g, int cursor, Object posX, int posY, int itemText) {
      if (this.commandMenu.listId != 2 && this.commandMenu.listId != 3) {
         return false;
      }

      if (!(posX instanceof Item)) {
         return true;
      }

      Item item = (Item)posX;
      int[] layout = GraphicsUtil.layoutText(g, posY, itemText, item);
      // These evaluate to fixed offsets: iconY is 2 and iconX is 1.
      int iconY = Math.abs(5) / 2;
      int iconX = Math.abs(1) / 2 + 1;
      int textX = layout[0];
      int textY = layout[2];
      String desc = item.name;
      // The name is centred inside a 72-pixel field that starts after the layout offsets.
      GraphicsUtil.drawShadowText(g, desc, textX + textY + (72 - GraphicsUtil.textWidth(desc)) / 2, itemText);
      if (this.commandMenu.listId == 2) {
         // Magic rows show look[2], the cost that handleCommand and actFighter compare with stat
         // 5.
         GraphicsUtil.drawNumber(g, "other_11", posY + 124, itemText + iconY, item.look[2], false);
         ResourceRegistry.getImage("other_13").drawImage(g, posY + 140 - 15, itemText + iconX);
      }

      if (this.commandMenu.listId == 3) {
         int cnt = item.count;
         // Counts of zero or less are displayed as 1.
         if (cnt <= 0) {
            cnt = 1;
         }

         GraphicsUtil.drawNumber(g, "other_11", textX + textY + 140 - 24, itemText + iconY, cnt, true);
      }

      return true;
   }

   /**
    * Chooses and queues an automatic action for the given fighter.
    */
   private void actFighter(Fighter area) {
      // On map 1, a randomInt(100) result below 7 makes the fighter take action 8 and end its turn
      // instead of attacking.
      if (this.game.mapId == 1 && GraphicsUtil.randomInt(100) < 7) {
         area.applyAction(8, 0, 0, 0);
         area.endTurn();
      } else {
         short actionId;
         // An action id of 0 means a plain attack (type 1); any other id is tried as a spell (type
         // 2) with that id.
         int actionType = (actionId = area.actions[area.actionIndex]) == 0 ? 1 : 2;
         int target = this.pickRandomTarget(false);
         if (actionType == 2) {
            Item spell;
            // The spell is used only if it exists, its cost is below the fighter's stat 5 and
            // stats[12] is not negative; otherwise the turn falls back to an attack.
            if ((spell = ResourceRegistry.getItem(actionId)) != null && spell.look[2] < area.getStat(5, 0) && area.stats[12] >= 0) {
               // Kinds above 21 aim at the non-ally side: one random fighter when odd, -1 for the
               // whole side when even. Lower kinds aim at the ally side: one random fighter when
               // odd, -2 when even.
               if (spell.kind > 21) {
                  target = spell.kind % 2 == 1 ? this.pickRandomTarget(false) : -1;
               } else {
                  target = spell.kind % 2 == 1 ? this.pickRandomTarget(true) : -2;
               }
            } else {
               actionType = 1;
            }
         }

         // Actions cycle in order and wrap; with three actions, index 2 moves back to 0.
         area.actionIndex = (area.actionIndex + 1) % area.actions.length;
         area.queueAction(actionType, this.fighters, target, false, actionId);
      }

      // Marks the screen busy so update lets the queued action play before choosing again.
      this.acting = true;
   }

   /**
    * Applies victory or defeat rewards once the combat resolves.
    */
   private void settleBattle() {
      // Balances the increment made in onEnabledChanged(true).
      --this.game.blockingCount;
      // Both stage commands can be queued in one call, for example when mapVariant is 0 and no
      // enemy count is left.
      if (this.fled || this.enemyCount > 0 || this.game.mapVariant == 0) {
         this.game.queueCommands(new String[]{"stage", String.valueOf(4), "0"}, true);
      }

      if (!this.fled && this.enemyCount == 0) {
         this.game.queueCommands(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
      }

      if (this.fled) {
         this.game.selectedSlot = 0;
         this.game.queueCommands(new String[]{"info", "\u9003\u79bb\u6218\u573a"}, true);
         return;
      }

      // Rewards are given when fighters without the ally flag remain, meaning the ally side has
      // been emptied.
      if (this.enemyCount > 0) {
         this.game.selectedSlot = 1;
         int exp = 0;
         int money = 0;
         IntList gains = new IntList(17);
         int expFactor = 1;
         int moneyFactor = 1;

         for(int i = 0; i < this.fighters.size; ++i) {
            Fighter fighter;
            if ((fighter = (Fighter)this.fighters.get(i)).ally && !fighter.dead) {
               // Stat 1 and stat 11 are summed over ally fighters that are not dead, and each (id,
               // percent) pair in their drop tables is rolled separately.
               exp += fighter.getStat(1, 0);
               money += fighter.getStat(11, 0);

               // Drop table holds pairs of item id and drop chance in percent
               for(int j = 0; fighter.dropTable != null && j < fighter.dropTable.length; j += 2) {
                  if (GraphicsUtil.randomInt(100) < fighter.dropTable[j + 1]) {
                     gains.add(fighter.dropTable[j]);
                  }
               }
            }

            // Any remaining non-ally fighter with stats[50] or stats[51] above zero doubles
            // experience or money; doubling happens at most once, because the factors are set
            // rather than multiplied.
            if (!fighter.ally && !fighter.escaped) {
               if (fighter.stats[50] > 0) {
                  expFactor = 2;
               }

               if (fighter.stats[51] > 0) {
                  moneyFactor = 2;
               }
            }
         }

         for(int i = 0; i < gains.size; ++i) {
            Item item = ResourceRegistry.getItem(gains.get(i));
            // Each successful drop adds one item and an info line, so a repeated id is added once
            // per roll.
            ResourceRegistry.addItem(item.id, 1);
            this.game.queueCommands(new String[]{"info", (new StringBuffer()).append("\u5f97\u5230 ").append(item.name).toString()}, true);
         }

         int moneyGain = money * moneyFactor;
         this.game.money += moneyGain;
         this.game.queueCommands(new String[]{"info", (new StringBuffer()).append("\u5f97\u5230").append(moneyGain).append("\\d").toString()}, true);
         int expGain = exp * expFactor;

         for(int i = 0; i < this.fighters.size; ++i) {
            Fighter actor;
            // Experience goes to every non-ally fighter that has not escaped, and only while the
            // gain is positive.
            if (!(actor = (Fighter)this.fighters.get(i)).ally && expGain > 0 && !actor.escaped) {
               actor.setStat(1, 0, expGain, false);
               int remaining;
               // A computeStat result of zero or less triggers one level-up per battle. Stats 2
               // and 4 come from the class table and stats 6–9 follow from them; for example, stat
               // 2 of 50 gives 50/10+1 = 6 and 50/8+1 = 7, and stat 4 of 30 gives 16 and 30*2/3+1
               // = 21.
               if ((remaining = GraphicsUtil.computeStat(actor)) <= 0) {
                  actor.setStat(0, 0, 1, false);
                  actor.setStat(1, 0, Math.abs(remaining), true);
                  actor.setStat(2, 0, Tables.classStats[actor.classId][0], false);
                  actor.setStat(4, 0, Tables.classStats[actor.classId][1], false);
                  actor.setStat(6, 0, actor.getStat(2, 0) / 10 + 1, true);
                  actor.setStat(7, 0, actor.getStat(2, 0) / 8 + 1, true);
                  actor.setStat(8, 0, actor.getStat(4, 0) / 2 + 1, true);
                  actor.setStat(9, 0, actor.getStat(4, 0) * 2 / 3 + 1, true);

                  for(int j = 0; j < actor.equipments.length; ++j) {
                     short[] equipment;
                     (equipment = (short[])actor.equipments[j])[3] = (short)((equipment[0] + equipment[1]) * equipment[2] / 100);
                  }

                  this.game.queueCommands(new String[]{"info", (new StringBuffer()).append(actor.name).append("\u5347\u7ea7\u4e86").toString()}, true);
               }
            }
         }

         this.game.queueCommands(new String[]{"info", (new StringBuffer()).append("\u5f97\u5230").append(expGain).append("\u70b9\u7ecf\u9a8c").toString()}, true);
         return;
      }

      // Reached when no fighter without the ally flag remains and the battle was not fled.
      this.game.selectedSlot = 0;
      this.game.queueCommands(new String[]{"info", "\u6218\u6597\u5931\u8d25"}, true);
   }

   /**
    * Refills targets with living fighters that match both flags, resets each one's targetCount,
    * and returns whether any were found.
    */
   private boolean collectTargets(Vector targets, boolean ally, boolean escaped) {
      targets.removeAllElements();

      for(int i = 0; i < this.fighters.size; ++i) {
         Fighter fighter;
         if ((fighter = (Fighter)this.fighters.get(i)).ally == ally && fighter.escaped == escaped && !fighter.dead) {
            fighter.targetCount = 0;
            targets.addElement(fighter);
         }
      }

      return targets.size() > 0;
   }

   /**
    * Picks the slot of a random non-escaped fighter on the requested side, or -1 if none is found.
    */
   private int pickRandomTarget(boolean allyTarget) {
      // Draws a random position among the side's counted fighters and walks the list to it; for
      // example, a draw of 1 returns the second matching fighter.
      int remaining = GraphicsUtil.randomInt(allyTarget ? this.allyCount : this.enemyCount);

      for(int i = 0; i < this.fighters.size; ++i) {
         Fighter fighter;
         if ((fighter = (Fighter)this.fighters.get(i)).ally == allyTarget && !fighter.escaped) {
            if (remaining-- <= 0) {
               return fighter.slotIndex;
            }
         }
      }

      return -1;
   }

   /**
    * Reads a width and height, skips one byte, and then reads width*height tile bytes. It draws at
    * most 176 columns and 208 rows of 16-pixel tiles into the buffer, skipping tiles of zero or
    * below. backgroundName must name a loaded image first, and any exception ends loading
    * silently.
    */
   public final void loadMap(DataInputStream in) {
      try {
         this.mapWidth = in.readInt();
         this.mapHeight = in.readInt();
         in.readByte();
         int drawWidth = this.mapWidth;
         int drawHeight = this.mapHeight;
         if (this.mapWidth > 176) {
            drawWidth = 176;
         }

         if (this.mapHeight > 208) {
            drawHeight = 208;
         }

         int numTiles = this.mapHeight * this.mapWidth;
         this.mapData = null;
         this.mapData = new byte[numTiles];
         in.readFully(this.mapData, 0, this.mapWidth * this.mapHeight);
         this.background = ResourceRegistry.getImage(this.backgroundName);
         int y = 0;

         for(int i = 0; i < drawHeight; ++i) {
            int x = 0;
            int xOffset = i * this.mapWidth;

            for(int j = 0; j < drawWidth; ++j) {
               byte frameId;
               if ((frameId = this.mapData[xOffset + j]) > 0) {
                  this.background.drawFrame(this.game.worldScene.bufferGraphics[0], frameId, x, y);
               }

               x += 16;
            }

            y += 16;
         }
      } catch (Exception e) {
         return;
      }
   }

   public final void draw(Graphics g) {
      g.setColor(0, 0, 0);
      g.setClip(0, 0, 176, 208);
      if (this.transitioning) {
         g.fillRect(0, 0, 176, 208);
         return;
      }
      // The buffer already holds the map and the static panel painted by loadMap and
      // drawFighterPanel.
      g.drawImage(this.game.worldScene.bufferImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
      int x = this.baseX;

      try {
         for(int i = 0; i < this.fighters.size; ++i) {
            Fighter fighter;
            if (!(fighter = (Fighter)this.fighters.get(i)).ally) {
               GraphicsUtil.drawNumber(g, "effect_5", x + 16, this.panelY + 45, fighter.getStat(3, 0), false);
               GraphicsUtil.drawNumber(g, "effect_5", x + 16, this.panelY + 56, fighter.getStat(5, 0), false);
               x += 43;
            }

            fighter.draw(g);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The command icon matching the cursor of the parent list comes from effect_3; the other
      // icons come from effect_2, stacked 15 pixels apart.
      int cursor = this.commandMenu.getCursorAt(this.commandMenu.depth - 1);

      for(int i = 0; i < 4; ++i) {
         if (i == cursor) {
            ResourceRegistry.getImage("effect_3").drawFrame(g, i, 144, this.panelY + 5 + i * 15);
         } else {
            ResourceRegistry.getImage("effect_2").drawFrame(g, i, 144, this.panelY + 5 + i * 15);
         }
      }

      g.setClip(0, 0, 176, 208);
      if (this.activeFighter != null) {
         if (this.commandMenu.listId == 4) {
            Item item = (Item)this.commandMenu.getItemAt(1);
            // While a whole-side spell or item (odd folded kind) is being aimed, the menu is
            // flagged dirty on every frame.
            if ((item.kind > 20 ? item.kind - 20 : item.kind) % 2 == 1) {
               this.commandMenu.dirty = true;
            }
         }

         // Magic and item lists use a different position and width from the command and target
         // lists.
         if (this.commandMenu.listId != 2 && this.commandMenu.listId != 3) {
            this.commandMenu.drawMenu(this, g, 3, 60);
         } else {
            this.commandMenu.drawMenu(this, g, 8, 140);
         }
      }

      ++this.frameCount;
   }

   private void markTargets(int slot, boolean escaped) {
      for(int i = 0; i < this.fighters.size; ++i) {
         Fighter area = (Fighter)this.fighters.get(i);
         if ((slot != -1 || area.ally) && (slot != -2 || !area.ally) && slot != area.slotIndex) {
            area.targeted = false;
         } else if (area.escaped == escaped) {
            area.targeted = true;
         }
      }

   }

   /**
    * Set up and torn down as a pair: enabling builds the menus, loads effect images and lays out
    * fighters, and disabling frees the same images and resets the battle state.
    */
   public final void onEnabledChanged(boolean state) {
      this.transitioning = true;
      if (state) {
         this.commandList = new Vector(4);
         this.magicList = new Vector();
         this.itemList = new Vector();
         this.targetList = new Vector(6);
         this.commandMenu = new Menu(new Vector[] { null, this.commandList, this.magicList, this.itemList, this.targetList });
         // The ids 4, 2, 3 and 0 match the Menu array indexes of the target, magic and item lists,
         // plus 0 for the last entry.
         GraphicsUtil.addMenuItems(this.commandList, new String[] {"\u653b\u51fb", "\u9b54\u6cd5", "\u7269\u54c1", "\u9003\u8dd1"}, (String[])null, new int[] {4, 2, 3, 0});
         // The host's direction values are copied into the inherited index and target fields
         // before the host state is reset.
         if (Cursor.isSupported()) {
            this.index = this.game.host.gameState.dirX;
            this.target = this.game.host.gameState.dirY;
            this.game.host.gameState.reset(true);
         }

         this.game.setLoadingState(true, 10);
         ResourceRegistry.loadSpriteSheet("/effect.bin", "effect_2", 26, 15);
         ResourceRegistry.loadSpriteSheet("/effect.bin", "effect_3", 26, 15);
         ResourceRegistry.loadSpriteSheet("/effect.bin", "effect_4", 30, 30);
         ResourceRegistry.loadFrame("/effect.bin", "effect_0");
         ResourceRegistry.loadSprite("/effect.bin", "effect_6", 12);
         ResourceRegistry.loadSprite("/effect.bin", "effect_7", 12);
         this.game.setLoadingState(true, 80);
      } else {
         this.commandList = null;
         this.magicList = null;
         this.itemList = null;
         this.targetList = null;
         this.commandMenu = null;
         this.game.worldScene.redrawAll = true;
         this.game.host.gameState.reset(true);
         this.mapData = null;
         this.index = -1;
         this.target = -1;
         ResourceRegistry.removeImage("effect_2");
         ResourceRegistry.removeImage("effect_3");
         ResourceRegistry.removeImage("effect_4");
         ResourceRegistry.removeImage("effect_0");
         ResourceRegistry.removeImage("effect_6");
         ResourceRegistry.removeImage("effect_7");
      }

      int slot = 0;

      for(int i = 0; i < this.fighters.size; ++i) {
         Fighter fighter = (Fighter)this.fighters.get(i);
         if (state) {
            if (fighter.ally) {
               // Ally fighters load as a plain frame. Non-ally fighters load as a sprite and
               // record their first cell as the panel portrait; fighterSlots holds five entries.
               ResourceRegistry.loadFrame("/fighter.bin", fighter.imageName);
            } else {
               ResourceRegistry.loadSprite("/fighter.bin", fighter.imageName, 7);
               CharacterDef frame = ResourceRegistry.getCharacterDef(fighter.spriteId);
               this.fighterSlots[slot++] = frame.cells[0];
            }
         } else {
            ResourceRegistry.removeImage(fighter.imageName);
            ResourceRegistry.removeImage(fighter.shadowName);
         }
      }

      if (state) {
         // Undone by settleBattle.
         this.game.blockingCount++;
         int enemyIndex = 0;
         int allyIndex = 0;

         // Spread each side's fighters vertically over a 106 pixel band
         for(int i = 0; i < this.fighters.size; ++i) {
            Fighter fighter = (Fighter)this.fighters.get(i);
            int height = ResourceRegistry.getImage(fighter.imageName).getFrameHeight();
            if (fighter.ally) {
               fighter.posX = 36;
               // Each fighter gets a band of 106/count pixels and posY is set to its bottom edge.
               // For example, two fighters 40 pixels tall give bands of 53, an offset of (53-40)/2
               // = 6, and posY values of 78 and 131; a sprite taller than its band is shifted so
               // its bottom meets the band's end.
               int offset = 106 / this.allyCount > height ? (106 / this.allyCount - height) / 2 : 106 / this.allyCount - height;
               fighter.posY = 32 + 106 / this.allyCount * allyIndex + offset + height;
               ++allyIndex;
            } else {
               fighter.posX = 140;
               int offset = 106 / this.enemyCount > height ? (106 / this.enemyCount - height) / 2 : 106 / this.enemyCount - height;
               fighter.posY = 32 + 106 / this.enemyCount * enemyIndex + offset + height;
               ++enemyIndex;
            }
         }
      } else {
         this.fighters.clear();
         this.enemyCount = 0;
         this.allyCount = 0;
         this.fled = false;
         this.resultShown = false;
      }

      if (state) {
         // Painted after layout, when the fighter list and fighterSlots are final.
         this.drawFighterPanel();
      }

      this.transitioning = false;
   }

   public final void update() {
      // A new turn starts only when no fighter awaits input and nothing is busy.
      if (!this.transitioning && this.activeFighter == null && !this.acting) {
         Fighter fighter;
         for(int idx = 0; idx < this.fighters.size; ++idx) {
            // Fighters that have just escaped or died are retired: side counts drop, ally fighters
            // leave the field, and non-ally fighters get a cooldown of 6.
            if ((fighter = (Fighter)this.fighters.get(idx)).active && (fighter.escaped || fighter.dead)) {
               fighter.active = false;
               fighter.setActive(true);
               if (fighter.ally) {
                  fighter.onField = false;
                  --this.allyCount;
               } else {
                  fighter.cooldown = 6;
                  --this.enemyCount;
               }
            }

            // A retired fighter that is neither escaped nor dead is counted back in and returned
            // to the field.
            if (!fighter.escaped && !fighter.active && !fighter.dead) {
               fighter.active = true;
               if (fighter.ally) {
                  fighter.onField = true;
                  ++this.allyCount;
               } else {
                  ++this.enemyCount;
               }
            }
         }

         if (this.enemyCount > 0 && this.allyCount > 0) {
            // Random picks repeat until the fighter is not escaped, not dead and has a
            // non-negative stats[11].
            do {
               fighter = (Fighter)this.fighters.pickRandom();
            } while(fighter.escaped || fighter.dead || fighter.stats[11] < 0);

            // Ally fighters act automatically; any other fighter gets a freshly reset command
            // menu.
            if (fighter.ally) {
               this.actFighter(fighter);
            } else {
               this.commandMenu.reset();
               this.activeFighter = fighter;
               this.activeFighter.acting = true;
            }

            this.frameCount = 0;
         } else if (!this.resultShown) {
            this.resultShown = true;
            this.settleBattle();
         }
      } else {
         // Between turns, menu input is handled first, then every fighter advances; acting stays
         // true while any of them is busy.
         if (this.activeFighter != null) {
            this.handleCommand();
         }

         this.acting = false;

         for(int i = 0; i < this.fighters.size; ++i) {
            Fighter area;
            (area = (Fighter)this.fighters.get(i)).update();
            if (area.busy) {
               this.acting = true;
            }
         }

      }
   }
}
