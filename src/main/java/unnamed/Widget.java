/*
 * Base class for screen parts that a GameManager switches between. Subclasses supply update and
 * draw and may override the input, overlay, layout and enable hooks, whose defaults do nothing or
 * return false. setEnabled ties the enabled flag to onEnabledChanged and records a state value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
    public int index;
    public int target;
    public int state;
    public GameManager game;
    public boolean enabled;
    /**
     * Whether switchScene shows the loading screen while it enables this scene.
     */
    public boolean visible;
    
    public Widget(final GameManager game) {
        this.visible = true;
        this.index = -1;
        this.target = -1;
        this.game = game;
    }
    
    public static boolean isActive() {
        return false;
    }
    
    public boolean drawOverlay(final Graphics graphics) {
        return false;
    }
    
    public boolean handleInput(final Graphics graphics, final int n, final Object o, final int n2, final int n3) {
        return false;
    }
    
    public final void setEnabled(final boolean enabled, final int state) {
        try {
            System.gc();
            // The hook runs only on a real change and before enabled is updated, so it still sees
            // the old value. If it throws, the error is printed and neither enabled nor state is
            // set.
            if (this.enabled != enabled) {
                this.onEnabledChanged(enabled);
                this.enabled = enabled;
            }
            this.state = state;
            System.gc();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("enable:").append(ex).toString());
            ex.printStackTrace();
        }
    }
    
    public void onEnabledChanged(final boolean b) {
    }
    
    public abstract void update();
    
    public abstract void draw(final Graphics p0);
    
    public void onLayout(final int n, final int n2) {
    }
}
