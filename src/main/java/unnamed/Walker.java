package unnamed;

/**
 * Moves a MapObject one 16-pixel tile at a time. Its occupied cell is marked in cells as objectId
 * + 10.
 */
public class Walker
{
	public GameManager game;
	private int lastBlocked;

	public Walker(GameManager host)
    {
        game = host;
    }

    public boolean onBlocked(MapObject obj, int tile)
    {
        return false;
    }

    public final boolean isWalkable(MapObject obj, int x, int y)
    {
        if (x < 0 || x >= obj.mapWidth || y < 0 || y >= obj.mapHeight) {
            return false;
        }
        int tile;
        // Cells of 7 or more block. Subtracting 10 turns the marker back into an object id for
        // onBlocked, so marker 13 gives 3. Hidden objects pass through anything inside the map.
        if (!obj.hidden && obj.cells[tile = y * obj.mapWidth + x] >= 7) {
        	lastBlocked = obj.cells[tile] - 10;
            return false;
        } else {
            return true;
        }
    }

    public void onStart(MapObject obj)
    {
    }

    public final void complete(MapObject obj)
    {
        obj.prevHeading = obj.heading;
        obj.setFacing(obj.actionCode);
        game.queueCommands(obj.actionCommands, false);
    }

    public boolean init(MapObject obj)
    {
        // Pixel to tile: pixelX 40 gives tile 2. The cell's old value is kept in coveredCell before
        // the object's marker overwrites it.
        obj.homeX = (short)(obj.pixelX / 16);
        obj.homeY = (short)(obj.pixelY / 16);
        obj.cellX = obj.homeX;
        obj.cellY = obj.homeY;
        obj.markedX = obj.homeX;
        obj.markedY = obj.homeY;
        obj.stepping = false;
        obj.prevHeading = -1;
        obj.coveredCell = (short)obj.cells[obj.cellY * obj.mapWidth + obj.cellX];
        obj.cells[obj.cellY * obj.mapWidth + obj.cellX] = (byte)(obj.objectId + 10);
        return false;
    }

    public void onArrive(MapObject obj) { }

    public final boolean update(MapObject obj)
    {
        // stepping means a step is in progress. stepFrames counts the remaining frames.
        if (obj.stepping && --obj.stepFrames < 0) {
            obj.stepping = false;
            onArrive(obj);
        }
        if (!obj.stepping) {
            // A pending action completes before any new step starts.
            if (obj.actionPending) {
            	complete(obj);
                obj.actionPending = false;
                return false;
            }
            if (obj.prevHeading != -1) {
                obj.setFacing(obj.prevHeading);
                obj.prevHeading = -1;
            }
            obj.offsetY = 0;
            obj.offsetX = 0;
            lastBlocked = -1;
            // onStart is the hook that can queue steps when none are left.
            if (obj.step <= 0) {
            	onStart(obj);
            }
            if (obj.step > 0) {
                obj.stepping = true;
                // speed is pixels per frame. Speed 4 gives stepFrames 3, so four moves of 4 pixels
                // cover one tile. speed should divide 16.
                obj.stepFrames = (short)(16 / obj.speed - 1);
                // heading: 0 up, 1 right, 2 down, 3 left. Other values never move.
                switch (obj.heading) {
                case 0:
                    if (isWalkable(obj, obj.cellX, obj.cellY - 1)) {
                        obj.offsetY = (short)(-obj.speed);
                        obj.cellY--;
                    }
                    break;

                case 2:
                    if (isWalkable(obj, obj.cellX, obj.cellY + 1)) {
                        obj.offsetY = (short)obj.speed;
                        obj.cellY++;
                    }
                    break;

                case 1:
                    if (isWalkable(obj, obj.cellX + 1, obj.cellY)) {
                        obj.offsetX = (short)obj.speed;
                        obj.cellX++;
                    }
                    break;

                case 3:
                    if (isWalkable(obj, obj.cellX - 1, obj.cellY)) {
                        obj.offsetX = (short)(-obj.speed);
                        obj.cellX--;
                    }
                    break;
                }
                if (obj.offsetX == 0 && obj.offsetY == 0) {
                    // A blocked step is consumed unless onBlocked returns true, which keeps it for
                    // a retry. For heading 4 and up the step is always consumed.
                    if (obj.heading >= 4 || !onBlocked(obj, lastBlocked)) {
                    	obj.step--;
                    }
                } else {
                    // Restores the old cell, saves the new cell's value and marks the new cell.
                    // markedX and markedY track the marked cell.
                    obj.cells[obj.markedY * obj.mapWidth + obj.markedX] = (byte)obj.coveredCell;
                    obj.coveredCell = (short)obj.cells[obj.cellY * obj.mapWidth + obj.cellX];
                    obj.cells[obj.cellY * obj.mapWidth + obj.cellX] = (byte)(obj.objectId + 10);
                    obj.markedX = obj.cellX;
                    obj.markedY = obj.cellY;
                    obj.step--;
                }
            }
        }
        // Returns true only on frames that shift the pixel position.
        if (obj.offsetX == 0 && obj.offsetY == 0) {
            return false;
        }
        obj.pixelX += obj.offsetX;
        obj.pixelY += obj.offsetY;
        return true;
    }
}
