/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves: a Canvas
 * that takes the whole screen. Only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * No softkey constants, unlike Nokia's.
 */
public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
