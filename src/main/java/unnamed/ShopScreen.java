/*
 * Shop widget on a Menu whose list 1 holds the goods in items and whose list 2 is a two-entry
 * option list. In buy mode, confirming the first option charges the price when
 * ResourceRegistry.addItem returns false, and shows a dialog instead when it returns true or money
 * is short. In sell mode, it adds half the price to money, removes one of the item and rebuilds
 * the list. handleInput draws each goods row with its price or remaining count. The menu and icon
 * are created on enable and dropped on disable.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen
    extends Widget
{
    public Vector items;
    private Menu menu;
    private Vector optionItems;
    /**
     * Ids handed to collectItemsByIds when building the sell list.
     */
    private static final short[] slotIndexes = {
        0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14
    };
    private SpriteSheet goldIcon;
    /**
     * Static and read by onEnabledChanged, so it must be set before the screen is enabled to pick
     * the right list.
     */
    public static boolean buyMode = true;

    public ShopScreen(GameManager host)
    {
        super(host);
        optionItems = null;
        items = new Vector();
        menu = null;
    }

    /**
     * Row callback for Menu.drawMenu; returning true tells the menu the row is already drawn.
     */
    public final boolean handleInput(Graphics g, int index, Object item, int x, int y)
    {
        g.setClip(0, 0, 176, 208);
        // Vertical nudge that centers a 17-pixel figure in a 22-pixel row: 2 pixels.
        int rowOffset = Math.abs(22 - 17) / 2;
        int price;
        if (menu.listId == 1) {
            Item data = (Item)item;
            int rect[] = GraphicsUtil.layoutText(g, x, y, data);
            GraphicsUtil.drawShadowText(g, data.name, rect[0] + rect[2] + (72 - GraphicsUtil.textWidth(data.name)) / 2, y);
            price = data.price;
            // In sell mode the number shown is count minus limit, floored at 0: count 5 and limit
            // 2 show 3.
            if (!buyMode) {
            	price = data.count - data.limit;
            }
            if (price < 0) {
            	price = 0;
            }
            if (buyMode) {
                goldIcon.drawImage(g, x + 140 - 2 - goldIcon.getFrameWidth(), y + rowOffset);
            }
            GraphicsUtil.drawNumber(g, "other_11", (x + 140) - goldIcon.getFrameWidth() - 4, y + rowOffset, price, !buyMode);
            return true;
        }
        // While choosing to sell, the status bar shows half the price of the item that opened the
        // options, matching what a sale adds.
        if (menu.listId == 2 && !buyMode) {
            Item selected = (Item)menu.getItemAt(1);
            String tip = (new StringBuffer()).append("\u4ef7\u503c").append(selected.price / 2).toString();
            GraphicsUtil.drawStatusBar(g, tip);
            ResourceRegistry.getImage("other_12").drawImage(
            		g, GraphicsUtil.textWidth(tip) + 5, 184 + Math.abs(20 - 20) / 2);
        }
        // false lets the menu draw its default row.
        return false;
    }

    private void removeSoldOut()
    {
        ResourceRegistry.collectItemsByIds(slotIndexes, items, 2);
        // Drops entries whose count equals limit; i-- re-checks the entry that shifted into the
        // removed slot.
        for (int i = 0; i < items.size(); i++) {
            Item it;
            if ((it = (Item)items.elementAt(i)).count == it.limit) {
            	items.removeElementAt(i--);
            }
        }

    }

    public final void draw(Graphics g)
    {
        game.worldScene.draw(g);
        // The goods list shows up to 8 rows, the option list 2.
        if (menu.listId != 2) {
            menu.drawMenu(this, g, 8, 140);
        } else {
            menu.drawMenu(this, g, 2, 140);
        }
        GraphicsUtil.drawBorderedRect(g, 86, 5, 72, 16, GraphicsUtil.rectColors);
        g.setColor(0xffffff);
        // Money box in the top-right corner, with the gold icon beside the number.
        GraphicsUtil.drawNumber(g, "other_11", 136, 7, game.money, false);
        goldIcon.drawImage(g, 142, 8);
    }

    @Override
	public final void onEnabledChanged(boolean enabled)
    {
        if (enabled) {
            optionItems = new Vector();
            // Slot 0 is null because the menu starts on list 1, the goods.
            menu = new Menu(new Vector[] {
                null, items, optionItems
            });
            GraphicsUtil.addMenuItems(optionItems, new String[] {
                "\u786e\u5b9a", "\u53d6\u6d88"
            }, null, null);
            goldIcon = ResourceRegistry.getImage("other_12");
            menu.reset();
            if (!buyMode) {
            	removeSoldOut();
            }
        } else {
            optionItems = null;
            menu = null;
            goldIcon = null;
        }
    }

    @Override
	public final void update()
    {
        int state;
        // Back pressed on the goods list leaves the shop through switchScene(4, 0).
        if ((state = menu.update()) == 3 && menu.listId == 1) {
        	game.switchScene(4, 0);
        }
        if (menu.listId == 2 && state == 2) {
            if (menu.cursor == 0) {
                Item target = (Item)menu.getItemAt(1);
                if (buyMode) {
                    if (game.money >= target.price) {
                        if (!ResourceRegistry.addItem(target.id, 1)) {
                        	game.money -= target.price;
                        } else {
                        	game.showDialog(-1, "\u4e1c\u897f\u592a\u591a\u4e86", null, true);
                        }
                    } else {
                    	game.showDialog(-1, "\u4e70\u4e0d\u8d77\u4e86", null, true);
                    }
                } else {
                	game.money += target.price / 2;
                    ResourceRegistry.addItem(target.id, -1);
                    removeSoldOut();
                }
            }
            // Whichever option was confirmed, one queued back step returns the menu to the goods
            // list on a later update.
            menu.pending = 1;
        }
    }
}
