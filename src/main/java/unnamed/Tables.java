/*
 * Static tables indexed by speed number or class id, plus one font created when the class loads.
 * Every speed divides 16, so a walk ends on a tile edge: speed number 2 moves 4 pixels a frame and
 * crosses a tile in 4 frames.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Constant tables shared by the scenes.
 */
public final class Tables {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Walking speeds in pixels per frame, by speed number; each divides the 16-pixel tile.
     */
    public static final byte[] speeds = {1, 2, 4, 8, 16};

    /**
     * Animation speeds: frames per animation step, by speed number.
     */
    public static final byte[] animDelays = {1, 2, 3, 4, 6};

    /**
     * What one level adds to the two stat pairs' maximum (stats 2 and 4), by class.
     */
    public static final short[][] classStats = {{20, 5}, {12, 12}, {16, 8}};

    private Tables() {
    }
}
