/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. Only the
 * call GraphicsUtil makes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's createImage methods are absent here.
 */
public final class DirectUtils {
  private DirectUtils() {
  }

  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
