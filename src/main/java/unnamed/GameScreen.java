/*
 * Runs the game loop on a full-screen canvas using a java.util.Timer. startTimer schedules
 * frameTask every 66 ms. Each tick either rebuilds the GameManager, when none exists or
 * requestReload was called, or updates the scene under its monitor and repaints synchronously.
 * paint draws the scene while holding the same lock. When showProgress has made progress visible
 * or no scene exists, paint instead draws a loading screen with the MIDlet's adImage and a
 * progress bar. The flags hidden, updating and painting are shared between the timer thread and
 * the UI thread, and a tick skips its work while any of them is set. Key events are mapped to game
 * actions, fed to Input and forwarded to the current sub-scene.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import engine.GameMIDlet;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas {

	public GameScreen(GameMIDlet m) {
		midlet = m;
		scene = null;
		reloadPending = false;
	}
        public Cursor gameState = new Cursor();
        public HelpForm helpForm;
        /**
         * Set by paint and cleared when it finishes, so a tick that arrives during a slow paint is
         * dropped rather than queued.
         */
        public boolean painting = false;
	public TimerTask frameTask = new TimerTask() {
		public final void run() {
			try {
				if (hidden) { return; }
				if (updating) { return; }
				// Cleared in the finally block, so it is cleared even when the tick throws or
				// returns early.
				updating = true;
				if (scene == null || reloadPending) {
					reloadPending = false;
					scene = null;
					midlet.adImage = null;
					// The ad for this loading screen arrives on its own thread.
					new Thread(midlet).start();
					
					// The old scene and ad image are dropped first, then the registry is cleared
					// and a collection is requested, so the old scene's memory can be reclaimed
					// before the new GameManager allocates.
					ResourceRegistry.clearAll();
					System.gc();
                                        Thread.sleep(10);
                                        System.out.println("run1="+Runtime.getRuntime().freeMemory());
					scene = new GameManager(canvas);
					// A rebuild tick neither updates nor repaints; the next tick does the first
					// update of the new scene.
					updating = false;
                                        painting = false;
					return;
				}
				if (painting) { return; } // 如果前一次绘制未完成，则不进行绘制
				// paint renders while holding this same monitor, so update and render never
				// interleave.
				synchronized (scene) {
					scene.update();
				}
                                repaint();
                                // serviceRepaints blocks until paint has run, so the tick ends
                                // only after the frame is drawn.
                                serviceRepaints();
			}catch (Exception e) {}
			finally {
				updating = false;
			}
		}};
		/**
		 * Resets gameState only when a scene exists. Input is cleared so keys held while the
		 * canvas is hidden do not stay pressed.
		 */
		public final void hideNotify() {
			hidden = true; 
			savedX = gameState.dirX;
			savedY = gameState.dirY;
			if (scene != null && gameState != null) {
				gameState.reset(false);
			}
		Input.clear();}
		/**
		 * Returns early unless hideNotify ran first. Setting redrawAll makes the world scene
		 * redraw everything after being covered.
		 */
		public final void showNotify() {
			if (!hidden) return;
			hidden = false;
			if (scene != null && scene.worldScene != null) {
				scene.worldScene.redrawAll = true;
			}
			Input.clear();
		}
		public final void keyPressed(int i) {int k = 0;
			// Codes -6 and -7 bypass getGameAction. For other keys, a mapping of 0 or above 8
			// falls back to the raw code, so a key with no game action keeps its own code.
			k = (i != -6 && i != -7) ? getGameAction(i) : i;
			if (k == 0 || k > 8) k = i;
			Input.setKey(true, k);
			// While the progress screen is shown, keys reach Input but not the scene. onLayout
			// gets both the mapped and the raw code.
			if (!progressVisible && scene!=null && scene.scenes!=null && scene.currentSceneIndex != -1 && scene.scenes[scene.currentSceneIndex] != null) {
				scene.scenes[scene.currentSceneIndex].onLayout(k, i);
			}
		}
		public final void keyReleased(int i) {
			int k = 0;
			k = (i != -6 && i != -7) ? getGameAction(i) : i;
			if (k == 0 || k > 8) k = i;
			Input.setKey(false, k);
		}
		public final void paint(Graphics g) {
			painting = true;
            try {
			g.setFont(Tables.font);
			// Read once: the timer thread may drop the scene while this paints.
			GameManager shown = scene;
			if (!progressVisible && shown != null) { 
                            synchronized (shown) { shown.render(g); }
			}
			else {
				g.setColor(0,0,0);
				g.fillRect(0, 0, 176, 208);
				// Without an ad image the text sits at y 103. With a 100x50 image: a=38, b=79,
				// h=50, text at y 134 and bar outline at y 147.
				int a = 0, b = 98, h = 0;
				if (midlet.adImage != null) {
					a = (176 - midlet.adImage.getWidth()) / 2;
					b = (208 - midlet.adImage.getHeight()) / 2;
					h = midlet.adImage.getHeight();
					g.drawImage(midlet.adImage, a, b, Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(255,255,255);
				if (progress > 0) {
					g.setColor(255,255,255);
					g.drawRect(63, b + h + 5 + 13, 50, 10);
					g.setColor(255,0,0);
					// The fill is progress/2 pixels inside a 50-pixel outline; for example,
					// progress 60 fills 30 pixels.
					g.fillRect(64, b + h + 5 + 1 + 13, progress / 2, 9);
				}
				g.setColor(255,255,255);
				g.drawString("读取中...",88,b + h + 5,Graphics.TOP | Graphics.HCENTER);
			}
            }
            catch (Exception e) {
                System.out.println("main paint:"+e);e.printStackTrace();}
            painting = false;
		}
		/**
		 * Only a true argument stores the count and forces an immediate repaint. False just hides
		 * the progress screen until the next tick repaints.
		 */
		public final void showProgress(boolean gauge, int segmentCount) {
                    try {
			progressVisible = gauge;
			if (gauge) {
				progress = segmentCount;
				repaint();
				serviceRepaints();
			}
                    } catch(Exception e) {}
		}
		public final void startTimer() {
			frameTimer = new java.util.Timer();
			// frameTask is one TimerTask, which can be scheduled only once, and stopTimer nulls
			// it, so the timer cannot be restarted after exit.
			frameTimer.schedule(frameTask, 1, 66);
		}
		private void stopTimer() {
			frameTimer.cancel();
			frameTimer = null;
			frameTask.cancel();
			frameTask = null;
		}
		public final void exit() {
			stopTimer();
                        // Adds whole elapsed seconds; for example, 125,400 ms adds 125.
                        midlet.runTime += (int) ((System.currentTimeMillis() - midlet.startTime) / 1000);
			midlet.syncRecords(true);
			midlet.notifyDestroyed();
		}
		public final void requestReload() {
			reloadPending = true;
		}
		public GameMIDlet midlet;
		private java.util.Timer frameTimer;
                public boolean active;
                public boolean updating = false;
		private GameManager scene;
		private boolean reloadPending, progressVisible, hidden;
		private int progress;
		private int savedX = -1, savedY = -1;
		/**
		 * Lets the anonymous TimerTask pass this canvas to GameManager, since this inside the task
		 * means the task.
		 */
		public final GameScreen canvas = this;
}
