/*
 * Full-screen end card. When enabled, it reads whether the first party member is dead to pick
 * result 0 or 1. It then draws a black screen with the matching centered caption. On the update
 * where timer reaches 30, it queues a "reset" command. Disabling it requests garbage collection
 * and yields the thread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EndScreen
    extends Widget
{
    private int result; // 0表示结束游戏，1表示通关游戏
    private int timer;

    public EndScreen(GameManager host)
    {
        super(host);
    }

    @Override
	public final void draw(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (result == 0) {
            g.setColor(0xffffff);
            String s = "\u6e38\u620f\u7ed3\u675f";
            // Centers horizontally on the 176-pixel screen: a 64-pixel caption starts at x 56.
            g.drawString(s, (176 - GraphicsUtil.textWidth(s)) / 2, 98, 0);
        }
        if (result == 1) {
            g.setColor(0xffffff);
            String s = "\u6e38\u620f\u901a\u5173";
            g.drawString(s, (176 - GraphicsUtil.textWidth(s)) / 2, 98, 0);
        }
    }

    @Override
	public final void onEnabledChanged(boolean enabled)
    {
        if (enabled) {
            Fighter charP;
            if ((charP = (Fighter)game.party.elementAt(0)).dead) {
                result = 0;
            }
            if (!charP.dead) {
                result = 1;
            }
        } else {
        	System.gc();
            Thread.yield();
        }
    }

    @Override
	public final void update()
    {
        // The timer only counts upward and these checks need timer exactly 30, so the reset is
        // queued on a single update.
        if (result == 0 && timer == 30) {
        	game.queueCommands(new String[] {
                "reset"
            }, true);
        }
        if (result == 1 && timer == 30) {
        	game.queueCommands(new String[] {
                "reset"
            }, true);
        }
        timer++;
    }
}
