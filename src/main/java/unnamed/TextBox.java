/*
 * Shows a message box. It is either a centred one-line notice that closes itself, or a bottom
 * panel that types text out page by page and can end with a row of choices separated by '|'. show
 * opens the box and raises game.blockingCount and game.busyLevel, and closing in update lowers
 * both again and, when there are choices, leaves the chosen index in game.spareCounter. draw also
 * reveals one more character per call and records whether the page ran out of lines, and update
 * reads that state to choose between turning the page and closing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextBox {
    public GameManager game;
    public int boxX;
    public int boxY;
    private boolean active;
    private boolean typing;
    private boolean instant;
    private String speaker;
    private String text;
    private String options;
    /**
     * Index where the current page starts. Earlier characters are still walked, so colour escapes
     * before it take effect, but they are not drawn.
     */
    private int skipIndex;
    private int visibleChars;
    private int boxWidth;
    private int boxHeight;
    private int timer;
    private int cursorTicks;
    private SpriteSheet cursor;
    private int selected;
    private int optionCount;
    /**
     * Set by draw when the page used all three lines, so that a key press turns the page instead
     * of closing the box.
     */
    private boolean pageFull;

    public TextBox(GameManager game) {
        this.game = game;
    }

    public final boolean isIdle() {
        if (!this.active) {
            return true;
        } else {
            return false;
        }
    }

    public final void draw(Graphics graphics) {
        if (!this.active) {
            return;
        }

        graphics.setClip(0, 0, 176, 208);
        GraphicsUtil.drawBorderedRect(graphics, this.boxX, this.boxY, this.boxWidth, this.boxHeight, GraphicsUtil.rectColors);
        graphics.setColor(15132390);
        int lines = 0;
        int x = this.boxX + 3;
        int y = this.boxY + 2;
        // The speaker name and a full-width colon appear only on the first page.
        if (this.skipIndex == 0 && this.speaker != null) {
            graphics.setColor(16776960);
            GraphicsUtil.drawShadowText(graphics, this.speaker, x, y + 1);
            x += GraphicsUtil.textWidth(this.speaker);
            GraphicsUtil.drawChar(graphics, '\uff1a', x, y + 1, true);
            x += GraphicsUtil.charWidth('\uff1a');
            graphics.setColor(15132390);
        }

        // Backslash escapes: \b highlight colour, \c normal colour, \d icon, \" a quote
        for (int index = 0; index < this.visibleChars; ++index) {
            char character = this.text.charAt(index);
            if (character == 92) {
                char code = this.text.charAt(index + 1);
                if (code == 'b') {
                    graphics.setColor(16776960);
                }

                if (code == 'c') {
                    graphics.setColor(15132390);
                }

                // An icon is drawn only on the current page and takes 14 pixels, and its code
                // letter is skipped.
                if (code == 'd' && index >= this.skipIndex) {
                    SpriteSheet icon = ResourceRegistry.getImage("other_12");
                    icon.drawImage(graphics, x + 2, y + 2 + Math.abs(0));
                    x += 14;
                    ++index;
                    continue;
                }

                // An escape pair counts as one revealed step. With visibleChars 5 and a backslash
                // at index 4, visibleChars becomes 6 so the code letter is read too.
                if (index >= this.visibleChars - 1) {
                    ++this.visibleChars;
                }

                ++index;
                character = code;

                // Only the quote escape goes on to be drawn, and the colour codes draw nothing.
                if (code != 34) {
                    continue;
                }
            }

            if (index >= this.skipIndex) {
                int glyphWidth = 6;
                // Wrapping assumes 6-pixel glyphs. A notice wraps only past its right edge, while
                // the 176-wide panel wraps once x + 6 reaches 166.
                int limit = this.instant ? this.boxWidth + this.boxX : this.boxWidth - glyphWidth - 4;
                if (x + glyphWidth >= limit) {
                    ++lines;
                    // A third wrap ends the page, so a panel page holds at most three lines and
                    // typing stops there.
                    if (lines >= 3) {
                        this.typing = false;
                        break;
                    }

                    x = this.boxX + 3;
                    y += 13;
                }

                x += GraphicsUtil.drawChar(graphics, character, x, y + 1, true);
            }
        }
        // A page that ran out of lines holds back a character, even when all are counted visible.
        this.pageFull = lines >= 3;

        if (this.typing) {
            if (this.visibleChars < this.text.length()) {
                ++this.visibleChars;
            } else {
                this.typing = false;
            }
        }

        if (!this.typing && this.options != null) {
            // Characters are placed 12 pixels apart. With two choices, the extra term adds 2 * 12
            // - 1 * 8 = 16.
            int width = GraphicsUtil.textWidth(this.options) + this.optionCount * 12 - (this.optionCount - 1) * 8;
            int optionX = (176 - width) / 2;
            GraphicsUtil.drawBorderedRect(graphics, optionX - 4, 99, width + 5, 18, GraphicsUtil.rectColors);
            optionX += 12;
            int option = 0;

            char optionChar;
            for (int off = 0; off < this.options.length(); ++off) {
                optionChar = this.options.charAt(off);
                if (optionChar != 124) {
                    graphics.setColor(15132390);
                    GraphicsUtil.drawChar(graphics, optionChar, optionX, 101, true);
                }

                // 124 is '|', which moves on to the next choice. The cursor is drawn once, beside
                // the first character of the selected choice, and setting option to 255 stops it
                // from being drawn again.
                if (optionChar == 124) {
                    ++option;
                } else if (option == this.selected) {
                    this.cursor.drawImage(graphics, optionX - 12 + this.cursorTicks % 4 - 4, 102);
                    option = 255;
                }

                optionX += 12;
            }

        }
    }

    public final void show(String speaker, String text, String options, boolean instant) {
        // While a box is open, show does nothing, so a second message is dropped.
        if (!this.active) {
            ++this.game.blockingCount;
            ++this.game.busyLevel;
            this.speaker = speaker;
            this.text = text;
            this.options = options;
            this.instant = instant;
            this.active = this.typing = true;
            this.timer = 0;
            this.visibleChars = 0;
            this.skipIndex = 0;
            if (options != null) {
                this.cursor = ResourceRegistry.getImage("effect_9");
            }

            // Notice example: text 100 wide gives a box 106 wide at x 35 and y 94, with all of the
            // text revealed at once.
            if (instant) {
                this.boxWidth = GraphicsUtil.textWidth(text) + 6;
                this.boxHeight = 19;
                this.boxX = (176 - this.boxWidth) / 2;
                this.boxY = (208 - this.boxHeight) / 2;
                this.visibleChars = text.length();
            } else {
                // The panel spans the full width with its top at 155, 6 pixels above the bottom.
                this.boxWidth = 176;
                this.boxHeight = 47;
                this.boxX = 0;
                this.boxY = 208 - this.boxHeight - 6;
            }

            // optionCount is the number of '|' characters plus one, so "Yes|No" gives 2.
            if (options != null) {
                this.optionCount = 1;
                this.selected = 0;

                for (int i = 0; i < options.length(); ++i) {
                    if (options.charAt(i) == '|') {
                        ++this.optionCount;
                    }
                }

            }
        }
    }

    public final void update() {
        if (!this.active) {
            return;
        }
        // Keys and timers are handled only once typing has stopped. While typing, the notice timer
        // stays at 0.
        if (!this.typing) {
            boolean closing = false;
            if(this.instant){
                ++this.timer;
                // A notice closes on the 31st update after its text has stopped typing.
                if(this.timer>30){
                    closing = true;
                }
            }else{
                if(Input.isPressed(4, false) || Input.isPressed(5, false)){
                    this.typing = true;
                    // The next page starts from the last revealed character. The box closes only
                    // if all of the text was revealed and the page was not full.
                    this.skipIndex = this.visibleChars - 1;
                    if(this.visibleChars == this.text.length() && !this.pageFull){
                        closing = true;
                    }
                }

                if(this.options != null) {
                    // Key 3 moves the choice back and key 1 moves it forward, clamped to 0 through
                    // optionCount - 1.
                    if (Input.isPressed(3, true)) {
                        --this.selected;
                        if(this.selected < 0) {
                            this.selected = 0;
                        }
                    }

                    if (Input.isPressed(1, true)) {
                        ++this.selected;
                        if(this.selected >= this.optionCount) {
                            this.selected = this.optionCount - 1;
                        }
                    }
                }
                Input.clear();
            }
            if(closing){
                if (this.options != null) {
                    this.game.spareCounter = this.selected;
                    this.cursor = null;
                }

                this.active = false;
                --this.game.blockingCount;
                --this.game.busyLevel;
            }
        }else{
            this.timer = 0;
        }
        // cursorTicks advances on every update of an open box, and draw uses it through
        // cursorTicks % 4 to shift the cursor by up to 3 pixels.
        ++this.cursorTicks;

    }
}
