/*
 * Runs the in-game menu drawn over the world scene. Enabling builds a Menu over seven lists, and
 * disabling drops them along with the "other_0" sprite sheet. While the dialog box is idle, update
 * passes input to the Menu and, when a list reports result 2, fills the next lists with party
 * members, items or skills, or carries out load, save, use and equip. drawOverlay paints the
 * character status page for list 7, and handleInput custom-draws rows of lists 5 and 3, so both
 * depend on the vectors that update filled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryScene extends Widget {
  /**
   * Item ids gathered with category 4, for main-menu cursor 2 and again after an item is used.
   */
  private static final short[] slotIds = new short[] {0, 1, 2, 3};
  /**
   * One id row per equipment-slot cursor, matching the five labels given to equipItems.
   */
  private static final short[][] jobSkillIds = new short[][] {{10}, {11}, {12}, {13}, {14}};
  private static final short[] skillIds = new short[] 
      {0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 30};
  private Vector mainMenuItems = null;
  private Vector subMenuItems = null;
  private Vector shopItems = null;
  private Vector actionItems = null;
  private Vector equipItems = null;
  private Vector bagItems = null;
  private Vector slots = null;
  private Menu menu = null;
  private Item allItem = null;
  private Item emptyItem = null;
  private Item unequipItem = null;
  /**
   * Sprite frame per party member, by party index, taken from CharacterDef.values[0] in loadItems
   * and drawn by drawOverlay at the cursor's position.
   */
  private int[] counts = new int[5];

  static {
    String[] typeNames = new String[] {"战士", "法师", "猎人"};
  }

  public InventoryScene(GameManager manager) {
    super(manager);
    this.counts[0] = this.counts[1] = this.counts[2] = this.counts[3]
        = this.counts[4] = 0;
    this.visible = false;
  }

  /**
   * Returns true when it has painted the full 176 by 208 status page for list 7, and false so that
   * the normal list drawing runs.
   */
  public final boolean drawOverlay(Graphics g) {
    if (this.menu.listId == 7) {
      Fighter entry = (Fighter) this.menu.getItemAt(1);
      GraphicsUtil.drawBorderedRect(g, 0, 0, 176, 208,
          GraphicsUtil.rectColors);
      GraphicsUtil.drawBorderedRect(g, 0, 0, 30, 21,
          GraphicsUtil.rectColors);
      g.setColor(255, 255, 255);
      GraphicsUtil.drawShadowText(g, entry.name, 4, 3);
      ResourceRegistry.getImage("other_14").drawImage(g, 56, 18);
      ResourceRegistry.getImage("other_15").drawImage(g, 9, 73);
      // Frame index is level minus one, so level 1 shows frame 0.
      ResourceRegistry.getImage("other_16").drawFrame(g, entry.level - 1, 56, 20);
      GraphicsUtil.drawNumber(g, "other_11", 148, 19,
          entry.getStat(0, 0), false);
      GraphicsUtil.drawNumber(g, "other_11", 112, 35,
          entry.getStat(3, 0), false);
      GraphicsUtil.drawNumber(g, "other_11", 150, 35,
          entry.getStat(2, 3), false);
      GraphicsUtil.drawNumber(g, "other_11", 112, 52,
          entry.getStat(5, 0), false);
      GraphicsUtil.drawNumber(g, "other_11", 150, 52,
          entry.getStat(4, 3), false);
      GraphicsUtil.drawNumber(g, "other_11", 61, 72,
          entry.getStat(6, 3), false);
      GraphicsUtil.drawNumber(g, "other_11", 61, 91,
          entry.getStat(8, 3), false);
      GraphicsUtil.drawNumber(g, "other_11", 61, 110,
          entry.getStat(10, 3), false);
      GraphicsUtil.drawNumber(g, "other_11", 150, 81,
          entry.getStat(7, 3), false);
      GraphicsUtil.drawNumber(g, "other_11", 150, 100,
          entry.getStat(9, 3), false);
      GraphicsUtil.drawNumber(g, "other_11", 128, 147,
          entry.getStat(1, 0), false);
      GraphicsUtil.drawNumber(g, "other_11", 128, 166,
          this.game.money, false);
      int charIdx = this.menu.getCursorAt(1);
      ResourceRegistry.getImage("other_0").drawFrame(g,
          this.counts[charIdx], 20, 40);
      return true;
    }
    return false;
  }

  /**
   * Returns true when it drew the row itself, for lists 5 and 3; other lists get false.
   */
  public final boolean handleInput(Graphics g, int idx, Object entry,
      int x, int y) {
    g.setClip(0, 0, 176, 208);
    if (this.menu.listId == 5) {
      Item item = (Item) entry;
      GraphicsUtil.drawShadowText(g, item.name, x, y);
      Item slotItem = (Item) this.bagItems.elementAt(idx);
      String name = slotItem.name;
      // Centres the item held in this slot within a 72-pixel column that starts 29 pixels right of
      // x; for example, a name 40 pixels wide starts at x + 45.
      GraphicsUtil.drawShadowText(g, name,
          x + 24 + 5 + (72 - GraphicsUtil.textWidth(name)) / 2, y);
      return true;
    } else if (this.menu.listId == 3) {
      Item item = (Item) entry;
      // Evaluates to 2, the vertical offset applied to the numbers.
      int yOff = Math.abs(5) / 2;
      int[] layout = GraphicsUtil.layoutText(g, x, y, item);
      x = layout[0];
      int width = layout[2];
      int value;
      if (this.menu.getListValue(1) == 5) {
        // In equip mode the number shown is count minus limit, floored at 1 below; for example,
        // count 3 and limit 5 give -2, shown as 1.
        value = item.count - item.limit;
      } else {
        value = (int) item.count;
      }
      if (value <= 0) {
        value = 1;
      }
      String name = item.name;
      // Row 0 in equip mode is the unequipItem that update inserts, so it is centred across the
      // full 140 pixels and shows no number.
      if (this.menu.getListValue(1) == 5 && idx == 0) {
        if (idx == 0) {
          GraphicsUtil.drawShadowText(g, name,
              x + (140 - GraphicsUtil.textWidth(name)) / 2, y);
        } else {
          GraphicsUtil.drawShadowText(g, name,
              x + width + (72 - GraphicsUtil.textWidth(name)) / 2, y);
          GraphicsUtil.drawNumber(g, "other_11",
              x + width + 140 - 24, y + yOff, value, true);
        }
      } else {
        GraphicsUtil.drawShadowText(g, name,
            x + width + (72 - GraphicsUtil.textWidth(name)) / 2, y);
        GraphicsUtil.drawNumber(g, "other_11",
            x + width + 140 - 24, y + yOff, value, true);
      }
      return true;
    }
    return false;
  }

  /**
   * Adds one entry per item slot of source, using the shared emptyItem for ids of 0 or less.
   * subMenu is written on the shared Item objects, so the last call decides their category.
   */
  private void fillItems(Vector out, Fighter source, int category) {
    out.removeAllElements();
    for (int i = 0; i < source.itemIds.length; ++i) {
      Item item = this.emptyItem;
      if (source.itemIds[i] > 0) {
        item = ResourceRegistry.getItem(source.itemIds[i]);
      }
      item.subMenu = (byte) category;
      out.addElement(item);
    }
  }

  /**
   * Lists every party member with subMenu set to category and records each one's frame in counts.
   * It then loads the "other_0" sheet, which disabling the scene removes again.
   */
  private void loadItems(Vector out, int category) {
    out.removeAllElements();
    for (int i = 0; i < this.game.party.size(); ++i) {
      Fighter entry = (Fighter) this.game.party.elementAt(i);
      entry.subMenu = (byte) category;
      out.addElement(entry);
      CharacterDef frame = ResourceRegistry.getCharacterDef(entry.jobId);
      this.counts[i] = frame.values[0];
    }
    ResourceRegistry.loadSpriteSheet("/other.bin", "other_0", 16, 24);
  }

  /**
   * The world is drawn first so the menu appears on top of it.
   */
  public final void draw(Graphics g) {
    this.game.worldScene.draw(g);
    if (this.menu.listId == 3 || this.menu.listId == 5) {
      if (this.menu.listId == 5) {
        this.menu.drawMenu(this, g, 5, 140);
      } else {
        this.menu.drawMenu(this, g, 8, 140);
      }
    } else {
      this.menu.drawMenu(this, g, 0, 60);
    }
  }

  public final void onEnabledChanged(boolean active) {
    if (active) {
      this.mainMenuItems = new Vector();
      this.subMenuItems = new Vector();
      this.shopItems = new Vector();
      this.equipItems = new Vector();
      this.actionItems = new Vector();
      this.bagItems = new Vector();
      this.slots = new Vector();
      // Slot 0 stays null so that the list ids used elsewhere, 1 to 7, match the array indexes.
      Vector[] menus = new Vector[8];
      menus[0] = null;
      menus[1] = this.mainMenuItems;
      menus[2] = this.subMenuItems;
      menus[3] = this.shopItems;
      menus[4] = this.actionItems;
      menus[5] = this.equipItems;
      menus[6] = this.bagItems;
      menus[7] = this.slots;
      this.menu = new Menu(menus);
      this.allItem = new Item(0, (byte) 0, "全体使用", "",
          (short) 0, null, null);
      this.emptyItem = new Item(0, (byte) 0, "无", "",
          (short) 0, null, null);
      this.unequipItem = new Item(0, (byte) 0, "卸下装备",
          "", (short) 0, null, null);
      GraphicsUtil.addMenuItems(this.mainMenuItems,
          new String[] {"角色属性", "角色装备", "使用物品", "道具查看", "系统菜单"},
          null, new int[] {4, 4, 3, 3, 2});
      GraphicsUtil.addMenuItems(this.subMenuItems,
          new String[] {"读取进度", "保存进度", "返回主菜单"},
          null, new int[] {0, 0, 0});
      GraphicsUtil.addMenuItems(this.equipItems,
          new String[] {"武器", "头盔", "铠甲", "手部", "饰品"},
          null, new int[] {3, 3, 3, 3, 3});
      // Two placeholder rows, so list 7 always has entries before any data is added.
      this.slots.addElement(this.emptyItem);
      this.slots.addElement(this.emptyItem);
      this.menu.reset();
    } else {
      ResourceRegistry.removeImage("other_0");
      this.mainMenuItems = null;
      this.subMenuItems = null;
      this.shopItems = null;
      this.actionItems = null;
      this.equipItems = null;
      this.bagItems = null;
      this.slots = null;
      this.menu = null;
      this.allItem = null;
      this.emptyItem = null;
      this.unequipItem = null;
    }
  }

  public final void update() {
    // Menu input is processed only while dialogBox reports idle.
    if (this.game.dialogBox.isIdle()) {
      int result = this.menu.update();

      // A main-menu result of 2 fills the follow-up list: party members for cursors 0 and 1, and
      // item lists for cursors 2 and 3.
      if (this.menu.listId == 1 && result == 2) {
        if (this.menu.cursor == 0) {
          loadItems(this.actionItems, 6);
        }
        if (this.menu.cursor == 1) {
          loadItems(this.actionItems, 5);
        }
        if (this.menu.cursor == 2) {
          ResourceRegistry.collectItemsByIds(slotIds, this.shopItems, 4);
        }
        if (this.menu.cursor == 3) {
          ResourceRegistry.collectItemsByIds(skillIds, this.shopItems, 0);
        }
      }

      if (this.menu.listId == 1 && result == 3) {
        this.visible = false;
        this.game.switchScene(4, 0);
        this.visible = false;
      }

      // Load / save / return to title
      if (this.menu.listId == 2 && result == 2) {
        switch (this.menu.cursor) {
          case 0:
            // A failed load only shows a message; a successful save also hides the menu and
            // switches to scene 4.
            if (!this.game.loadGame(1)) {
              this.game.showDialog(-1, "无效存档", null, true);
            }
            break;
          case 1:
            if (this.game.saveGame(1)) {
              this.game.showDialog(-1, "存档完成", null, true);
              this.visible = false;
              this.game.switchScene(4, 0);
              this.visible = false;
            } else {
              this.game.showDialog(-1, "此处不行", null, true);
            }
            break;
          case 2:
            // Resets the game state and asks the host to reload, which ends this session.
            this.game.host.gameState.reset(true);
            this.game.host.requestReload();
            break;
        }
      }

      if (this.menu.listId == 3 && result == 2) {
        int subId = this.menu.getListValue(1);
        int charIdx = this.menu.getCursorAt(1);

        // subId is the value reported for list 1 and charIdx is the cursor there; together they
        // pick the target list for the chosen item.
        if (subId == 1 && charIdx == 2) {
          Item entry = (Item) this.menu.current;
          // Odd types apply to the whole party
          if (entry.kind % 2 > 0) {
            this.actionItems.removeAllElements();
            this.actionItems.addElement(this.allItem);
          } else {
            loadItems(this.actionItems, 0);
          }
        }
        if (subId == 5) {
          Fighter target = (Fighter) this.menu.getItemAt(2);
          Item item = (Item) this.menu.current;
          // Cursor 0 is the unequipItem row, so it takes off the item the target has in the chosen
          // slot instead of equipping the selected one.
          if (this.menu.cursor > 0) {
            target.equip(item, true);
          } else {
            item = ResourceRegistry.getItem(
                target.itemIds[this.menu.getCursorAt(1)]);
            target.equip(item, false);
          }
          // Refreshes the slot list so the equip change shows at once.
          fillItems(this.bagItems, target, 0);
          this.menu.pending = 1;
        }
      }

      if (this.menu.listId == 4 && result == 2) {
        int subId = this.menu.getListValue(1);
        int charIdx = this.menu.getCursorAt(1);

        if (subId == 1 && charIdx == 0) {
          loadItems(this.actionItems, 7);
        }
        if (subId == 1 && charIdx == 1) {
          fillItems(this.bagItems, (Fighter) this.menu.current, 0);
        }
        // Applies the item to the whole party when its kind is odd, otherwise to the chosen
        // member, and then takes one off the stock.
        if (subId == 3) {
          Item item = (Item) this.menu.getItemAt(1);
          if (item.kind % 2 > 0) {
            for (int i = 0; i < this.game.party.size(); ++i) {
              ((Fighter) this.game.party.elementAt(i)).apply(item);
            }
          } else {
            Fighter party = (Fighter) this.menu.current;
            party.apply(item);
          }
          ResourceRegistry.addItem(item.id, -1);
          // Gathers the item list again so the counts shown reflect the use.
          ResourceRegistry.collectItemsByIds(slotIds, this.shopItems, 4);
          this.menu.pending = 1;
        }
      }

      if (this.menu.listId == 5 && result == 2) {
        ResourceRegistry.collectItemsByIds(
            jobSkillIds[this.menu.cursor], this.shopItems, 0);
        Fighter target = (Fighter) this.menu.getItemAt(1);
        // Drops items whose level requirement, attrs[1], is non-zero and differs from the target's
        // level, and drops items whose count has reached their limit. The i-- keeps the index on
        // the element that moves into the removed one's place.
        for (int i = 0; i < this.shopItems.size(); ++i) {
          Item item = (Item) this.shopItems.elementAt(i);
          short required = item.attrs[1];
          if ((required != 0 && required != target.level)
              || item.count == item.limit) {
            this.shopItems.removeElementAt(i--);
          }
        }
        // Placed at row 0, which the equip branch above reads as "unequip".
        this.shopItems.insertElementAt(this.unequipItem, 0);
      }
    }
  }
}
