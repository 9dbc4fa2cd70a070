package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapObject
{
    public String name;
    public int objectId;
    public short tileX;
    public short tileY;
    public short cellX;
    public short cellY;
    public int mapWidth;
    public int mapHeight;
    public byte[] cells;
    public int pixelX;
    public int pixelY;
    public short offsetX;
    public short offsetY;
    public String label;
    public short cellValue;
    public short cellWidth;
    public byte layer;
    public byte prevLayer;
    private Walker map;
    public FighterList sprite;
    private FrameTable renderer;
    private byte variant;
    public byte stage;
    public byte kind;
    public byte direction;
    public byte facing;
    public byte phase;
    public byte step;
    public byte actionCode;
    public byte timer;
    public boolean actionPending;
    public boolean enabled;
    public boolean interactive;
    public boolean solid;
    public boolean needsUpdate;
    public Object[] extraData;
    public byte param;
    public boolean hidden;
    public boolean highlighted;
    public boolean paused;
    public short spawnX;
    public short spawnY;
    public boolean dirty;
    public FrameKey key;
    
    /**
     * n and n2 are tile coordinates, at 16 pixels per tile. renderer is dereferenced here, so it
     * must not be null even though draw and update tolerate null. pixelX and pixelY are set before
     * setMap, which derives tileX and tileY from them.
     */
    public MapObject(final int objectId, final String name, int n, int n2, final byte layer, final byte variant, final byte kind, final byte direction, final FrameTable renderer, final String label, final Walker map, final FighterList sprite, final byte param, final Object[] extraData) {
        this.enabled = true;
        this.solid = true;
        this.needsUpdate = true;
        this.phase = 1;
        this.key = new FrameKey();
        this.objectId = objectId;
        this.name = name;
        this.pixelX = n * 16;
        this.pixelY = n2 * 16;
        this.layer = layer;
        this.setStage(layer);
        this.setVariant(variant);
        this.setRenderer(renderer);
        this.label = label;
        this.setMap(map);
        this.setSprite(sprite);
        this.param = param;
        if (renderer.layout == "1*1*1") {
            this.kind = kind;
            this.direction = direction;
        }
        else {
            this.kind = Tables.kinds[kind];
            this.direction = Tables.directions[direction];
        }
        this.extraData = extraData;
        this.map = map;
    }
    
    public final void markDirty() {
        this.dirty = true;
    }
    
    public final void draw(final Graphics graphics, final int n, final int n2) {
        if (this.enabled && this.renderer != null) {
            this.renderer.draw(graphics, n + this.pixelX, n2 + this.pixelY, this);
        }
    }
    
    /**
     * key.id combines stage and variant, so stage 2 with variant 1 gives 201. Any change restarts
     * the animation at phase 1.
     */
    private void updateKey() {
        this.key.id = this.stage * 100 + this.variant;
        this.timer = 0;
        this.phase = 1;
    }
    
    /**
     * cells is row-major: with mapWidth 20, cell (3,2) is index 43. setMapData must have run
     * first.
     */
    public final void writeCell() {
        this.cells[this.cellY * this.mapWidth + this.cellX] = (byte)this.cellValue;
    }
    
    public final void setRenderer(final FrameTable renderer) {
        this.renderer = renderer;
        this.updateKey();
    }
    
    public final void setMap(final Walker map) {
        this.map = map;
        this.tileX = (short)(this.pixelX / 16);
        this.tileY = (short)(this.pixelY / 16);
        this.step = 0;
    }
    
    public final void setMapData(final int mapWidth, final int mapHeight, final byte[] cells) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.cells = cells;
        this.map.init(this);
    }
    
    /**
     * The current cell is written before the position changes, and map.init runs only after the
     * new pixel position is set.
     */
    public final void moveTo(final int n, final int n2, final byte layer) {
        this.writeCell();
        this.pixelX = n * 16;
        this.pixelY = n2 * 16;
        this.map.init(this);
        this.layer = layer;
        this.setStage(layer);
    }
    
    public final void setSprite(final FighterList sprite) {
        this.sprite = sprite;
        this.interactive = false;
    }
    
    /**
     * Values outside 0..1 are ignored, just as setStage ignores values outside 0..3.
     */
    public final void setVariant(final byte variant) {
        if (variant != this.variant && variant >= 0 && variant < 2) {
            this.variant = variant;
            this.updateKey();
        }
    }
    
    public final void setStage(final byte stage) {
        if (stage != this.stage && stage >= 0 && stage < 4) {
            this.stage = stage;
            this.updateKey();
        }
    }
    
    /**
     * prevLayer keeps the layer at the time the action was queued.
     */
    public final void setAction(final int n) {
        this.actionPending = true;
        this.actionCode = (byte)n;
        this.prevLayer = this.layer;
    }
    
    public final void update() {
        if (this.needsUpdate && this.map != null) {
            this.map.update(this);
        }
        if (this.renderer != null) {
            this.renderer.advance(this);
        }
    }
}
