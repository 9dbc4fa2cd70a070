/*
 * Holds one definition as parsed arrays. Fighter's constructor reads cells[1] to cells[3], values
 * from index 1 on, twelve stat entries and a copy of actions, so values needs at least three
 * entries and stats at least twelve.
 */
package unnamed;

/**
 * One /property.bin record: a character or monster definition that Fighter is built from.
 * cells: battle portrait frame, character number, class, battle figure picture.
 * values: menu picture frame, experience doubling, money doubling, then drop pairs (item, percent).
 * stats: the starting value of each stat. actions: spell slots, or a monster's action cycle.
 */
public final class CharacterDef {
    public String name;
    public short[] cells;
    public short[] values;
    public short[] stats;
    public short[] actions;

    public CharacterDef(String name, short[] cells, short[] values, short[] stats, short[] actions) {
        this.name = name;
        this.cells = cells;
        this.values = values;
        this.stats = stats;
        this.actions = actions;
    }
}
