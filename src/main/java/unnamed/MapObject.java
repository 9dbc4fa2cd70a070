/*
 * Holds one object on a tile map: its pixel position at 16 pixels per tile, facing, animation and
 * script state, and the map cell array it writes into. The constructor and setters keep key.id in
 * step with facing and variant for the renderer. update calls the attached Walker while
 * needsUpdate is set and then lets the FrameTable renderer advance the animation, and draw hands
 * the object to that renderer. A walker must be attached before setMapData or moveTo, since both
 * call walker.init.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapObject
{
    public String name;
    public int objectId;
    public short homeX;
    public short homeY;
    public short cellX;
    public short cellY;
    public int mapWidth;
    public int mapHeight;
    /**
     * Row-major map grid: cell (cellX, cellY) sits at index cellY * mapWidth + cellX.
     */
    public byte[] cells;
    public int pixelX;
    public int pixelY;
    public short offsetX;
    public short offsetY;
    public String sheetName;
    /**
     * Value that writeCell puts back into cells at (cellX, cellY).
     */
    public short coveredCell;
    public short stepFrames;
    /**
     * heading is stored as given; facing follows it only when the value lies in 0..3.
     */
    public byte heading;
    public byte prevHeading;
    private Walker walker;
    public ObjectQueue script;
    private FrameTable renderer;
    private byte variant;
    public byte facing;
    public byte speed;
    public byte animDelay;
    public byte animTick;
    public byte animStep;
    public byte step;
    public byte actionCode;
    public byte animFrame;
    public boolean actionPending;
    public boolean enabled;
    public boolean scriptOver;
    public boolean solid;
    public boolean needsUpdate;
    public Object[] actionCommands;
    public byte wanderRange;
    public boolean hidden;
    public boolean stepping;
    public boolean paused;
    public short markedX;
    public short markedY;
    public boolean dirty;
    public FrameKey key;
    
    /**
     * tileX and tileY are tile coordinates, at 16 pixels per tile. renderer is dereferenced here, so it
     * must not be null even though draw and update tolerate null. pixelX and pixelY are set before
     * setWalker, which derives homeX and homeY from them.
     */
    public MapObject(final int objectId, final String name, int tileX, int tileY, final byte heading, final byte variant, final byte speed, final byte animDelay, final FrameTable renderer, final String sheetName, final Walker walker, final ObjectQueue script, final byte wanderRange, final Object[] actionCommands) {
        this.enabled = true;
        this.solid = true;
        this.needsUpdate = true;
        this.animStep = 1;
        this.key = new FrameKey();
        this.objectId = objectId;
        this.name = name;
        this.pixelX = tileX * 16;
        this.pixelY = tileY * 16;
        this.heading = heading;
        this.setFacing(heading);
        this.setVariant(variant);
        this.setRenderer(renderer);
        this.sheetName = sheetName;
        this.setWalker(walker);
        this.setScript(script);
        this.wanderRange = wanderRange;
        // Objects whose layout is "1*1*1" take speed and animDelay as raw values; any other layout
        // uses them as indexes into Tables.speeds and Tables.animDelays.
        if (renderer.layout == "1*1*1") {
            this.speed = speed;
            this.animDelay = animDelay;
        }
        else {
            this.speed = Tables.speeds[speed];
            this.animDelay = Tables.animDelays[animDelay];
        }
        this.actionCommands = actionCommands;
        this.walker = walker;
    }
    
    public final void markDirty() {
        this.dirty = true;
    }
    
    public final void draw(final Graphics graphics, final int n, final int n2) {
        // n and n2 are offsets added to the pixel position before drawing; disabled objects and
        // objects without a renderer are skipped.
        if (this.enabled && this.renderer != null) {
            this.renderer.draw(graphics, n + this.pixelX, n2 + this.pixelY, this);
        }
    }
    
    /**
     * key.id combines facing and variant, so facing 2 with variant 1 gives 201. Any change restarts
     * the animation at animStep 1.
     */
    private void updateKey() {
        this.key.id = this.facing * 100 + this.variant;
        this.animFrame = 0;
        this.animStep = 1;
    }
    
    public final void writeCell() {
        // Example: with mapWidth 20, cell (3, 2) is index 43; cells must already have been
        // supplied by setMapData.
        this.cells[this.cellY * this.mapWidth + this.cellX] = (byte)this.coveredCell;
    }
    
    public final void setRenderer(final FrameTable renderer) {
        this.renderer = renderer;
        this.updateKey();
    }
    
    public final void setWalker(final Walker walker) {
        this.walker = walker;
        // Integer division maps pixels back to tiles, so pixelX 40 gives homeX 2.
        this.homeX = (short)(this.pixelX / 16);
        this.homeY = (short)(this.pixelY / 16);
        this.step = 0;
    }
    
    public final void setMapData(final int mapWidth, final int mapHeight, final byte[] cells) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.cells = cells;
        // walker must be non-null here, so setWalker has to have attached one first.
        this.walker.init(this);
    }
    
    /**
     * The current cell is written before the position changes, and walker.init runs only after the
     * new pixel position is set.
     */
    public final void moveTo(final int tileX, final int tileY, final byte heading) {
        this.writeCell();
        this.pixelX = tileX * 16;
        this.pixelY = tileY * 16;
        this.walker.init(this);
        this.heading = heading;
        this.setFacing(heading);
    }
    
    public final void setScript(final ObjectQueue script) {
        this.script = script;
        // A newly set script starts out not finished.
        this.scriptOver = false;
    }
    
    /**
     * Values outside 0..1 are ignored, just as setFacing ignores values outside 0..3.
     */
    public final void setVariant(final byte variant) {
        if (variant != this.variant && variant >= 0 && variant < 2) {
            this.variant = variant;
            this.updateKey();
        }
    }
    
    public final void setFacing(final byte facing) {
        // Setting the same facing again skips updateKey, so the running animation is not
        // restarted.
        if (facing != this.facing && facing >= 0 && facing < 4) {
            this.facing = facing;
            this.updateKey();
        }
    }
    
    /**
     * prevHeading keeps the heading at the time the action was queued.
     */
    public final void setAction(final int n) {
        this.actionPending = true;
        this.actionCode = (byte)n;
        this.prevHeading = this.heading;
    }
    
    public final void update() {
        // The walker runs first and the renderer second, each only when present.
        if (this.needsUpdate && this.walker != null) {
            this.walker.update(this);
        }
        if (this.renderer != null) {
            this.renderer.advance(this);
        }
    }
}
