/*
 * Runs one fighter through a battle. The constructor copies a definition into twelve stat rows,
 * and equip and apply change those rows; queueAction then starts a move that update plays out one
 * call per frame. On update's eighth tick the move lands by calling applyAction on each matching
 * fighter of the shared list, and on the fourteenth endTurn stands the fighter again. draw reads
 * the same timer and shown number, so it follows the same frame steps. read and write keep the
 * stat rows, worn items and actions in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A party member (new Fighter(id, false)) or a monster (new Fighter(id, true)), built from the
 * /property.bin definition with that id. In battle, ally is true for the monsters' side.
 * Stats: 0 level, 1 experience, 2 and 3 maximum and current of the first pair, 4 and 5 of the
 * second pair (spells cost stat 5), 6 attack, 7 defence, 8 magic, 9 magic defence, 10 agility,
 * 11 money a monster gives. Each is a row {base, equipment bonus, percent, total}.
 */
public final class Fighter {
    public String name;
    public int characterId;
    public int jobId;
    public int spriteId;
    /**
     * The character's own number (other_16 frame level - 1; items name it as who may wear them).
     */
    public int level;
    public int classId;
    public byte subMenu;
    /**
     * Battle states: [11] below 0 cannot act, [12] below 0 cannot cast, [50] and [51] above 0
     * double the experience and money a won battle gives.
     */
    public int[] stats = new int[52];
    public Object[] equipments = new Object[12];
    /**
     * Worn item per equipment slot: weapon, helmet, armour, hands, ornament; 0 for none.
     */
    public short[] itemIds = new short[5];
    public short[] actions;
    public short[] magicSlots;
    public int actionIndex;
    public short[] dropTable;
    public boolean statusFlag;
    public int fightState;
    public boolean ally;
    public boolean active;
    public boolean dead;
    public boolean escaped;
    public boolean onField;
    public int cooldown;
    public boolean acting;
    public boolean busy;
    public boolean targeted;
    public int targetCount;
    public int slotIndex;
    public int posX;
    public int posY;
    public String imageName;
    public String shadowName;

    private int actionType;
    private ObjectQueue actionFighters;
    private int actionTarget;
    private boolean actionEscaped;
    private int actionId;
    private int timer;
    private int shownValue;
    private int shownTimer;

    public Fighter(int id, boolean ally) {
        CharacterDef def = ResourceRegistry.getCharacterDef(id);
        // All three ids start equal to the definition id.
        this.characterId = this.jobId = this.spriteId = id;
        this.ally = ally;
        this.name = def.name;
        this.level = def.cells[1];
        this.classId = def.cells[2];
        this.imageName = "fighter_" + def.cells[3];
        // Each row starts as {start value, no bonus, 100 percent, start value}, so the total
        // equals the base until equipment or a percent changes it.
        for (int i = 0; i < this.equipments.length; i++) {
            this.equipments[i] = new short[] {def.stats[i], 0, 100, def.stats[i]};
        }
        this.stats[50] = def.values[1];
        this.stats[51] = def.values[2];
        // values[0] is not kept here; everything past index 2 becomes the drop list of (item,
        // percent) pairs.
        this.dropTable = new short[def.values.length - 3];
        System.arraycopy(def.values, 3, this.dropTable, 0, this.dropTable.length);
        this.actions = new short[def.actions.length];
        System.arraycopy(def.actions, 0, this.actions, 0, this.actions.length);
        // magicSlots and actions are the same array, so a change through one shows in the other;
        // read links them again.
        this.magicSlots = this.actions;
    }

    public final int getStat(int stat, int column) {
        // Column 0 is the base, 1 the equipment bonus, 2 the percent and 3 the total that the
        // battle formulas read.
        return ((short[]) this.equipments[stat])[column];
    }

    /**
     * Sets (absolute) or adds to one column of a stat row, then recomputes its total.
     */
    public final void setStat(int stat, int column, int value, boolean absolute) {
        short[] row = (short[]) this.equipments[stat];
        row[column] = (short) (absolute ? value : row[column] + value);
        // Worked: base 10, bonus 5 and percent 120 give (10 + 5) * 120 / 100 = 18; integer
        // division drops any fraction. Rows must change through setStat, or the total goes stale.
        row[3] = (short) ((row[0] + row[1]) * row[2] / 100);
    }

    /**
     * Puts on (or takes off) a piece of equipment. Its kind 10 to 14 is the slot, and its attrs
     * {stat, wearer, bonus} the stat row that the bonus goes to. limit counts the worn pieces.
     */
    public final void equip(Item item, boolean on) {
        if (item == null) {
            return;
        }
        // Kind 10 maps to slot 0 (weapon) and kind 14 to slot 4 (ornament); the wearer in attrs[1]
        // is not checked here.
        int slot = item.kind - 10;
        if (on) {
            // Taking the old piece off first removes its bonus and lowers its limit, so a slot
            // never counts two pieces.
            if (this.itemIds[slot] > 0) {
                equip(ResourceRegistry.getItem(this.itemIds[slot]), false);
            }
            this.itemIds[slot] = (short) item.id;
            item.limit++;
        } else {
            // Taking off a piece that is not the one in its slot does nothing, so a bonus is never
            // removed twice.
            if (this.itemIds[slot] != item.id) {
                return;
            }
            this.itemIds[slot] = 0;
            item.limit--;
        }
        // The bonus goes to column 1 of the stat named by attrs[0], and the total is recomputed;
        // e.g. attrs {6, w, 4} raises attack's bonus by 4.
        setStat(item.attrs[0], 1, on ? item.attrs[2] : -item.attrs[2], false);
    }

    /**
     * Uses an item: its attrs {stat, 0, amount} raise the current value of a pair (stat 3 or 5)
     * up to its maximum, or any other stat by the amount.
     */
    public final void apply(Item item) {
        int stat = item.attrs[0];
        // Works on column 0, which holds the current value for stats 3 and 5.
        int value = getStat(stat, 0) + item.attrs[2];
        if (stat == 3 || stat == 5) {
            // The cap is the total of the pair's maximum (stat 2 or 4). E.g. current 25 plus 10
            // against a maximum of 30 ends at 30, while the shown number is still the full 10.
            value = Math.min(value, getStat(stat - 1, 3));
        }
        setStat(stat, 0, value, true);
        show(item.attrs[2]);
    }

    /**
     * Back to the standing pose, or the fallen one for a fighter whose first pair is down to 0.
     */
    public final void setActive(boolean ready) {
        this.busy = false;
        this.acting = false;
        // Frame 0 is standing and frame 6 fallen; a fighter that is not ready takes the fallen
        // frame whatever its health.
        this.fightState = ready && getStat(3, 0) > 0 ? 0 : 6;
    }

    /**
     * Starts an action (1 attack, 2 spell, 3 item) on the fighter with slotIndex target, or on a
     * whole side: -1 the menu-driven side, -2 the other. It plays while busy and lands halfway.
     */
    public final void queueAction(int type, ObjectQueue fighters, int target, boolean escaped, int id) {
        this.actionType = type;
        this.actionFighters = fighters;
        this.actionTarget = target;
        this.actionEscaped = escaped;
        this.actionId = id;
        this.timer = 0;
        this.busy = true;
        // The action type also serves as the pose frame while it plays, and timer 0 makes update
        // land it on the eighth call.
        this.fightState = type;
    }

    /**
     * Receives an action: 8 leaves the battle (dead: gone, giving nothing), 1 an attack of the
     * given attack value, 2 the spell id with the caster's magic value, 3 the item id. A monster
     * beaten down is escaped (it still gives its rewards), a party member dead.
     */
    public final void applyAction(int type, int attack, int magic, int id) {
        if (type == 8) {
            this.dead = true;
            return;
        }
        Item item = ResourceRegistry.getItem(id);
        if (type == 3) {
            apply(item);
            return;
        }
        int change;
        if (type == 1) {
            // The damage is the attack less half the defence total, at least 1: attack 10 against
            // defence 2 takes 9, and attack 0 still takes 1.
            change = -Math.max(1, attack - getStat(7, 3) / 2);
        } else if (item.kind - 20 > 3) {
            // Spell items of kind 24 and up hurt, by spell power look[1] plus the full magic less
            // half the magic defence, at least 1.
            change = -Math.max(1, item.look[1] + magic - getStat(9, 3) / 2);
        } else {
            // Lower spell kinds heal, by look[1] plus half the caster's magic.
            change = item.look[1] + magic / 2;
        }
        // The new current value is clamped to 0 through the maximum total, while the number shown
        // keeps the unclamped change.
        setStat(3, 0, Math.max(0, Math.min(getStat(3, 0) + change, getStat(2, 3))), true);
        if (getStat(3, 0) == 0) {
            // ally marks the monsters' side, so a beaten monster becomes escaped and a beaten
            // party member dead; both take the fallen frame 6.
            if (this.ally) {
                this.escaped = true;
            } else {
                this.dead = true;
            }
            this.fightState = 6;
        }
        show(change);
    }

    private void show(int value) {
        this.shownValue = value;
        // The number shows for twelve update calls, and draw lifts it one pixel per call.
        this.shownTimer = 12;
    }

    public final void endTurn() {
        setActive(true);
        this.timer = 0;
    }

    public final void update() {
        if (this.shownTimer > 0) {
            this.shownTimer--;
        }
        if (!this.busy) {
            return;
        }
        // The pre-increment meets 8 only once, so the landing block runs exactly once per queued
        // action.
        if (++this.timer == 8) {
            Item item = ResourceRegistry.getItem(this.actionId);
            if (this.actionType == 2) {
                // The spell's cost look[2] comes off stat 5's column 0, the current value of the
                // second pair.
                setStat(5, 0, -item.look[2], false);
            }
            if (this.actionType == 3) {
                // An item action uses up one unit from the inventory.
                ResourceRegistry.addItem(this.actionId, -1);
            }
            for (int i = 0; i < this.actionFighters.size; i++) {
                Fighter f = (Fighter) this.actionFighters.get(i);
                // A target of 0 or more hits fighters whose slotIndex matches; -1 hits every
                // fighter with ally false, and -2 every one with ally true.
                boolean hit = this.actionTarget == f.slotIndex || (this.actionTarget == -1 && !f.ally)
                        || (this.actionTarget == -2 && f.ally);
                // Dead fighters are skipped, and escaped must equal the flag given to queueAction,
                // so a knocked-down monster is reached only by actions queued with escaped true.
                if (hit && !f.dead && f.escaped == this.actionEscaped) {
                    // The caster's totals are passed, so equipment bonuses count in attack and
                    // magic.
                    f.applyAction(this.actionType, getStat(6, 3), getStat(8, 3), this.actionId);
                }
            }
        }
        // Calls 8 to 13 let the hit show before the turn ends at 14.
        if (this.timer >= 14) {
            endTurn();
        }
    }

    /**
     * Draws the battle figure standing on (posX, posY), stepping forward while acting, with the
     * target mark over it and the last change of its first pair. A monster that is down is gone;
     * a party member that left blinks for its cooldown, in the fallen pose when it is down.
     */
    public final void draw(Graphics g) {
        SpriteSheet sheet = ResourceRegistry.getImage(this.imageName);
        if (sheet == null) {
            return;
        }
        // With ally true for monsters, a monster that is dead or escaped is not drawn at all.
        if (this.ally && (this.dead || this.escaped)) {
            return;
        }
        // The counter falls on each draw, and even values skip drawing, so the figure blinks every
        // other frame until the counter reaches 0.
        if (this.cooldown > 0 && (--this.cooldown & 1) == 0) {
            return;
        }
        // posX is the figure's centre and posY its feet.
        int x = this.posX - sheet.getFrameWidth() / 2;
        int y = this.posY - sheet.getFrameHeight();
        // For the first eight ticks of an action the figure steps 8 pixels: right for monsters,
        // left for party members.
        if (this.busy && this.timer < 8) {
            x += this.ally ? 8 : -8;
        }
        if (this.ally) {
            sheet.drawImage(g, x, y);
        } else {
            // Frame 4 shows while a negative number is up on a live party member; otherwise the
            // frame is the pose kept in fightState.
            sheet.drawFrame(g, this.shownTimer > 0 && this.shownValue < 0 && !this.dead ? 4 : this.fightState, x, y);
        }
        // Resets the clip to a 176 by 208 area from the origin, so the mark and the number can
        // draw outside the figure's frame.
        g.setClip(0, 0, 176, 208);
        // Bit 4 of the rising counter shows the mark for four draws, then hides it for four.
        if (this.targeted && (this.targetCount++ & 4) == 0) {
            ResourceRegistry.getImage("effect_8").drawImage(g, this.posX - 4, y - 10);
        }
        if (this.shownTimer > 0) {
            // The number starts 4 pixels above the figure and rises to 15 above as shownTimer
            // falls from 12 to 1.
            GraphicsUtil.drawNumber(g, "other_11", this.posX, y - 4 - (12 - this.shownTimer), this.shownValue, true);
        }
    }

    /**
     * Reads the fields in exactly write's order. The rows are filled in place, so they must
     * already exist from the constructor.
     */
    public final void read(DataInputStream in) throws IOException {
        this.level = in.readInt();
        this.classId = in.readInt();
        this.statusFlag = in.readBoolean();
        this.dead = in.readBoolean();
        for (int i = 0; i < this.equipments.length; i++) {
            short[] row = (short[]) this.equipments[i];
            for (int j = 0; j < 4; j++) {
                row[j] = in.readShort();
            }
        }
        for (int i = 0; i < this.itemIds.length; i++) {
            this.itemIds[i] = in.readShort();
        }
        // The count comes first, so the array is rebuilt at the saved length and then linked as
        // magicSlots.
        this.actions = new short[in.readInt()];
        for (int i = 0; i < this.actions.length; i++) {
            this.actions[i] = in.readShort();
        }
        this.magicSlots = this.actions;
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(this.level);
        out.writeInt(this.classId);
        out.writeBoolean(this.statusFlag);
        out.writeBoolean(this.dead);
        for (int i = 0; i < this.equipments.length; i++) {
            short[] row = (short[]) this.equipments[i];
            for (int j = 0; j < 4; j++) {
                out.writeShort(row[j]);
            }
        }
        for (int i = 0; i < this.itemIds.length; i++) {
            out.writeShort(this.itemIds[i]);
        }
        out.writeInt(this.actions.length);
        for (int i = 0; i < this.actions.length; i++) {
            out.writeShort(this.actions[i]);
        }
    }
}
