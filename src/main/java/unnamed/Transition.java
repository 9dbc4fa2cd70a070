/*
 * Runs one full-screen transition at a time. start picks a mode and its geometry, raises
 * game.blockingCount and game.busyLevel, and is ignored while a transition is active. update moves
 * the geometry and counts frames. draw paints black shapes, then lowers both counters and clears
 * active once timer passes the mode's duration, so draw must keep being called for the transition
 * to end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Transition
{
	public GameManager game;
	public int savedX;
	public int savedY;
	private int mode;
	private int[] durations;
	private int centerX;
	private int centerY;
	private int radius;
	public boolean active;
	private int timer;
	
	public Transition(GameManager game)
    {
		savedX = -1;
		savedY = -1;
        // Indexed by mode: mode 0 ends on the draw after timer reaches 11, mode 4 after 31.
        durations = new int[] { 10, 10, 8, 8, 30 };
        this.game = game;
        timer = 0;
        mode = -1;
    }

    public final void draw(Graphics g)
    {
        if (!active) {
            return;
        }
        g.setColor(0);
        switch (mode) {
        default:
            break;

        // Four rectangles leave a square hole of half-size radius around the center. Mode 0
        // shrinks it by 16 per frame from 208, and mode 1 grows it from 0.
        case 0:
        case 1:
            g.fillRect(0, 0, centerX - radius, 208);
            g.fillRect(centerX + radius, 0, 176 - centerX - radius, 208);
            g.fillRect(centerX - radius, 0, radius * 2, centerY - radius);
            g.fillRect(centerX - radius, centerY + radius, radius * 2, 208 - centerY - radius);
            break;

        case 2:
        case 3:
            // centerX and centerY act as the top and bottom of a black band. Mode 2 grows it
            // downward by 24 per frame, covering rows 0..95 after 4 frames, while mode 3 raises
            // its top and uncovers the screen.
            g.fillRect(0, centerX, 176, centerY - centerX);
            break;

        case 4:
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xffffff);
            String s = "\u4e00\u591c\u8fc7\u53bb...";
            g.drawString(s, (176 - GraphicsUtil.textWidth(s)) / 2, 98, 0);
            break;
        }
        // Mode -1 has no duration, so it never ends here.
        if (mode != -1 && timer > durations[mode]) {
        	game.blockingCount--;
        	game.busyLevel--;
            active = false;
        }
    }

    public final void start(int type, int x, int y)
    {
        if (active) {
            return;
        }
        active = true;
        game.blockingCount++;
        game.busyLevel++;
        timer = 0;
        mode = type;
        switch (mode) {
        case 0:
            centerX = x;
            centerY = y;
            radius = 208;
            break;

        case 1:
            centerX = x;
            centerY = y;
            radius = 0;
            break;

        case 2:
            centerX = 0;
            centerY = 0;
            break;

        case 3:
            centerX = 0;
            centerY = 208;
            break;

        case 4:
        	if (Cursor.isSupported()) {
	        	savedX = game.host.gameState.dirX;
				savedY = game.host.gameState.dirY;
        	}
            break;
        }
    }

    public final void update()
    {
        if (!active) {
            return;
        }
        switch (mode) {
        case 0:
            radius -= 16;
            break;

        case 1:
            radius += 16;
            break;

        case 2:
            centerY += 24;
            break;

        case 3:
            centerX += 24;
            break;
        }
        if (mode != -1) {
            timer++;
        }
    }
}
