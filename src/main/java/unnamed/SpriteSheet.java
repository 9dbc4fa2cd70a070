/*
 * Wraps an Image either as one picture or as a grid of equal frames. The stream constructors read
 * image bytes through loadImage into the shared GraphicsUtil.buffer. The Image constructor slices
 * only when cols is above 1. buildFrames records each cell's top-left corner in row-major order,
 * and drawFrame clips to one cell and offsets the image so that cell lands at the given point.
 * Frame size falls back to the full image when the sheet is not sliced.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	private short[] cellX;
    private short[] cellY;
    public Image image;
    private int frameWidth;
    private int frameHeight;
    private boolean sliced = false;

    public SpriteSheet(DataInputStream in, int size, int cols)
    {
        sliced = true;
        image = loadImage(in, size);
        // A 96-pixel-wide image with cols 4 gives 24-pixel frames of full height.
        frameWidth = image.getWidth() / cols;
        frameHeight = image.getHeight();
        buildFrames();
    }

    public SpriteSheet(DataInputStream in, int size, int w, int h)
    {
        sliced = true;
        frameWidth = w;
        frameHeight = h;
        image = loadImage(in, size);
        buildFrames();
    }

    public SpriteSheet(Image image, int cols)
    {
        this.image = image;
        try {
            if (cols > 1) {
            	sliced = true;
                frameWidth = image.getWidth() / cols;
                frameHeight = image.getHeight();
                buildFrames();
            } else {
                sliced = false;
            }
        } catch (Exception e) {
            // Any failure is printed and leaves the sheet partly set up.
            System.out.println((new StringBuffer()).append("new BaseImage:").append(e).toString());
        }
    }
    
    /**
     * Leaves sliced false, so the sheet acts as one whole picture.
     */
    public SpriteSheet(DataInputStream in, int size)
    {
    	image = loadImage(in, size);
    }

    /**
     * Reads into the shared GraphicsUtil.buffer. A size above 0 is read in full, and a null
     * stream loads from pendingImagePath. Any failure returns null.
     */
    private static Image loadImage(DataInputStream in, int size)
    {
        DataInputStream stream = in;
        int len = 0;
        try {
            if (stream == null) {
            	return GraphicsUtil.loadImage(GraphicsUtil.pendingImagePath);
            }
            if (size > 0) {
                stream.readFully(GraphicsUtil.buffer, 0, len = size);
            } else {
                // Otherwise one read call decides how many bytes are used, and its count becomes
                // len.
                len = stream.read(GraphicsUtil.buffer);
            }
            return Image.createImage(GraphicsUtil.buffer, 0, len);
        } catch (Exception e) {
            return null;
        }
    }

    public final int getFrameHeight()
    {
        if (sliced) {
            return frameHeight;
        } else {
            return image.getHeight();
        }
    }

    public final int getFrameWidth()
    {
        if (sliced) {
            return frameWidth;
        } else {
            return image.getWidth();
        }
    }

    private void buildFrames()
    {
        try {
            // Integer division drops partial cells: a 100x40 image with 24x20 frames gives 4 by 2,
            // so 8 cells.
            int uCount = image.getWidth() / frameWidth;
            int vCount = image.getHeight() / frameHeight;
            cellX = new short[uCount * vCount];
            cellY = new short[uCount * vCount];
            int index = 0;
            for (int v = 0; v < vCount; v++) {
                for (int u = 0; u < uCount; u++) {
                    // Frame index is v times uCount plus u, so on a 4-column grid of 24x20 frames,
                    // frame 5 starts at (24, 20).
                    cellX[index] = (short)(u * frameWidth);
                    cellY[index] = (short)(v * frameHeight);
                    index++;
                }
            }

        } catch (Exception e) {
            // frame tables are left unset when the sheet cannot be sliced
        }
    }

    public final void drawFrame(Graphics g, int frame, int x, int y)
    {
        // Clips to the frame, then shifts the image so only that cell shows.
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - cellX[frame], y - cellY[frame], Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImage(Graphics g, int x, int y)
    {
        // Resets the clip to the full 176x208 screen so an earlier frame clip cannot cut the
        // image.
        g.setClip(0, 0, 176, 208);
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
