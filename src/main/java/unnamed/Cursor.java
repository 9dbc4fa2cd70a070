/*
 * Holds a direction pair; reset(true) sets it to (-1, 1), and isSupported always answers false.
 */
package unnamed;

public final class Cursor
{
	public int dirX;
    public int dirY;

	public static boolean isSupported()
    {
        return false;
    }

    public final void reset(boolean defined)
    {
        if (defined) {
            dirX = -1;
            dirY = 1;
        }
    }
}
