/*
 * Shows a short series of logo images, each centred on a white 176 by 208 screen, then hands over
 * to another scene. onEnabledChanged(true) loads the images and restarts the sequence, and
 * onEnabledChanged(false) drops them. update moves from one logo to the next.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScene extends Widget {
    private String[] logoPaths = new String[]{"/logo1.png", "/logo3.png"};
    private Image[] images;
    private int index2;
    private int frameTicks;

    public LogoScene(GameManager game) {
        super(game);
        this.images = new Image[this.logoPaths.length];
    }

    public final void draw(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        // An image that failed to load leaves only the white background.
        if (this.images[this.index2] == null) {
            return;
        }

        // Centring example: an image 120 wide gives x = 28.
        int x = (176 - this.images[this.index2].getWidth()) / 2;
        int y = (208 - this.images[this.index2].getHeight()) / 2;
        graphics.drawImage(this.images[this.index2], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void onEnabledChanged(boolean enabled) {
        try {
            if(!enabled) {
                this.images = null;
                System.gc();
                Thread.yield();
                System.out.println("logo out=" + Runtime.getRuntime().freeMemory());
                return;
            }
            System.out.println("logo=" + Runtime.getRuntime().freeMemory());

            // A failed load is swallowed by the catch, which leaves the later images null and
            // index2 and frameTicks unreset.
            for(int i = 0; i < this.logoPaths.length; ++i) {
                this.images[i] = Image.createImage(this.logoPaths[i]);
            }

            this.index2 = 0;
            this.frameTicks = 0;
        }catch(Exception e){
            return ;
        }
    }

    public final void update() {
        // Each logo stays for 16 update calls, since frameTicks has to pass 15. After the last
        // logo, switchScene(0, 1) runs.
        if(++this.frameTicks > 15) {
            if(this.index2 < this.logoPaths.length - 1) {
                ++this.index2;
                this.frameTicks = 0;
                return;
            }

            this.game.switchScene(0, 1);
        }
    }
}
