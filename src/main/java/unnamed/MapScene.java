/*
 * Loads a tile-map scene from a stream, keeps its sprites, animated tiles and camera, and draws it
 * on a 176x208 screen. loadScene reads the scene header and sprite records, gets the tile layers
 * through loadMapData, and swaps sprite sheets in and out of ResourceRegistry.
 * onEnabledChanged(true) must run before draw, because draw needs the two off-screen buffers it
 * creates. Each tick, update advances tile animations, moves the camera toward a moveCameraTo
 * target or after the focus sprite, and updates the sprites. draw reuses the previous frame's
 * tiles, shifted by the scroll change, then draws sprites in Y order and the overlay on top;
 * camera moves from stepScroll and followFocus go through clampScroll.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-map scene widget.
 */
public final class MapScene extends Widget {
    // Animated tile frame tables and the current frame lookup; tileIndex is null when the map has none.
    private Vector animFrames = new Vector();
    /**
     * Running sums of the encounter weights in spawnData, built by loadScene. They are stored as
     * bytes, so a sum above 127 wraps negative.
     */
    private byte[] encounterTotals;
    /**
     * Current frame for each animated tile id: a map cell holding -k draws tileIndex[k]. update
     * rewrites entries 1 to count every tick, and entry 0 is never written.
     */
    public byte[] tileIndex;
    /**
     * Tick counter shared by all tile animations; it advances only while tileIndex is non-null.
     */
    private int animTick;

    // Map geometry and layers.
    public int mapCols;
    public int mapRows;
    /**
     * Layer count byte from the map data; an overlay layer is read only when it is 3 or more.
     */
    public int layerCount;
    /**
     * Handed to every sprite through setMapData; setTile writes here for any layer other than 0 or 1.
     */
    public byte[] tileFlags;
    /**
     * Layer 0, one byte per cell at row * mapCols + col. Positive values are static frames of the
     * map picture, negative values name an animated tile, and 0 draws nothing.
     */
    public byte[] baseTiles;
    /**
     * Drawn straight onto the screen over the sprites; loadScene nulls it, and it stays null when
     * the map has fewer than 3 layers.
     */
    public byte[] overlayLayer;

    /**
     * Name of the 16x16 tile sheet; loadScene builds it as "mappic_" plus a byte from the stream.
     */
    public String mapImageName = "";
    /**
     * Sheet names this scene has loaded through ResourceRegistry. loadScene and setPlayerImage add
     * to it, and loadScene releases the names the new scene does not use.
     */
    public Vector loadedImageNames;
    public int sceneId;

    // Interaction data from the map file: encounter table, trigger zones and extra fields.
    public short[] spawnData;
    /**
     * Countdown lowered by each triggerEncounter call; an encounter fires once the value has
     * already gone below zero.
     */
    public int spawnTimer;
    public boolean flagEnabled;
    /**
     * TriggerZone objects from readTriggerTable, searched in file order by queryZone.
     */
    private Object[] triggerZones;
    public Object[] extras;

    // Sprite positions as read from the map file, all sprites, and the Y-sorted visible ones.
    public short[] spriteCoords;
    /**
     * Every MapObject in the scene, each updated every tick; loadScene appends the player last.
     */
    public Vector sprites;
    /**
     * Rebuilt on every draw with the on-screen sprites only, sorted by ascending pixelY.
     */
    private Vector visibleSprites;

    // Scrolling camera state and focus-following.
    public int scrollX;
    public int scrollY;
    /**
     * Scroll before the latest clampScroll, or at the end of the last draw; draw compares the
     * current scroll with it to decide how far to shift the previous frame.
     */
    private int lastScrollX;
    private int lastScrollY;
    /**
     * Remaining distance to the pan target seen by the previous stepScroll, used to detect that
     * the camera has stopped moving.
     */
    private int lastDeltaX;
    private int lastDeltaY;
    /**
     * Map pixel to bring to the screen centre (88, 104) during a moveCameraTo pan.
     */
    private int targetX;
    private int targetY;
    /**
     * Maximum pixels per tick along the longer axis of a pan; 0 or less makes the pan jump in one
     * step.
     */
    private int pendingSpeed;
    /**
     * True while a pan runs; the pan holds one count in game.blockingCount until stepScroll
     * reports its end.
     */
    private boolean moving;
    /**
     * Sprite the camera keeps centred each tick; loadScene sets it to the player and moveCameraTo
     * clears it.
     */
    public MapObject focusSprite;

    // Tile bounds of the visible viewport (end exclusive), refreshed every frame.
    private int tileStartX;
    private int tileEndX;
    private int tileStartY;
    private int tileEndY;

    // Double-buffer state and the full-repaint flag.
    public Image[] bufferImages;
    public Graphics[] bufferGraphics;
    /**
     * Index of the buffer being drawn this frame; draw flips it at the end.
     */
    private int bufferIndex;
    /**
     * Makes the next draw repaint all tiles instead of shifting the previous frame; draw clears it
     * after the repaint.
     */
    public boolean redrawAll;

    /**
     * Starts with no buffers, so draw renders nothing until onEnabledChanged(true) creates them,
     * and with a full repaint requested.
     */
    public MapScene(final GameManager game) {
        super(game);
        this.loadedImageNames = new Vector();
        this.sprites = new Vector();
        this.visibleSprites = new Vector();
        this.bufferImages = null;
        this.bufferGraphics = null;
        this.redrawAll = true;
        this.bufferIndex = 0;
    }

    /**
     * Appends a sprite unless it is null or already in the list, so repeated adds keep a single
     * entry; unlike loadScene it does not call setMapData.
     */
    public final void addSprite(final MapObject toInsert) {
        if (toInsert == null) {
            return;
        }
        if (this.sprites.indexOf(toInsert) >= 0) {
            return;
        }
        this.sprites.addElement(toInsert);
    }

    /**
     * Moves the camera one pan step toward target and returns true when the pan is over. The
     * remaining offset is what would put target at the screen centre (88, 104). The longer axis is
     * capped at pendingSpeed and the other axis is scaled by the same ratio: a remaining (-40,
     * -20) at speed 4 gives a step of (-4, -2).
     */
    private boolean stepScroll() {
        final int n2;
        int n = (n2 = 88 - this.scrollX - this.targetX);
        final int n4;
        int n3 = (n4 = 104 - this.scrollY - this.targetY);
        if (this.pendingSpeed > 0) {
            // An offset equal to the last call's means the previous step moved nothing, as when
            // clampScroll holds the camera at a map edge, so the pan ends instead of never
            // finishing; a zero offset means target is already centred.
            if (this.lastDeltaX != n || this.lastDeltaY != n3) {
                if (n != 0 || n3 != 0) {
                    if (Math.abs(n) >= Math.abs(n3)) {
                        if (Math.abs(n) > this.pendingSpeed) {
                            n = GraphicsUtil.sign(n) * this.pendingSpeed;
                        }
                        // The longer axis is nonzero in this branch, so dividing by its full
                        // offset n2 is defined; integer division truncates the scaled axis toward
                        // zero.
                        n3 = n3 * n / n2;
                    } else {
                        if (Math.abs(n3) > this.pendingSpeed) {
                            n3 = GraphicsUtil.sign(n3) * this.pendingSpeed;
                        }
                        n = n * n3 / n4;
                    }
                    this.clampScroll(n, n3);
                    // The full remaining offset, not the step, is stored, so the next call can
                    // tell whether this step changed it.
                    this.lastDeltaX = n2;
                    this.lastDeltaY = n4;
                    return false;
                }
            }
            return true;
        }
        // Without a speed, the camera jumps the whole remaining offset, still limited by
        // clampScroll, and the pan ends at once.
        this.clampScroll(n, n3);
        return true;
    }

    /**
     * Scrolls so that the centre of the focus sprite's frame sits at the screen centre; 8 and 12
     * are half of the 16x24 sprite frames loaded in loadScene. focusSprite must be non-null.
     */
    private void followFocus() {
        final MapObject mapSprite = this.focusSprite;
        final int n = 88 - this.scrollX - mapSprite.pixelX - 8;
        final MapObject mapSprite2 = this.focusSprite;
        final int n2 = 104 - this.scrollY - mapSprite2.pixelY - 12;
        if (n != 0 || n2 != 0) {
            this.clampScroll(n, n2);
        }
    }

    /**
     * Called repeatedly. With spawn data, each call counts spawnTimer down; once the timer is
     * below zero, the call resets it and queues a fight command of n + 5 strings: "fight", "1",
     * "1", spawnData[0], n, then n enemy ids, where n is randomInt(3) + 1.
     */
    public final void triggerEncounter() {
        if (this.spawnData == null) {
            return;
        }
        if (this.spawnTimer-- >= 0) {
            return;
        }
        this.resetSpawnTimer();
        final int n = GraphicsUtil.randomInt(3) + 1;
        final String[] array = new String[n + 5];
        array[0] = "fight";
        array[1] = "1";
        array[2] = "1";
        array[3] =
                new StringBuffer().append("").append(this.spawnData[0]).toString();
        array[4] = new StringBuffer().append("").append(n).toString();
        for (int i = 0; i < n; ++i) {
            // The roll range shrinks by 20 for each extra enemy, so larger groups favour earlier
            // table entries. Weights 30 and 50 give totals 30 and 80; with n = 2 the roll is
            // randomInt(80), and a roll of 45 picks the second id. A roll that is not below any
            // total leaves its slot null.
            final int randomInt = GraphicsUtil.randomInt(120 - n * 20);
            for (int j = 0; j < this.encounterTotals.length; ++j) {
                if (randomInt < this.encounterTotals[j]) {
                    array[i + 5] = new StringBuffer()
                            .append("")
                            .append(this.spawnData[j * 2 + 1])
                            .toString();
                    break;
                }
            }
        }
        Input.clear();
        this.game.queueCommands(array, false);
    }

    /**
     * Returns the result of the first trigger zone whose match accepts (n, n2). It returns null
     * when no zone matches or the map has no zones, and file order decides between overlapping
     * zones.
     */
    public final Object[] queryZone(final int n, final int n2) {
        final Object[] array = this.triggerZones;
        if (array == null) {
            return null;
        }
        for (int i = 0; i < array.length; ++i) {
            final Object[] match;
            if ((match = ((TriggerZone) this.triggerZones[i]).match(n, n2)) != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Draws only the animated cells (negative values) of map inside the tile bounds, using the
     * frame that update last put in tileIndex; cells step 16 px from the scroll offset.
     */
    private void drawBaseLayer(
            final Graphics graphics, final SpriteSheet sprites, final byte[] map) {
        int n = 0;
        int screenX = 0;
        int screenY = this.tileStartX * 16;
        int n2 = 0;
        int screenY2 = this.scrollY + this.tileStartY * 16;
        for (int row = this.tileStartY; row < this.tileEndY; ++row) {
            int screenX2 = this.scrollX + screenY;
            final int n3 = row * this.mapCols;
            for (int col = this.tileStartX; col < this.tileEndX; ++col) {
                final byte b;
                if ((b = map[n3 + col]) < 0 && this.tileIndex != null) {
                    sprites.drawFrame(graphics, this.tileIndex[-b], screenX2, screenY2);
                }
                screenX2 += 16;
            }
            screenY2 += 16;
        }
    }

    /**
     * Draws the cells of map inside the tile bounds: positive values as static frames, negative
     * values through tileIndex. draw passes 0 for the base layer into the back buffer and 1 for
     * the overlay drawn on screen.
     */
    private void drawTileLayer(
            final Graphics graphics,
            final SpriteSheet sprites,
            final byte[] map,
            final int n) {
        int n2 = 0;
        int screenX = 0;
        int screenY = this.tileStartX * 16;
        int n3 = 0;
        int screenY2 = this.scrollY + this.tileStartY * 16;
        for (int row = this.tileStartY; row < this.tileEndY; ++row) {
            int screenX2 = this.scrollX + screenY;
            final int n4 = row * this.mapCols;
            for (int col = this.tileStartX; col < this.tileEndX; ++col) {
                final byte b;
                if ((b = map[n4 + col]) > 0) {
                    sprites.drawFrame(graphics, b, screenX2, screenY2);
                }
                if (n == 0 && b > 0) {
                    sprites.drawFrame(graphics, b, screenX2, screenY2);
                } else {
                    if (b < 0 && this.tileIndex != null) {
                        sprites.drawFrame(
                                graphics, this.tileIndex[-b], screenX2, screenY2);
                    }
                }
                screenX2 += 16;
            }
            screenY2 += 16;
        }
    }

    /**
     * Repaints one line of static base tiles after a scroll shift. With b true it draws row n3
     * across columns n to n2 - 1; with b false it draws column n3 across rows n to n2 - 1. It
     * always reads baseTiles and skips animated and empty cells.
     */
    private void drawEdgeStrip(
            final Graphics graphics,
            final SpriteSheet sprites,
            final boolean b,
            final int n,
            final int n2,
            final int n3) {
        // Pixel offset of the fixed row or column; the loop index gives the other coordinate.
        final int n4 = n3 * 16;
        for (int i = n; i < n2; ++i) {
            if (b) {
                final byte b2;
                if ((b2 = this.baseTiles[n3 * this.mapCols + i]) > 0) {
                    sprites.drawFrame(
                            graphics,
                            b2,
                            this.scrollX + i * 16,
                            this.scrollY + n4);
                }
            } else {
                final byte b3;
                if ((b3 = this.baseTiles[i * this.mapCols + n3]) > 0) {
                    sprites.drawFrame(
                            graphics,
                            b3,
                            this.scrollX + n4,
                            this.scrollY + i * 16);
                }
            }
        }
    }

    /**
     * Sets needsUpdate on every sprite in the scene to the same value.
     */
    public final void setSpritesActive(final boolean needsUpdate) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            ((MapObject) this.sprites.elementAt(i)).needsUpdate = needsUpdate;
        }
    }

    /**
     * Linear search that returns the first sprite with the given objectId in list order, or null.
     * The player is appended last with id 0, so a map sprite that also uses id 0 is found before
     * it.
     */
    public final MapObject findSpriteById(final int n) {
        if (this.sprites == null) {
            return null;
        }
        for (int i = 0; i < this.sprites.size(); ++i) {
            final MapObject mapSprite;
            if ((mapSprite = (MapObject) this.sprites.elementAt(i)).objectId == n) {
                return mapSprite;
            }
        }
        return null;
    }

    /**
     * Reads the map layers from the package stream: int columns, int rows and a layer-count byte.
     * Then come mapCols * mapRows bytes each for the base layer, for the overlay when the count is
     * 3 or more, and for the flags. Last are an animation-count byte and, per animation, a byte L
     * followed by L + 1 bytes. A read failure is swallowed and leaves the fields partly filled.
     */
    private void loadMapData(final DataInputStream dataInputStream) {
        try {
            this.mapCols = dataInputStream.readInt();
            this.mapRows = dataInputStream.readInt();
            this.layerCount = dataInputStream.readByte();
            final int n;
            this.baseTiles = new byte[n = this.mapCols * this.mapRows];
            dataInputStream.readFully(this.baseTiles, 0, this.mapCols * this.mapRows);
            if (this.layerCount >= 3) {
                this.overlayLayer = new byte[n];
                dataInputStream.readFully(
                        this.overlayLayer, 0, this.mapCols * this.mapRows);
            }
            this.tileFlags = new byte[n];
            dataInputStream.readFully(this.tileFlags, 0, this.mapCols * this.mapRows);
            byte tileIndex;
            if ((tileIndex = dataInputStream.readByte()) > 0) {
                this.animFrames.removeAllElements();
                // Slot 0 is left unused so that a cell value of -k maps to tileIndex[k] for
                // animations 1 to count.
                this.tileIndex = new byte[tileIndex + 1];
                for (int i = 0; i < tileIndex; ++i) {
                    final int n2;
                    // Record layout: byte 0 is the number of ticks per frame and the remaining
                    // bytes are frame numbers, which update cycles through with animTick.
                    final byte[] array = new byte[
                            n2 = dataInputStream.readByte()
                                    + 1
                    ];
                    for (int j = 0; j < array.length; ++j) {
                        array[j] = dataInputStream.readByte();
                    }
                    this.animFrames.addElement(array);
                }
            }
            dataInputStream.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the scene from the stream: map picture number, map data entry number, encounter
     * table, flag, trigger zones, extras, then sprite records. The player is added last at
     * (playerX, playerY) facing playerHeading and becomes the focus. Errors are logged and leave a partly built scene.
     */
    public final void loadScene(
            final DataInputStream dataInputStream,
            final int sceneId,
            final int playerX,
            final int playerY,
            final int playerHeading) {

        try {
            // Old sprites, animations, zones and layers are dropped, and a collection run is
            // requested, before any new data is read, so the old map's memory can be reclaimed
            // before the new one is allocated.
            if (this.sprites != null) {
                this.sprites.removeAllElements();
            }
            if (this.animFrames != null) {
                this.animFrames.removeAllElements();
            }
            if (this.triggerZones != null) {
                this.extras = null;
                this.triggerZones = null;
            }
            this.tileFlags = null;
            this.overlayLayer = null;
            this.baseTiles = null;
            System.gc();
            this.sceneId = sceneId;
            // Collects the sheet names the new scene needs: the map picture, each sprite's sheet
            // and the player's sheet. The release and load loops below work from this list.
            final Vector vector = new Vector();

            this.mapImageName = "mappic_" + dataInputStream.readUnsignedByte();

            vector.addElement(this.mapImageName);

            // The second byte selects an entry of /mapdata.bin; loadMapData then reads that entry
            // from GraphicsUtil.in, which is cleared afterwards.
            GraphicsUtil.openPackageFile(
                    "/mapdata.bin", dataInputStream.readUnsignedByte());

            this.loadMapData(GraphicsUtil.in);
            GraphicsUtil.in = null;

            this.spawnData = GraphicsUtil.readShortArray(dataInputStream);

            if (this.spawnData != null) {
                // One running total per (id, weight) pair: spawnData {e, 7, 30, 9, 50} gives
                // totals {30, 80}.
                this.encounterTotals = new byte[this.spawnData.length / 2];
                byte total;
                total = 0;

                for (int k = 0; k < this.spawnData.length / 2; k++) {
                    this.encounterTotals[k] =
                            (byte) (total + this.spawnData[k * 2 + 2]);
                    total = this.encounterTotals[k];
                }
            }

            this.flagEnabled = dataInputStream.readBoolean();
            this.triggerZones = readTriggerTable(dataInputStream);
            this.extras = GraphicsUtil.readFields(dataInputStream);
            // Sprite records follow the count, each read in the order of the locals below and
            // turned into a MapObject that gets this map's size and flags.
            final int spriteCount = dataInputStream.readInt();
            this.spriteCoords = new short[spriteCount * 2];
            for (int l = 0; l < spriteCount; l++) {
                final byte id = dataInputStream.readByte();
                final String name = GraphicsUtil.readUTF(dataInputStream);
                final short x;
                this.spriteCoords[l * 2] = x = dataInputStream.readShort();
                final short y;
                this.spriteCoords[l * 2 + 1] = y = dataInputStream.readShort();
                final byte heading = dataInputStream.readByte();
                final byte variant = dataInputStream.readByte();
                final byte speed = dataInputStream.readByte();
                final byte animDelay = dataInputStream.readByte();
                final FrameTable frames = ResourceRegistry.getDrawable(
                        GraphicsUtil.readUTF(dataInputStream));
                // Sheet names get a "sprite_" prefix and are loaded below as 16x24 frames from
                // /sprite.bin.
                final String sheetName = "sprite_" +
                        GraphicsUtil.readUTF(dataInputStream);
                vector.addElement(sheetName);
                final Walker walker = ResourceRegistry.getWalker(
                        GraphicsUtil.readUTF(dataInputStream));
                final ObjectQueue script = GraphicsUtil.readFieldTable(dataInputStream);
                final byte wanderRange = dataInputStream.readByte();
                final Object[] actionCommands = GraphicsUtil.readFields(dataInputStream);
                final MapObject mapSprite = new MapObject(
                        id,
                        name,
                        x,
                        y,
                        heading,
                        variant,
                        speed,
                        animDelay,
                        frames,
                        sheetName,
                        walker,
                        script,
                        wanderRange,
                        actionCommands);
                mapSprite.setMapData(this.mapCols, this.mapRows, this.tileFlags);
                this.sprites.addElement(mapSprite);
            }
            vector.addElement(this.game.currentSprite);
            // The player gets id 0, the party leader's name, game.playerSpeed and the "manual"
            // walker. It is added last and becomes focusSprite, so followFocus centres the camera
            // on it straight away.
            final MapObject player = new MapObject(
                            (byte) 0,
                            ((Fighter) this.game.party.elementAt(0)).name,
                            playerX,
                            playerY,
                            (byte) playerHeading,
                            (byte) 0,
                            this.game.playerSpeed,
                            (byte) 2,
                            ResourceRegistry.getDrawable(GraphicsUtil.layoutSpec),

                            this.game.currentSprite,
                            ResourceRegistry.getWalker("manual"),
                            null,
                            (byte) 0,
                            null);
            player.setMapData(this.mapCols, this.mapRows, this.tileFlags);
            this.sprites.addElement(player);
            this.focusSprite = player;

            this.followFocus();
            dataInputStream.close();

            // Release images the new scene no longer needs.
            for (int j2 = 0; j2 < this.loadedImageNames.size(); ++j2)
                if (vector.indexOf(this.loadedImageNames.elementAt(j2)) == -1) {
                    ResourceRegistry.removeImage(
                            (String) this.loadedImageNames.elementAt(j2));
                    this.loadedImageNames.removeElementAt(j2--);
                }
            System.gc();
            // loadSpriteSheet is called for every needed sheet, including those kept from the
            // previous scene: map pictures as 16x16 frames from /mappic.bin, the rest as 16x24
            // from /sprite.bin. Only names not yet recorded are added to loadedImageNames.
            for (int k2 = 0; k2 < vector.size(); ++k2) {
                final String s4;
                if ((s4 = (String) vector.elementAt(k2)).indexOf("mappic") > -1) {
                    ResourceRegistry.loadSpriteSheet(
                            "/mappic.bin", s4, 16, 16);
                } else {
                    ResourceRegistry.loadSpriteSheet(
                            "/sprite.bin", s4, 16, 24);
                }
                if (this.loadedImageNames.indexOf(s4) == -1) {
                    this.loadedImageNames.addElement(s4);
                }
            }
            this.resetSpawnTimer();
            // A full repaint is forced because the buffers hold the old map's tiles, which a
            // partial redraw would otherwise shift into the new scene.
            this.redrawAll = true;
            this.bufferIndex = 0;
            if (this.bufferGraphics != null) {
                this.bufferGraphics[this.bufferIndex].setColor(0);
                this.bufferGraphics[this.bufferIndex].setClip(0, 0, 176, 208);
                this.bufferGraphics[this.bufferIndex].fillRect(0, 0, 176, 208);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer()
                    .append("loadScene:")
                    .append(ex)
                    .toString());
            ex.printStackTrace();
        }
    }

    /**
     * Starts a pan that centres map pixel (n, n2), moving at most pendingSpeed pixels per tick,
     * and is ignored while another pan runs. It stops following focusSprite, which stays null
     * after the pan until something sets it again. It adds one to game.blockingCount, and update
     * removes that count when stepScroll reports the end.
     */
    public final void moveCameraTo(final int n, final int n2, final int pendingSpeed) {
        if (this.moving) {
            return;
        }
        this.targetX = n;
        this.targetY = n2;
        this.pendingSpeed = pendingSpeed;
        this.focusSprite = null;
        this.moving = true;
        this.game.blockingCount++;
    }

    /**
     * Adds (n, n2) to the scroll while keeping the map edges on screen, and records the prior
     * scroll for draw's partial repaint. A map no wider than 176 px ignores n and is centred: 8
     * columns make 128 px, so scrollX = 24. A wider map is held between 176 - width and 0: 20
     * columns give -144 to 0.
     */
    private void clampScroll(final int n, final int n2) {
        this.lastScrollX = this.scrollX;
        this.lastScrollY = this.scrollY;
        final int mapPixelWidth;
        if ((mapPixelWidth = this.mapCols * 16) <= 176) {
            this.scrollX = (176 - mapPixelWidth) / 2;
        } else {
            this.scrollX += n;
            if (this.scrollX > 0) {
                this.scrollX = 0;
            }
            if (this.scrollX + mapPixelWidth < 176) {
                this.scrollX = 176 - mapPixelWidth;
            }
        }
        final int mapPixelHeight;
        if ((mapPixelHeight = this.mapRows * 16) <= 208) {
            this.scrollY = (208 - mapPixelHeight) / 2;
        } else {
            this.scrollY += n2;
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }
            if (this.scrollY + mapPixelHeight < 208) {
                this.scrollY = 208 - mapPixelHeight;
            }
        }
    }

    /**
     * Needs the buffers from onEnabledChanged(true). Any exception, including missing buffers,
     * abandons the rest of the frame without flipping bufferIndex.
     */
    public final void draw(final Graphics graphics) {
        try {
            final SpriteSheet image;
            final SpriteSheet sprites =
                    image = ResourceRegistry.getImage(this.mapImageName);

            final Graphics sceneBuffer;
            final int n = (this.bufferIndex + 1) % this.bufferGraphics.length;
            (sceneBuffer = this.bufferGraphics[this.bufferIndex]).setClip(0, 0, 176, 208);
            sceneBuffer.setColor(0);
            sceneBuffer.fillRect(0, 0, 176, 208);
            if (sprites != null) {
                // Tile bounds for the viewport (incl. one-tile headroom).
                this.tileStartX = (0 - this.scrollX) / 16;
                // A centred small map has a positive scroll, which gives a negative start that is
                // clamped to 0.
                if (this.tileStartX < 0) {
                    this.tileStartX = 0;
                }
                // Worked case: 20 columns at scrollX -40 give tileStartX 2 and tileEndX = 20 - (18
                // * 16 - 176) / 16 + 1 = 14. Columns 2 to 13 then cover the 176 px width plus a
                // partial tile.
                this.tileEndX =
                    this.mapCols - ((this.mapCols - this.tileStartX) * 16 - 176) / 16 + 1;
                if (this.tileEndX > this.mapCols) {
                    this.tileEndX = this.mapCols;
                }
                this.tileStartY = (0 - this.scrollY) / 16;
                if (this.tileStartY < 0) {
                    this.tileStartY = 0;
                }
                this.tileEndY =
                    this.mapRows - ((this.mapRows - this.tileStartY) * 16 - 208) / 16 + 1;
                if (this.tileEndY > this.mapRows) {
                    this.tileEndY = this.mapRows;
                }

                // Decide full repaint (requested, or scrolled more than a tile) vs scroll-shift.
                if (Math.abs(this.lastScrollX - this.scrollX) > 16
                    || Math.abs(this.lastScrollY - this.scrollY) > 16) {
                    // The edge strips repaint only two tile lines per side, so a jump of more than
                    // 16 px would leave unpainted gaps.
                    this.redrawAll = true;
                }

                if (this.redrawAll) {
                    // Full redraw path: repaint the whole base layer.
                    this.drawTileLayer(sceneBuffer, sprites, this.baseTiles, 0);
                    this.redrawAll = false;
                } else {
                    // Partial redraw path: shift the other buffer's frame, then fill the uncovered edge strip(s).
                    final int n4 = this.scrollX - this.lastScrollX;
                    final int n5 = this.scrollY - this.lastScrollY;
                    // The old frame is drawn offset by the scroll change: moving from scrollX -40
                    // to -44 draws it at x -4.
                    sceneBuffer.drawImage(this.bufferImages[n],
                                          n4, n5, Graphics.TOP | Graphics.LEFT);
                    // A shift of up to 16 px that is not tile-aligned can uncover parts of two
                    // tile lines, hence two strips per side. A negative dx means the map moved
                    // left, exposing columns tileEndX - 1 and tileEndX - 2; a positive dx exposes
                    // the first two columns.
                    if (n4 < 0) {
                        this.drawEdgeStrip(sceneBuffer, sprites, false, this.tileStartY,
                                           this.tileEndY, this.tileEndX - 1);
                        this.drawEdgeStrip(sceneBuffer, sprites, false, this.tileStartY,
                                           this.tileEndY, this.tileEndX - 2);
                    }
                    if (n4 > 0) {
                        this.drawEdgeStrip(sceneBuffer, sprites, false, this.tileStartY,
                                           this.tileEndY, this.tileStartX);
                        this.drawEdgeStrip(sceneBuffer, sprites, false, this.tileStartY,
                                           this.tileEndY, this.tileStartX + 1);
                    }
                    // Rows follow the same rule: a negative dy exposes the bottom two rows, a
                    // positive dy the top two.
                    if (n5 < 0) {
                        this.drawEdgeStrip(sceneBuffer, sprites, true, this.tileStartX,
                                           this.tileEndX, this.tileEndY - 1);
                        this.drawEdgeStrip(sceneBuffer, sprites, true, this.tileStartX,
                                           this.tileEndX, this.tileEndY - 2);
                    }
                    if (n5 > 0) {
                        this.drawEdgeStrip(sceneBuffer, sprites, true, this.tileStartX,
                                           this.tileEndX, this.tileStartY);
                        this.drawEdgeStrip(sceneBuffer, sprites, true, this.tileStartX,
                                           this.tileEndX, this.tileStartY + 1);
                    }
                }

                // Record scroll state for the next frame's partial-scroll test.
                this.lastScrollX = this.scrollX;
                this.lastScrollY = this.scrollY;
            }

            // Blit the back buffer to the screen.
            synchronized (this.bufferImages) {
                graphics.drawImage(this.bufferImages[this.bufferIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Animated cells are drawn into the buffer after it has been copied to the screen, so
            // their new frames appear once the next draw copies this buffer.
            this.drawBaseLayer(sceneBuffer, image, this.baseTiles);
            int index = 0;
            this.visibleSprites.removeAllElements();
            for (int i = 0; i < this.sprites.size(); ++i) {
                final MapObject mapSprite = (MapObject) this.sprites.elementAt(i);
                int screenX = this.scrollX + mapSprite.pixelX * 1;
                int screenY = this.scrollY + mapSprite.pixelY;
                // Only sprites whose 16x24 frame overlaps the screen are kept. Each is inserted
                // after every sprite with equal or smaller pixelY, so lower sprites are drawn
                // later and sprites on the same row keep list order.
                if (screenX > -16 && screenX < 176 && screenY > -24 && screenY < 208) {
                    int j = 0;
                    while (j < this.visibleSprites.size()) {
                        if (((MapObject) this.visibleSprites.elementAt(j)).pixelY
                            > mapSprite.pixelY) {
                            break;
                        }
                        ++j;
                    }
                    this.visibleSprites.insertElementAt(mapSprite, j);
                }
            }
            // Sprites and the overlay go straight to the screen graphics, never into the buffer,
            // which keeps the buffer sprite-free for the next partial repaint.
            for (int i = 0; i < this.visibleSprites.size(); ++i) {
                ((MapObject) this.visibleSprites.elementAt(i))
                        .draw(graphics, this.scrollX, this.scrollY);
            }
            if (this.overlayLayer != null) {
                this.drawTileLayer(graphics, image, this.overlayLayer, 1);
            }
            graphics.setClip(0, 0, 176, 208);
            // Flipping makes this frame's buffer the source of the next frame's shifted copy and
            // the target of setTile's direct paint.
            this.bufferIndex = n;
            return;
        } catch (Exception ex3) {
        }
    }

    // Parses "$"/"#"-separated zones: a "/"/","-separated point list and ";"/" "-separated commands.
    private static Object[] readTriggerTable(final DataInputStream dataInputStream) {
        final String s;
        // A null or empty string means the map has no zones and yields null. Each zone needs both
        // a point part and a command part. Point values go through Integer.parseInt and are
        // narrowed to short, and a parse failure propagates to loadScene's catch.
        if ((s = GraphicsUtil.readUTF(dataInputStream)) != null && s.length() > 0) {
            final Object[] zones;
            final int length;
            final Object[] result = new Object[length = (zones = GraphicsUtil.tokenize(s, '$', '#')).length];
            for (int i = 0; i < length; ++i) {
                final Object[] pointFields;
                final Object[] points = new Object[(pointFields =
                        GraphicsUtil.tokenize(((String[]) zones[i])[0], '/', ',')).length];
                for (int j = 0; j < pointFields.length; ++j) {
                    final String[] pair = (String[]) pointFields[j];
                    final short[] point = new short[2];
                    point[0] = (short) Integer.parseInt(pair[0]);
                    point[1] = (short) Integer.parseInt(pair[1]);
                    points[j] = point;
                }
                final Object[] commands = GraphicsUtil.tokenize(((String[]) zones[i])[1], ';', ' ');
                result[i] = new TriggerZone(points, commands);
            }
            return result;
        }
        return null;
    }

    /**
     * Frees the sprite's cell (writeCell) before removing it; unknown ids are ignored.
     */
    public final void removeSpriteById(final int n) {
        final MapObject mapSprite;
        if ((mapSprite = this.findSpriteById(n)) != null) {
            mapSprite.writeCell();
            this.sprites.removeElementAt(this.sprites.indexOf(mapSprite));
        }
    }

    /**
     * New encounter countdown of randomInt(15) + 5 calls; it is also set after each loadScene and
     * after each fired encounter.
     */
    public final void resetSpawnTimer() {
        this.spawnTimer = GraphicsUtil.randomInt(15) + 5;
    }

    /**
     * Enabling creates the two 176x208 off-screen buffers the first time; later enables reuse
     * them, and disabling keeps them.
     */
    public final void onEnabledChanged(final boolean enabled) {
        if (enabled && this.bufferImages == null) {
            this.bufferImages = new Image[2];
            this.bufferImages[0] = Image.createImage(176, 208);
            this.bufferImages[1] = Image.createImage(176, 208);
            this.bufferGraphics = new Graphics[2];
            this.bufferGraphics[0] = this.bufferImages[0].getGraphics();
            this.bufferGraphics[1] = this.bufferImages[1].getGraphics();
        }
    }

    /**
     * Writes value n4 at column n2, row n3 of layer 0 (base), 1 (overlay, which needs a map that
     * has one) or any other (flags). A positive base value is also painted into the last frame's
     * buffer so it shows without a full repaint.
     */
    public final void setTile(
            final int layer, final int n2, final int n3, final int n4) {
        byte[] array = null;
        switch (layer) {
            case 0: {
                array = this.baseTiles;
                // Positive values are static frames that can be painted at once; other values
                // change only the array and show when that cell is next repainted.
                if (n4 > 0) {
                    final int screenX = this.scrollX + n2 * 16;
                    final int screenY = this.scrollY + n3 * 16;

                    final SpriteSheet shit =
                            ResourceRegistry.getImage(this.mapImageName);
                    // The other buffer holds the last frame, which the next draw copies from.
                    shit.drawFrame(
                            this.bufferGraphics[(this.bufferIndex + 1) % this.bufferGraphics.length],
                            n4,
                            screenX,
                            screenY);
                    break;
                }
                break;
            }
            case 1: {
                array = this.overlayLayer;
                break;
            }
            default: {
                array = this.tileFlags;
                break;
            }
        }
        array[n3 * this.mapCols + n2] = (byte) n4;
    }

    /**
     * Switches the sheet of the sprite with id 0. If this scene has not loaded the sheet yet, it
     * loads it as 16x24 frames from /sprite.bin and records it so a later loadScene can release
     * it. Does nothing when no sprite has id 0.
     */
    public final void setPlayerImage(final String label) {
        final MapObject mapSprite;
        if ((mapSprite = this.findSpriteById(0)) != null) {
            mapSprite.sheetName = label;
            if (this.loadedImageNames.indexOf(label) == -1) {
                ResourceRegistry.loadSpriteSheet(
                        "/sprite.bin", label, 16, 24);
                this.loadedImageNames.addElement(label);
            }
        }
    }

    /**
     * Sets the enabled flag of the sprite with id n; for an unknown id, findSpriteById returns
     * null and this line throws NullPointerException.
     */
    public final void setSpriteVisible(final int n, final boolean enabled) {
        this.findSpriteById(n).enabled = enabled;
    }

    /**
     * One tick: advance tile animations, move the camera, then update every sprite, so the camera
     * follows the focus sprite's position from before this tick's moves.
     */
    public final void update() {
        if (this.tileIndex != null) {
            for (int i = 0; i < this.animFrames.size(); ++i) {
                final byte[] array;
                array = (byte[]) this.animFrames.elementAt(i);
                // Worked case: the record {3, 10, 11} shows frame 10 for ticks 0 to 2 and frame 11
                // for ticks 3 to 5, then repeats; the frame count is array.length - 1.
                this.tileIndex[i + 1] =
                        array[this.animTick / array[0] % (array.length - 1) + 1];
            }
            ++this.animTick;
        }
        if (this.moving) {
            // The pan's blocking count is released only when stepScroll reports the end, and
            // focusSprite is not followed while the pan runs.
            if (this.stepScroll()) {
                this.moving = false;
                --this.game.blockingCount;
            }
        } else if (this.focusSprite != null) {
            this.followFocus();
        }
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.size(); ++i) {
                ((MapObject) this.sprites.elementAt(i)).update();
            }
        }
    }
}
