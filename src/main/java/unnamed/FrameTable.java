/*
 * Builds, from a layout name, a table of animation entries keyed by a two-part code, then uses it
 * to draw and animate map objects. The constructor fills the table once. draw looks up the entry
 * for object.key, picks a sheet frame from the entry and the object's animation state, and draws
 * it at the entry's offset. advance moves that state (animTick, animFrame, animStep), which the
 * object carries between calls. A layout name matching none of the five branches adds no entries,
 * so draw and advance then do nothing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class FrameTable {
    public String layout;
    /**
     * Maps a FrameKey made from keyHigh * 100 + keyLow to its entry array, and draw and advance
     * reach it through object.key.
     */
    private Hashtable frames = new Hashtable();

    // Each entry: {keyHigh, keyLow, frameCount, firstFrame, bounce, offsetX, offsetY}
    public FrameTable(String what) {
        layout = what;
        // Four still entries with keyLow 0. draw ignores their firstFrame in this layout and uses
        // animDelay - 1 instead.
        if (layout == "1*1*1") {
            this.addFrame(new short[] { 0, 0, 1, 0, 0, 0, -8 });
            this.addFrame(new short[] { 1, 0, 1, 0, 0, 0, -8 });
            this.addFrame(new short[] { 2, 0, 1, 0, 0, 0, -8 });
            this.addFrame(new short[] { 3, 0, 1, 0, 0, 0, -8 });
            return;
        }
        // Four still entries where keyHigh n shows sheet frame n.
        if (layout == "4*1*1") {
            this.addFrame(new short[] { 0, 0, 1, 0, 0, 0, -8 });
            this.addFrame(new short[] { 1, 0, 1, 1, 0, 0, -8 });
            this.addFrame(new short[] { 2, 0, 1, 2, 0, 0, -8 });
            this.addFrame(new short[] { 3, 0, 1, 3, 0, 0, -8 });
            return;
        }
        // Two-frame loops that start at keyHigh * 2 and are the same for keyLow 0 and 1, so
        // keyHigh 3 loops frames 6 and 7.
        if (layout == "4*2*2") {
            this.addFrame(new short[] { 0, 0, 2, 0, 0, 0, -8 });
            this.addFrame(new short[] { 1, 0, 2, 2, 0, 0, -8 });
            this.addFrame(new short[] { 2, 0, 2, 4, 0, 0, -8 });
            this.addFrame(new short[] { 3, 0, 2, 6, 0, 0, -8 });
            this.addFrame(new short[] { 0, 1, 2, 0, 0, 0, -8 });
            this.addFrame(new short[] { 1, 1, 2, 2, 0, 0, -8 });
            this.addFrame(new short[] { 2, 1, 2, 4, 0, 0, -8 });
            this.addFrame(new short[] { 3, 1, 2, 6, 0, 0, -8 });
            return;
        }
        // Three-frame strips start at keyHigh * 3. keyLow 0 holds the strip's middle frame, so
        // keyHigh 2 shows frame 7, while keyLow 1 bounces through 6, 7 and 8.
        if (layout == "4*2*3") {
            this.addFrame(new short[] { 0, 0, 1, 1, 0, 0, -8 });
            this.addFrame(new short[] { 1, 0, 1, 4, 0, 0, -8 });
            this.addFrame(new short[] { 2, 0, 1, 7, 0, 0, -8 });
            this.addFrame(new short[] { 3, 0, 1, 10, 0, 0, -8 });
            this.addFrame(new short[] { 0, 1, 3, 0, 1, 0, -8 });
            this.addFrame(new short[] { 1, 1, 3, 3, 1, 0, -8 });
            this.addFrame(new short[] { 2, 1, 3, 6, 1, 0, -8 });
            this.addFrame(new short[] { 3, 1, 3, 9, 1, 0, -8 });
            return;
        }
        // Four-frame strips start at keyHigh * 4. keyLow 0 shows only the first frame, and keyLow
        // 1 loops all four, so keyHigh 1 runs frames 4 to 7.
        if (layout == "4*2*4") {
            this.addFrame(new short[] { 0, 0, 1, 0, 0, 0, -8 });
            this.addFrame(new short[] { 1, 0, 1, 4, 0, 0, -8 });
            this.addFrame(new short[] { 2, 0, 1, 8, 0, 0, -8 });
            this.addFrame(new short[] { 3, 0, 1, 12, 0, 0, -8 });
            this.addFrame(new short[] { 0, 1, 4, 0, 0, 0, -8 });
            this.addFrame(new short[] { 1, 1, 4, 4, 0, 0, -8 });
            this.addFrame(new short[] { 2, 1, 4, 8, 0, 0, -8 });
            this.addFrame(new short[] { 3, 1, 4, 12, 0, 0, -8 });
        }
    }

    private void addFrame(short[] frame) {
        // keyHigh 2 with keyLow 1 gives 201, so keyLow has to stay below 100 for the combined
        // numbers to stay distinct.
        FrameKey key = new FrameKey(frame[0] * 100 + frame[1]);
        this.frames.put(key, frame);
    }

    public final void draw(Graphics graphics, int x, int y, MapObject object) {
        short[] frame = (short[]) this.frames.get(object.key);
        SpriteSheet sheet = ResourceRegistry.getImage(object.sheetName);
        // When either lookup returns null, the object is not drawn.
        if (frame != null && sheet != null) {
            // In "1*1*1" the sheet frame follows object.animDelay - 1. In every other layout it is
            // firstFrame plus the animation step in animFrame.
            int frameIndex = layout == "1*1*1" ? object.animDelay - 1 : frame[3] + object.animFrame;
            // Every entry here has offsetX 0 and offsetY -8, so the frame lands 8 pixels above y.
            sheet.drawFrame(graphics, frameIndex, x + frame[5], y + frame[6]);
        }
    }

    public final void advance(MapObject object) {
        short[] frame;
        if ((frame = (short[]) this.frames.get(object.key)) != null) {
            // Single-frame entries never animate, and animFrame is left untouched.
            if (frame[2] > 1) {
                // animTick counts calls. animFrame moves by animStep once every object.animDelay
                // calls, so a delay of 3 steps on every third call.
                if (++object.animTick >= object.animDelay) {
                    object.animTick = 0;
                    object.animFrame += object.animStep;
                    // A bouncing entry ping-pongs. With frameCount 3 animFrame runs 0,1,2,1,0,1,2.
                    if (frame[4] != 0) {
                        // The clamp also catches overshoot. With frameCount 3, an animFrame of 3
                        // becomes 2 and the step turns to -1.
                        if (object.animFrame >= frame[2] - 1) {
                            object.animFrame = (byte) (frame[2] - 1);
                            object.animStep = -1;
                        }

                        if (object.animFrame <= 0) {
                            object.animFrame = 0;
                            object.animStep = 1;
                        }

                    } else {
                        // A looping entry wraps. With frameCount 4 animFrame runs 0,1,2,3,0.
                        // animStep is forced back to 1 so that a -1 left over from a bouncing entry
                        // cannot run it backward.
                        if (object.animFrame >= frame[2]) {
                            object.animFrame = 0;
                        }

                        object.animStep = 1;
                    }
                }
            }
        }
    }
}
