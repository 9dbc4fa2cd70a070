/*
 * A Widget that, when enabled, creates a fresh child chosen by the inherited state: 0 LogoScene, 1
 * TitleMenu, 2 EndScreen. It forwards update, draw and keys to that child and drops it when
 * disabled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PhaseContainer extends Widget { 

	private Widget current;

	public PhaseContainer(GameManager g) { super(g); }

	public final void update() { if (current != null) current.update(); }

	public final void draw(Graphics g) { if (current != null) current.draw(g); }

	public final void onEnabledChanged(boolean v) {
		if (v) {
			current = null;
			switch (state) {
			case 0: current = new LogoScene(game); break;
			case 1: current = new TitleMenu(game); break;
			case 2: current = new EndScreen(game); break;
			default: break;
			}
			current.onEnabledChanged(v);
		} else {
			current.onEnabledChanged(v);
			current = null;
		}
	}

	public final void onLayout(int k, int c) {
		if (current != null) current.onLayout(k, c);
	}

}
