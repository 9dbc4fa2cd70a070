/*
 * Turns key events into presses that last for a frame. setKey stamps each press with the last
 * frame that may read it, nextFrame moves the frame on, and isPressed uses up a press. All state
 * is static and shared by every reader.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The key state GameScreen fills. Keys are read as indices: 0 up, 1 right, 2 down, 3 left,
 * 4 fire, 5 the left soft key (-6), 6 the right soft key (-7). A press is kept until it is read
 * or until the end of the first frame that starts after it, so a tap between two frames is not lost, and a
 * press that nothing reads then is not acted on later.
 */
public final class Input {
    private static boolean[] down = new boolean[7];
    /**
     * Per key, the last frame that may read its press; below frame when there is none.
     */
    private static int[] hit = new int[7];
    /**
     * It starts at 1, so a cleared stamp of 0 is always below it.
     */
    private static int frame = 1;

    private Input() {
    }

    private static int index(int key) {
        switch (key) {
            case Canvas.UP: return 0;
            case Canvas.RIGHT: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 3;
            case Canvas.FIRE: return 4;
            case -6: return 5;
            case -7: return 6;
            default: return -1;
        }
    }

    public static void setKey(boolean pressed, int key) {
        int i = index(key);
        if (i < 0) {
            return;
        }
        down[i] = pressed;
        if (pressed) {
            // Worked: a press during frame 5 is stamped 6. It stays readable through frame 6 and
            // is dropped once nextFrame makes the frame 7.
            hit[i] = frame + 1;
        }
    }

    /**
     * True once for each press; with held set, also on every call while the key stays down.
     */
    public static boolean isPressed(int i, boolean held) {
        boolean r = hit[i] >= frame || (held && down[i]);
        // Reading clears the stamp, so a second call in the same frame gives false unless held is
        // set and the key is still down.
        hit[i] = 0;
        return r;
    }

    /**
     * Forgets every press, and keys still down count again only when pressed anew.
     */
    public static void clear() {
        for (int i = 0; i < 7; i++) {
            down[i] = false;
            hit[i] = 0;
        }
    }

    /**
     * Called as each frame starts: a press made before the previous frame started, and not read
     * since, is dropped.
     */
    public static void nextFrame() {
        frame++;
    }
}
