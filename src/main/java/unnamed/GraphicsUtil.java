/*
 * Static helpers for a 176x208 screen: bordered boxes, clipped or transformed image drawing,
 * per-character text where digits come from sprite frames, and sprite-drawn numbers. Also a
 * length-prefixed UTF-8 reader and a two-level tokenizer, which turn ';'-separated records of
 * space-separated fields into arrays of string arrays, and a resolver that opens package files
 * into the shared stream in. Scratch state (buffer, digitBuffer, idxBuf, idxBuf2, position) is
 * static and reused, so the arrays these methods return or fill are overwritten by the next call.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
	
	/**
	 * Any exception, including a null entry from the registry, is printed and null is returned.
	 */
	public static Image loadImage(String name) {
                Image im=null;
		try {
                        im = ResourceRegistry.getImageLoaded(name).image;
		} catch (Exception e) {
                System.out.println("Image create:"+e);
			e.printStackTrace();
                }
                return im;
	}

    /**
     * Only chars above 256 are 12 pixels wide; digits and everything else are 8. For example, 'A'
     * is 8 and a CJK ideograph is 12.
     */
    public static final int charWidth(char c) {
        if (c<'0' || c>'9') {
            if(c>256){
                return 12;
            }
            else{
                return 8;
            }
        }
        else {
            return 8;
        }
    }

	/**
	 * drawBorderedRect reads row 0 as the outer line, row 2 as the inner line and row 1 as the
	 * fill; row 3 is not read there.
	 */
	public static final int[][] rectColors = {
            { 0x00, 0x00, 0x00 },
            { 0x29, 0x66, 0x9d },
            { 0xff, 0xff, 0xff },
            { 0x29, 0x66, 0x9d },
	};
	
	public static String layoutSpec = "4*2*4";
	
	/**
	 * The outer rect covers x..x+w, the inner line x+1..x+w-1 and the fill x+2..x+w-2. With w=176
	 * the fill is 173 wide and stays inside the inner line.
	 */
	public static final void drawBorderedRect(Graphics g, int x, int y, int w, int h, int[][] c) {
            try
            {
		g.setColor(c[0][0], c[0][1], c[0][2]);
		g.drawRect(x, y, w, h);
		g.setColor(c[2][0], c[2][1], c[2][2]);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(c[1][0], c[1][1], c[1][2]);
		g.fillRect(x + 2, y + 2, w - 3, h - 3);
            }
            catch(Exception e){
            System.out.println("drawrect:"+e);}
	}

    private static final void drawImageTransformed(Graphics g, Image image, int x, int y, int transform)
    {
        if (transform == 0)
        {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
                DirectGraphics dgLocal = DirectUtils.getDirectGraphics(g);
                dgLocal.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, transform);
        }
    }

	/**
	 * Sets the clip to the target rectangle and draws the whole image shifted, so the source point
	 * (offsetX, offsetY) lands on the target. For example, offset 16,0 with rx 16 shows the second
	 * 16-pixel column. The clip is replaced rather than intersected, then restored.
	 */
	private static final void drawImageClippedOffset(Graphics g, Image src, int targetX, int targetY, int offsetX, int offsetY, int rx, int ry, int transform) {
		if (src == null) return;
		int x = g.getClipX(); //X.
		int y = g.getClipY(); //y
		int w = g.getClipWidth();  //宽度
		int h = g.getClipHeight(); // 高度
		g.setClip(targetX, targetY, rx, ry);
		drawImageTransformed(g, src, targetX - offsetX, targetY - offsetY, transform);
		g.setClip(x, y, w, h); // 重置剪切区域
	}
        public static final void drawImageClipped(Graphics g, Image src, int targetX, int targetY, int offsetX, int offsetY, int rx, int ry)
        {
                drawImageClippedOffset(g, src, targetX, targetY, offsetX, offsetY, rx, ry, 0);
        }
    public static final void drawStatusBar(Graphics g,String text)
    {
        drawBorderedRect(g, 0, 178, 176, 26, rectColors);
        g.setColor(0xffffff);
        drawShadowText(g, text, 4, 182);
    }
    /**
     * The shadow pass uses false, so digit sprites are drawn only once, in the top pass. The
     * caller's colour is restored for that top pass.
     */
    public static final void drawShadowText(Graphics g, String s, int x, int y) {
        int oldColor = g.getColor();
        g.setColor(0);
        drawTextLine(g, s, x + 1, y + 1, false);
        g.setColor(oldColor);
        drawTextLine(g, s, x, y, true);
    }
    /**
     * When look is set, draws icon frame look[0] and reserves 12 pixels of width, then resets the
     * clip to the full screen. Returns the shared position array {x, y-1, width}, which the next
     * call overwrites.
     */
    public static final int[] layoutText(Graphics g, int x, int y, Item i) {
        int sw = 0;
        int x2 = x;
        y = y + 1;
        if (i.look != null) {
            SpriteSheet img = ResourceRegistry.getImage("other_10");
            if (img != null && i != null) {
                img.drawFrame(g,i.look[0],x2,y+1);
            }
            g.setClip(0, 0, 176, 208);
            sw = 12;
        }
        position[0] = x2;
        position[1] = y - 2;
        position[2] = sw;
        return position;
    }
    
    private static int [] position = {0, 0, 0};
    
    private static Random rand = new java.util.Random(System.currentTimeMillis());
	public final static int sign(int a) { return a > 0 ? 1 : a < 0 ? -1 : 0; }
	public final static int randomInt(int n) { return Math.abs(rand.nextInt()) % n; }
        
    /**
     * readUTF decodes into this buffer, so a string longer than 10240 bytes throws inside readUTF
     * and comes back as null.
     */
    public static byte[] buffer=new byte[10240];
    
    /**
     * Filled by openPackageFile.
     */
    public static DataInputStream in;
    public static int fileIndex;
    private static byte[] digitBuffer = new byte[9];

    // Width of a text; the escape sequence \d takes 14 pixels
    public static final int textWidth(String s) {
        if (s == null) {
            return 0;
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                i++;
                if (s.charAt(i) == 'd') {
                    w += 14;
                }
            } else {
                w += charWidth(s.charAt(i));
            }
        }
        return w;
    }

    /**
     * Returns null when the string is empty or could not be read.
     */
    public static Object[] readFields(DataInputStream in){
      String string=readUTF(in);
      if (string != null && string.length() > 0) {        
        return tokenize(string, ';', ' ');
      } else 
      { 
        return null;
      }
    }

    public static ObjectQueue readFieldTable(DataInputStream in){
      String string=readUTF(in);
      if (string != null && string.length() > 0) {
        Object[] fields = tokenize(string, ';', ' ');
        return new ObjectQueue(fields);
      }
      return null;
    }

    /**
     * Only the first ';' group is used, and each token is parsed as int then cast to short. For
     * example, "3 4 5;" gives {3,4,5}.
     */
    public static short[] readShortArray(DataInputStream in){
      Object[] fields = readFields(in);
      if (fields != null) {
        String[] values = (String[]) fields[0];
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++) {
          result[i] = (short) Integer.parseInt(values[i]);
        }
        return result;
      }
      return null;
    }

      /**
       * Reads a length byte, where 0 gives null. For 255, the next two bytes are read as an
       * unsigned short and byte-swapped: bytes 0x2C 0x01 read 0x2C01, swapped to 0x012C = 300. Any
       * failure returns null.
       */
      public static String readUTF(DataInputStream in) {
        String string = null;
        try {
          int len = in.readUnsignedByte();
          if (len > 0) {
            // a length of 255 is followed by a little-endian 16-bit length
            if(len==255) { len=in.readUnsignedShort(); len=(len&255)<<8 | len>>8; }
            in.readFully(buffer, 0, len);
            string = new String(buffer, 0, len, "UTF-8");
          } else {
            return string;
          }
        } catch(Exception e){
          }        
        return string;
      }

  /**
   * Scratch separator lists for tokenize: idxBuf holds the ';' positions and idxBuf2 the space
   * positions of the current group.
   */
  private static IntList idxBuf = new IntList( 200 );
  private static IntList idxBuf2 = new IntList( 200 );

/**
 * The Display keeps the form current after setCurrent, so clearing helpForm does not close it.
 */
public static void showHelpForm(GameScreen displayable, boolean battleHelp){
    displayable.helpForm=new HelpForm(displayable,battleHelp);
    Display.getDisplay(displayable.midlet).setCurrent(displayable.helpForm);
    displayable.helpForm=null;
}
    /**
     * Returns the advance width. Plain and ideographic spaces take 8 pixels and draw nothing.
     * Digits take 9 and are drawn only when b is set, at x+8 because drawNumber right-aligns its
     * frames to the given x.
     */
    public static final int drawChar(Graphics g, char c, int x, int y, boolean b) {
        int w;
        if (c!=' ' && c!='\u3000') {
            if (c>='0' && c<='9') {
                if (b) drawNumber(g, "other_11", x + 8, y + 1 + 0 , c - '0', false);
                w = 9;
            }
            else {
                g.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
                w = charWidth(c);
            }
        }
        else {
            w = 8;
        }
        return w;
    }

      /**
       * The final segment after the last ';' is dropped, so records end with ';'. For example, a
       * b;"c d"; gives {{"a","b"},{"c d"}}: the quoted space is not split and one surrounding
       * quote is stripped from each end of a token.
       */
      public static final Object[] tokenize(String s, char char1, char char2) {
        Object[] result = new Object[ tokenize(s, char1, 0, s.length(), idxBuf) - 1 ];
        for( int i = 0; i < result.length; i++ ) {
          String[] result2 = new String[ tokenize(s, char2, idxBuf.get( i ) + 1, idxBuf.get( i + 1 ), idxBuf2) ];
          for( int j = 0; j < result2.length; j++ ) {
            int startIdx = idxBuf2.get( j ) + 1;            
            if (s.charAt( startIdx)=='"' ) {
              startIdx++;
            }
            int endIdx = idxBuf2.get( j + 1 );
            if (s.charAt( endIdx - 1 )=='"') {
              endIdx--;
            }
            result2[ j ] = s.substring( startIdx, endIdx );
          }
          result[ i ] = result2;
        }
        return result;
      }  
// Collects separator positions in indices; when splitting on spaces, separators inside quotes are skipped
private static final int tokenize(String s, char char1, int start, int len, IntList indices) {
    boolean inQuote = true;
    indices.clear();
    indices.add(start - 1);
    for (int i = start; i < len; i++) {
      char c = s.charAt(i);
      if (char1 == ' ' &&  c=='"' && (i == 0 || s.charAt(i-1)!='\\')) { inQuote = !inQuote; }
      if (inQuote && c == char1) {
        indices.add(i);
      }
    }
    indices.add(len);
    return indices.size - 1;}
/**
 * Replaces everything from the first '.' with /idx and an extension, so "mapdata.dat" with 5 gives
 * "mapdata/5.map", "scene.bin" with 3 gives "scene/3.sce", and any other name gives ".png".
 */
private static final String buildImagePath(String baseName, int idx) {
        StringBuffer buf = new StringBuffer(79);
        buf.append(baseName.substring(0, baseName.indexOf("."))).append('/').append(idx);
        if (baseName.indexOf("mapdata") > -1) {
            buf.append(".map");
        } else {
            if (baseName.indexOf("scene") > -1) {
                buf.append(".sce");
            } else {
                buf.append(".png");
            }
        }
        return buf.toString();
    }
/**
 * Digits are stored least significant first and drawn in reverse. With b, a sign frame is appended
 * and the number is centred on cx; without b it ends at cx. For example, -42 with 8-pixel frames
 * and b set stores {2,4,11}, starts at cx-12 and draws 11, 4, 2. Zero counts as not positive.
 */
public static final void drawNumber(Graphics g, String ressouce, int cx, int cy, int digit, boolean b) {
    int w2 = 0;
    boolean pos = digit > 0;
    digit = Math.abs(digit);
    cy = cy + 1;
    if (digit != 0) {
        while (digit > 0) {
            digitBuffer[w2++] = (byte) (digit % 10);
            digit = digit / 10;
        }
    } else {
        digitBuffer[w2++] = 0;
    }
    SpriteSheet img = ResourceRegistry.getImage(ressouce); // 图片也是利用资源管理器去申请
    int srcX = img.getFrameWidth();
    int x;
    if (b) {
        // frames 10 and 11 are the sign marks
        digitBuffer[w2++] = (byte) (pos ? 10 : 11);
        x = cx - (img.getFrameWidth() * w2) / 2;
    } else {
        x = cx - img.getFrameWidth() * w2;
    }
    for (int i = w2 - 1; i >= 0; i--) {
        img.drawFrame(g, digitBuffer[i], x, cy); // 绘制出字位
        x = x + srcX;
    }
    g.setClip(0, 0, 176, 208);
}
/**
 * values and flags may be null, giving "" and 0; otherwise they are indexed like titles.
 */
public static final void addMenuItems(Vector menuVec, String[] titles, String[] values, int[] flags) {

    for (int idx = 0; idx < titles.length; idx++) {
        Item item = new Item(0, (byte) 0, titles[idx], values == null ? "" : values[idx], (short) 0, null, null);
        item.subMenu = (byte) (flags == null ? 0 : flags[idx]);
        menuVec.addElement(item);
    }
}
/**
 * Row i spans cx-(2i-1) to cx+(2i-1). With dir false the widest row is at the bottom: depth 3
 * draws widths 3, 7 and 11 at y+1..y+3. With dir true the widest row is at y and the rows narrow
 * downward.
 */
public static final void drawWedge(Graphics g, int cx, int y, int depth, boolean dir) {
        if (!dir) {
            for (int i = depth; i > 0; i--) {
                int dx = i * 2 - 1;
                g.drawLine(cx - dx, y + i, cx + dx, y + i);
            }
        } else {
            for (int i = depth; i > 0; i--) {
                int dx = i * 2 - 1;
                g.drawLine(cx - dx, y + (depth - i), cx + dx, y + (depth - i));
            }
        }
    }
 public static String pendingImagePath = null;
/**
 * A .png name with idx -1 is only recorded in pendingImagePath and leaves in null. idx of 0 or
 * more opens the path from buildImagePath; any other case opens baseName itself.
 */
public static final void openPackageFile(String baseName, int idx) {
    if (baseName.indexOf(".png")>=0 && idx==-1) {
        pendingImagePath=baseName;
        fileIndex=-1;
        in=null;
        return;
    }
    try {
        if (idx > -1) {
            fileIndex=-1;
            in = new DataInputStream(GraphicsUtil.class.getResourceAsStream(buildImagePath(baseName, idx)));
        }
        else {
            in = new DataInputStream(GraphicsUtil.class.getResourceAsStream(baseName));
        }
    } catch(Exception e) { fileIndex=-1; System.out.println("getPackgeFile:"+e);e.printStackTrace();}
}
    
/**
 * Reads digits right to left from the exclusive end len down to idx, after an optional '-', with
 * no validation. For example, ("x-42", 1, 4) gives -42.
 */
public static final int parseInt(String s, int idx, int len) {
    int sign = 1;
    char ch = s.charAt(idx);

    if (ch == '-') {
        sign = -1;
        idx++;
    }

    int result = 0;
    int f = 1;

    while (len-- > idx) {
        result += ((s.charAt(len) - '0') * f);
        f *= 10;
    }

    return result * sign;
}  
  
  private static final void drawTextLine(Graphics g, String s, int x, int y, boolean b)
  {
      for (int i = 0, len = s.length(); i < len; i++) {
          x += drawChar(g, s.charAt(i), x, y, b);
      }
  }
/**
 * Integer division truncates. Example: getStat(0,0) = 10 and getStat(1,0) = 5 give 1000/7 = 142, plus
 * 10, minus 5 = 147.
 */
public final static int computeStat(Fighter a)
    {
              return ((a.getStat(0,0)*a.getStat(0,0)*a.getStat(0,0))/ 7) + 10 - a.getStat(1,0);
    }
}
