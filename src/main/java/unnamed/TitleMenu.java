/*
 * Title screen with two stages: a wait picture with a blinking small image, then a scrolling
 * backdrop with falling snow under a menu. onEnabledChanged(true) loads the pictures and clears
 * loading; after that, onLayout moves stage 0 to stage 1, and onEnabledChanged(false) drops the
 * pictures and enables the world scene. In stage 1, update feeds menu input through
 * handleMenuChoice, and item 0 of list 1 leads to a queued "trigger" command with argument 0. draw
 * paints the current stage, and drawOverlay places the cursor image for list 1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleMenu extends Widget {
    /**
     * Lists are indexed as passed: 1 is newGameItems, 2 archiveItems, 3 settingsItems, and slots 0
     * and 4 are null.
     */
    private Menu menuController;
    private Vector newGameItems = new Vector();
    private Vector archiveItems = new Vector();
    private Vector settingsItems = new Vector();
    /**
     * Backdrop offset, lowered by 2 on each stage-1 frame and reset to 0 after one backdrop width.
     */
    public int scrollOffset;
    /**
     * Counts draw calls; drawOverlay uses it to shift the cursor image on every fourth frame.
     */
    public int frameCounter;
    /**
     * True while onEnabledChanged(true) loads pictures; onLayout does nothing until it is false,
     * so the stage cannot advance before the images exist.
     */
    public boolean loading;

    /**
     * 20-frame blink cycle for the small wait picture: it is shown while the timer is 0 to 10 and
     * hidden for 11 to 19.
     */
    public int pulseTimer;
    /**
     * Setting this, or setting selectedAction to 1, makes the next update queue the "trigger"
     * command with argument 0.
     */
    public boolean actionPending;
    public int selectedAction;
    /**
     * 0 shows the wait screen and 1 the animated menu; onLayout moves it from 0 to 1.
     */
    public int stage;
    public Image backdrop;
    public Image waitImage;
    public Image waitImageSmall;
    public Image menuImage;
    public Image effectImage;
    public Image tileImage;
    public SpriteSheet snowLayer;
    /**
     * Fifteen flakes, stepped and drawn on each stage-1 frame with frames from snowLayer; null
     * while the widget is disabled.
     */
    public Drop[] snowflakes;

    public TitleMenu(final GameManager gm) {
        super(gm);

        this.loading = true;
        this.stage = 0;
        this.frameCounter = 0;
        this.pulseTimer = 0;

        this.selectedAction = 0;
        this.actionPending = false;
        this.menuController = new Menu(new Vector[] {
            null, this.newGameItems, this.archiveItems, this.settingsItems, null});
        // Four labels for list 1, whose cursor positions 0 to 3 handleMenuChoice maps to actions.
        GraphicsUtil.addMenuItems(this.newGameItems,
            new String[] { "\u65b0\u7684\u6545\u4e8b",
                           "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9",
                           "\u9000\u51fa\u6e38\u620f" },
            null, new int[] { 0, 0, 0, 0, 0 });
        GraphicsUtil.addMenuItems(this.archiveItems,
            new String[] { "\u8bb0\u5f55\u4e00",
                           "\u8bb0\u5f55\u4e8c", "\u8bb0\u5f55\u4e09",
                           "\u8fd4\u56de" },
            null, null);
        GraphicsUtil.addMenuItems(this.settingsItems,
            new String[] { "\u6253\u5f00", "\u5173\u95ed", "\u53d6\u6d88" },
            null, null);

    }

    /**
     * When list 1 is active, draws the effect image beside the cursor row at y = 84 + cursor * 17
     * (cursor 2 gives y 118), nudged 2 px right on every fourth frame. It returns true in every
     * case.
     */
    public final boolean drawOverlay(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        final int cursor = this.menuController.cursor;
        switch (this.menuController.listId) {
            case 1: {
                int tempVar = 0;
                if (this.frameCounter % 4 == 0) {
                    tempVar = 2;
                }
                int n = tempVar;
                graphics.drawImage(this.effectImage, 50 + n, 84 + cursor * 17, Graphics.TOP | Graphics.LEFT);
            }
        }

        return true;
    }

    /**
     * Width and height are ignored. Once loading has finished, the first call in stage 0 clears
     * input, drops both wait pictures and switches to stage 1; later calls do nothing.
     */
    public final void onLayout(final int width, final int height) {
        if (this.loading) {
            return;
        }
        if (this.stage == 0) {
            Input.clear();
            this.waitImage = null;
            this.waitImageSmall = null;

            this.stage = 1;
        }

    }

    /**
     * Does nothing while a dialog is open. A menu result of 2 acts on list 1: item 0 sets
     * selectedAction for update, item 1 loads slot 1 and shows a dialog if that fails, item 2
     * opens help, item 3 exits.
     */
    private void handleMenuChoice() {
        final TextBox showQuestion = this.game.dialogBox;
        if (!showQuestion.isIdle()) {
            return;
        }
        int update;
        if ((update = this.menuController.update()) == 2) {
            switch (this.menuController.listId) {
                case 1:
                    switch (this.menuController.cursor) {
                            // Item 0 only sets a flag; update calls this method first, so it turns
                            // the flag into the queued command in the same tick.
                            case 0: {
                                this.selectedAction = 1;
                                return;
                            }
                        case 1:
                            if (!this.game.loadGame(1)) {
                                this.game.showDialog(
                                    -1, "\u65e0\u6548\u5b58\u6863", null, true);
                                return;
                            }
                            break;
                        case 2: {
                            GraphicsUtil.showHelpForm(game.host, true);
                            return;
                        }
                        case 3: {
                            this.game.restartGame();
                            return;
                        }
                    }
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Counts every frame in frameCounter, then paints the current stage: stage 0 needs the wait
     * pictures, and stage 1 needs the backdrop, tile, snow and menu pictures loaded by
     * onEnabledChanged(true).
     */
    public final void draw(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        ++this.frameCounter;
        switch (this.stage) {
            case 0: {
                graphics.drawImage(this.waitImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Worked cycle: timer values 0 to 10 draw the small picture (11 frames), 11 to 19
                // skip it, and reaching 20 resets the timer to 0.
                if (this.pulseTimer <= 10) {
                    graphics.drawImage(this.waitImageSmall,
                            (176 - this.waitImageSmall.getWidth()) / 2,
                            208 - this.waitImageSmall.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
                    ++this.pulseTimer;
                } else if (this.pulseTimer > 10) {
                    ++this.pulseTimer;
                    if (this.pulseTimer >= 20) {
                        this.pulseTimer = 0;
                    }
                }
                return;
            }
            case 1: {
                // Two clipped draws of the backdrop, the second placed at its width plus the
                // negative offset, fill the 176 px view while it slides left. Once the offset
                // reaches the image width, it returns to 0.
                this.scrollOffset -= 2;
                GraphicsUtil.drawImageClipped(graphics, this.backdrop, 0,
                    0, -this.scrollOffset, 0, 176, 208);
                GraphicsUtil.drawImageClipped(graphics, this.backdrop,
                    this.backdrop.getWidth() + this.scrollOffset, 0, 0, 0, 176, 208);
                if (Math.abs(this.scrollOffset) >= this.backdrop.getWidth()) {
                    this.scrollOffset = 0;
                }

                graphics.drawImage(this.tileImage, (176 - this.tileImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);


                for (int i = 0; i < 15; ++i) {
                    this.snowflakes[i].step();
                    this.snowflakes[i].draw(graphics, this.snowLayer);
                }

                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(this.menuImage, 48, 77, Graphics.TOP | Graphics.LEFT);
                this.menuController.drawMenu(this, graphics, 0, 0);
            }
        }
    }

    public final void onEnabledChanged(final boolean b) {
        try {
            if (b) {
                System.out.println(new StringBuffer()
                                       .append("memory6=")
                                       .append(Runtime.getRuntime().freeMemory())
                                       .toString());
                // loading stays true until the last picture is loaded, so an exception here, which
                // is printed, leaves loading true and onLayout never advances the stage.
                this.loading = true;
                this.selectedAction = 0;
                if (this.stage == 0) {
                    // The wait pictures are loaded only in stage 0, because onLayout drops them on
                    // leaving it.
                    this.waitImage = GraphicsUtil.loadImage("/wait.png");
                    this.waitImageSmall =
                        GraphicsUtil.loadImage("/wait_s.png");
                }
                this.backdrop = GraphicsUtil.loadImage("/logoback.png");
                System.out.println(new StringBuffer()
                                       .append("memory7=")
                                       .append(Runtime.getRuntime().freeMemory())
                                       .toString());
                this.menuImage = GraphicsUtil.loadImage("/menu.png");
                this.tileImage = GraphicsUtil.loadImage("/tile.png");
                System.out.println(new StringBuffer()
                                       .append("memory8=")
                                       .append(Runtime.getRuntime().freeMemory())
                                       .toString());
                this.snowLayer = new SpriteSheet(GraphicsUtil.loadImage("/snow.png"), 2);

                this.scrollOffset = 0;
                this.snowflakes = new Drop[15];
                for (int i = 0; i < 15; ++i) {
                    this.snowflakes[i] = new Drop();
                    this.snowflakes[i].reset();
                }
                System.out.println(new StringBuffer()
                                       .append("memory9=")
                                       .append(Runtime.getRuntime().freeMemory())
                                       .toString());
                this.effectImage = GraphicsUtil.loadImage("/effect/9.png");
                this.game.setLoadingState(true, 80);

                this.loading = false;
                System.out.println(new StringBuffer()
                                       .append("memory10=")
                                       .append(Runtime.getRuntime().freeMemory())
                                       .toString());
            } else {
                // Disabling drops every title picture and the flakes, then enables the game's
                // world scene.
                this.backdrop = null;
                this.waitImageSmall = null;
                this.waitImage = null;
                this.menuImage = null;
                this.tileImage = null;
                this.snowLayer = null;
                this.snowflakes = null;
                this.effectImage = null;
                this.game.worldScene.onEnabledChanged(true);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer()
                                   .append("setEnable:")
                                   .append(ex)
                                   .toString());
            ex.printStackTrace();
        }
    }

    /**
     * Handles menu input in stage 1 first, so a choice made this tick is acted on in the same
     * call.
     */
    public final void update() {

        switch (this.stage) {
            case 1: {
                this.handleMenuChoice();
            }
        }

        // A menu request clears the game's event queue before the command is queued.
        if (this.selectedAction == 1) {
            this.selectedAction = 0;
            this.game.eventQueue.clear();
            this.actionPending = true;
        }

        // The flag is cleared before queueing, so the command pair is queued once per request.
        if (this.actionPending) {
            this.actionPending = false;
            final String[] array;
            (array = new String[2])[0] = "trigger";
            array[1] = "0";

            this.game.queueCommands(array, false);
        }

    }
}
