/*
 * Animates one sprite that falls diagonally down and left at a random speed. When it leaves the
 * area it respawns at the top, and it draws its frame from a SpriteSheet it is given.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Drop
{
	public boolean alive;
    public int kind;
    public int x;
    public int y;
    public int speed;

    public final void reset()
    {
        alive = true;
        // x lands in 10..361, speed in 4..8, and kind picks frame 0 or 1.
        x = GraphicsUtil.randomInt(352) + 10;
        y = 0;
        speed = GraphicsUtil.randomInt(5) + 4;
        kind = GraphicsUtil.randomInt(2);
    }

    public final void step()
    {
        x -= speed;
        y += speed;
        if (x < 0 || y > 208) {
            reset();
        }
    }

    public final void draw(Graphics g, SpriteSheet sheet)
    {
        if (!alive) {
            return;
        } else {
            sheet.drawFrame(g, kind, x, y);
            return;
        }
    }
}
