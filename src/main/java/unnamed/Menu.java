/*
 * Drives a nested list menu over an array of Vectors holding Item or Fighter entries, starting at
 * list 1. update reads keys and returns a code, but confirm and back only set action. The descent
 * into an entry's subMenu list, or the return to the parent, happens on a following update call.
 * Each level entered pushes its parent's list id and cursor onto stack and the chosen entry onto
 * history, which getListValue, getCursorAt and getItemAt read by depth. drawMenu sizes a scroll
 * window from the row count and lets a Widget handler replace the whole box or single rows.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu
{
	public boolean dirty;
	public int cursor;
	public int drawX;
	public int drawY;
	public int lastCount;
	public boolean canScrollUp;
	public boolean canScrollDown;
	/**
	 * Number of extra back steps queued for update; ShopScreen sets 1 after a confirm in its
	 * option list.
	 */
	public int pending;
    /**
     * Pairs of (listId, cursor), one per parent level. The base pair pushed at construction is
     * never popped, because going back requires a size above 2.
     */
    private IntList stack;
    private int upRepeat;
    private int downRepeat;
    /**
     * Indexed by listId and held by reference, so changes the owner makes to these Vectors show on
     * the next draw.
     */
    private Vector[] lists;
    public int listId;
    public int depth;
    /**
     * With lastVisible, the inclusive index range of entries on screen; lastCount is that range's
     * width minus one.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * 1 asks the next update to descend, -1 to go back, 0 does nothing.
     */
    public int action;
    public Object current;
    private Stack history;

    public Menu(Vector lists[])
    {
        stack = new IntList(19);
        history = new Stack();
        this.lists = lists;
        stack.push(0);
        stack.push(0);
        history.push(null);
        listId = 1;
        depth = 1;
        action = 0;
        pending = 0;
        cursor = 0;
        // Starting at -1 makes drawMenu recompute the window on its first draw.
        lastCount = -1;
    }

    /**
     * Slides the window just enough to contain the cursor while keeping its width. With lastCount
     * 7, lastVisible 7 and cursor 9, the range becomes 2..9.
     */
    private void updateScroll()
    {
        if (cursor < firstVisible) {
            firstVisible = cursor;
            lastVisible = firstVisible + lastCount;
        }
        if (cursor > lastVisible) {
            lastVisible = cursor;
            firstVisible = lastVisible - lastCount;
        }
        canScrollUp = firstVisible > 0;
        canScrollDown = lastVisible < lists[listId].size() - 1;
    }

    public final int getListValue(int index)
    {
        // Pairs sit at size-2n (list) and size-2n+1 (cursor), so index n reads the list n levels
        // up and index 0 is the current list.
        return index != 0 ? stack.get(stack.size - index * 2) : listId;
    }

    public final Object getItemAt(int index)
    {
        // getItemAt(1) is the entry whose subMenu opened the current list; index 0 is the
        // highlighted entry.
        return index != 0 ? ((Object) (history.elementAt(history.size() - index))) : current;
    }

    public final int getCursorAt(int index)
    {
        return index != 0 ? stack.get((stack.size - index * 2) + 1) : cursor;
    }

    private void moveCursor(int delta)
    {
        if (lists[listId] == null) {
            return;
        }
        int size;
        if ((size = lists[listId].size()) != 0) {
            // Adding size before the modulo keeps the cursor non-negative: with 5 entries, cursor
            // 0 and delta -1 give 4.
            cursor = (cursor + delta + size) % size;
            current = lists[listId].elementAt(cursor);
            updateScroll();
        }
    }

    /**
     * count is the number of visible rows, with 0 meaning every entry.
     */
    public final void drawMenu(Widget handler, Graphics g, int count, int width)
    {
        Vector items = lists[listId];
        if (count == 0) {
            count = items.size();
        }
        // The window is reset to start at the first entry only when the row count changes.
        if (lastCount != count - 1) {
            lastCount = count - 1;
            firstVisible = 0;
            lastVisible = count - 1;
            updateScroll();
        }
        drawX = (176 - width) / 2;
        // Centers rows of 15 pixels in 200 pixels: 8 rows give drawY 40, and width 140 gives drawX
        // 18.
        drawY = (200 - 15 * count) / 2;
        // A true result means the handler drew everything itself, so the box and rows are skipped.
        if (handler.drawOverlay(g)) {
            dirty = false;
            return;
        }
        GraphicsUtil.drawBorderedRect(g, drawX - 4, drawY - 4, width + 8, 12 + 15 * count, GraphicsUtil.rectColors);
        if (canScrollUp) {
            g.setColor(16711680);
            GraphicsUtil.drawWedge(g, drawX + width / 2, drawY - 10, 4, false);
        }
        if (canScrollDown) {
            g.setColor(16711680);
            GraphicsUtil.drawWedge(g, drawX + width / 2, drawY + 15 * count + 10, 4, true);
        }
        if (items.size() == 0) {
            String emptyText = "\u6ca1\u6709\u7269\u54c1";
            g.setColor(0xffffff);
            GraphicsUtil.drawShadowText(g, emptyText, drawX + (width - emptyText.length() * 12) / 2, drawY + 15 + 1);
            dirty = false;
            return;
        }
        // row counts screen slots from 0 while i walks the window; i only advances at the end of
        // the body.
        for (int i = firstVisible, row = 0; i < items.size() && i <= lastVisible; row++) {
            int rowY = row * 15;
            // When dirty is set, every visible row gets the highlight fill, not just the cursor
            // row.
            if (cursor == i || dirty) {
                g.setColor(7954236);
                g.fillRect(drawX, drawY + rowY, width, 19 - 3);
            }
            Object data;
            String name = (data = items.elementAt(i)) instanceof Item ? ((Item) (data)).name : ((Fighter) (data)).name;
            String desc = data instanceof Item ? ((Item) (data)).description : null;
            g.setColor(0xffffff);
            // A true result means the handler drew this row, so the default icon and name are
            // skipped.
            if (!handler.handleInput(g, i, data, drawX + 3, drawY + rowY + 1)) {
                if (data instanceof Item) {
                    Item current = (Item)data;
                    GraphicsUtil.layoutText(g, drawX, drawY + rowY + 2, current);
                }
                GraphicsUtil.drawShadowText(g, name, drawX + 0 + (width - name.length() * 12) / 2, drawY + rowY + 1);
            }
            // Only the highlighted row's description goes to the status bar, and only while no
            // Widget is active.
            if (cursor == i && desc != null && desc.length() > 0 && !Widget.isActive()) {
                GraphicsUtil.drawStatusBar(g, desc);
            }
            i++;
        }

        dirty = false;
    }

    /**
     * Same start state as the constructor, but it also empties the existing stacks and clears
     * current.
     */
    public final void reset()
    {
        stack.clear();
        stack.push(0);
        stack.push(0);
        history.removeAllElements();
        history.push(null);
        current = null;
        listId = 1;
        depth = 1;
        action = 0;
        pending = 0;
        cursor = 0;
        lastCount = -1;
    }

    private void refreshItem()
    {
        // Clamps the cursor after a list shrinks: cursor 4 in a list now of 3 entries becomes 2.
        if (lists[listId] != null && lists[listId].size() > 0) {
            if (cursor >= lists[listId].size()) {
                cursor = lists[listId].size() - 1;
            }
            current = lists[listId].elementAt(cursor);
        } else {
            current = null;
        }
    }

    // Returns 1 when the cursor moved, 2 on confirm, 3 on back, 0 otherwise.
    public final int update()
    {
        try {
            // Carries out a confirm from the previous call. An entry with subMenu 0 or below
            // leaves the menu where it is, and any entry that is not an Item is read as a Fighter.
            if (action == 1) {
                action = 0;
                Object selected;
                int next;
                if ((next = (selected = lists[listId].elementAt(cursor)) instanceof Item ? ((Item) (selected)).subMenu : ((Fighter) (selected)).subMenu) > 0) {
                    stack.push(listId);
                    stack.push(cursor);
                    history.addElement(selected);
                    depth++;
                    listId = next;
                    cursor = 0;
                    refreshItem();
                    // A new level always shows its window from the first entry.
                    firstVisible = 0;
                    lastVisible = lastCount;
                    updateScroll();
                }
            }
            // Each pending count becomes a back request. All but the last are carried out in this
            // loop, and the last stays in action, so pending 1 pops one level on the following
            // update.
            do {
                if (action == -1) {
                    action = 0;
                    // Size above 2 means a saved parent pair exists, so the root list never pops.
                    if (stack.size > 2) {
                        depth--;
                        cursor = stack.pop();
                        listId = stack.pop();
                        history.pop();
                        refreshItem();
                        firstVisible = 0;
                        lastVisible = lastCount;
                        updateScroll();
                    }
                }
                if (pending > 0) {
                    action = -1;
                    pending--;
                }
            } while (pending > 0);
            if (Input.isPressed(0, true)) {
                // While key 0 is held, the cursor moves on the first frame and then every third
                // frame, as the counter cycles 1, 2, 0.
                upRepeat = ++upRepeat % 3;
                if (upRepeat == 1) {
                    moveCursor(-1);
                    return 1;
                }
            } else {
                upRepeat = 0;
            }
            if (Input.isPressed(2, true)) {
                downRepeat = ++downRepeat % 3;
                if (downRepeat == 1) {
                    moveCursor(1);
                    return 1;
                }
            } else {
                downRepeat = 0;
            }
            // Confirm is ignored on an empty list. Clearing input stops the same press from being
            // read again.
            if ((Input.isPressed(4, false) || Input.isPressed(5, false)) && lists[listId].size() > 0) {
            	Input.clear();
                action = 1;
                return 2;
            }
            if (Input.isPressed(6, false)) {
            	Input.clear();
                action = -1;
                return 3;
            }
            return 0;
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return 0;
    }
}
