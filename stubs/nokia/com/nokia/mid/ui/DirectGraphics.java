/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. Only the
 * drawImage that GraphicsUtil calls, done with the MIDP 2.0 drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only drawImage is here, in a final class; Nokia's DirectGraphics is an interface that also draws
 * pixels, polygons and triangles.
 */
public final class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int FLIP_VERTICAL = 0x4000;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /**
   * manipulation is a flip flag (horizontal, vertical) plus a counter-clockwise rotation in
   * degrees, as in the Nokia API.
   */
  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
    boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
    int degrees = (manipulation & 0x0fff) % 360;
    if (flipH && flipV) {
      flipH = flipV = false;
      degrees = (degrees + 180) % 360;
    }
    if (flipV) {
      flipH = true;
      degrees = (degrees + 180) % 360;
    }
    // Nokia rotates counter-clockwise, MIDP's transforms clockwise.
    int t;
    switch (degrees) {
      case 90: t = flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270; break;
      case 180: t = flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180; break;
      case 270: t = flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90; break;
      default: t = flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE; break;
    }
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
  }
}
