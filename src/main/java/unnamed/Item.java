/*
 * Data record for one item; the constructor sets everything except count, limit and subMenu, which
 * start at zero.
 */
package unnamed;

public final class Item
{
	public byte kind;
	public String name;
	public String description;
	public short price;
	public byte count;
	public byte limit;
    /**
     * Above 0, Menu.update opens the list with this index when the entry is confirmed.
     */
    public byte subMenu; // 子菜单编号
    public short[] attrs;
    public short[] look;
    public int id; // 物品ID

    public Item(int id, byte kind, String name, String desc, short price, short[] attrs, short[] look)
    {
    	this.id = id;
        this.kind = kind;
        this.name = name;
        this.description = desc;
        this.price = price;
        this.attrs = attrs;
        this.look = look;
    }
}
