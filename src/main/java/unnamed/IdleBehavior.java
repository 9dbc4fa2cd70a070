/*
 * Moves the walker that the keys control: each start either reverses the heading, when dirty is
 * set, or reads the direction keys to choose a heading and take a one-tile step. Key 5 switches to
 * scene 1 instead, but only for object 0. A blocked move stops the walker and makes the object met
 * turn to face it. Arriving on a tile fires that tile's event or refreshes the scene. The paused
 * flag, set here and cleared only when a step begins, makes each arrival count once.
 */
package unnamed;

public final class IdleBehavior extends Walker {
  public IdleBehavior(GameManager mgr) {
    super(mgr);
  }

  /**
   * Starts dirty-free and paused, so the first start reads input instead of reversing.
   */
  public final boolean init(MapObject entry) {
    entry.dirty = false;
    entry.paused = true;
    this.game.updateWorld();
    return super.init(entry);
  }

  public final void onStart(MapObject entry) {
    if (entry.dirty) {
      entry.step = 1;
      // Headings run 0 to 3, so adding 2 modulo 4 turns the walker around; for example, 1 becomes
      // 3 and 2 becomes 0.
      entry.heading = (byte) ((entry.heading + 2) % 4);
      entry.dirty = false;
    } else {
      entry.step = 1;
      if (Input.isPressed(5, false) && entry.objectId == 0) {
        this.game.switchScene(1, 0);
        entry.step = 0;
      } else if (Input.isPressed(0, true)) {
        entry.heading = 0;
      } else if (Input.isPressed(1, true)) {
        entry.heading = 1;
      } else if (Input.isPressed(2, true)) {
        entry.heading = 2;
      } else if (Input.isPressed(3, true)) {
        entry.heading = 3;
      } else {
        entry.step = 0;
      }
    }

    if (entry.step == 0) {
      entry.setVariant((byte) 0);
    } else {
      entry.setVariant((byte) 1);
      entry.setFacing(entry.heading);
      entry.paused = false;
    }
  }

  public final boolean onBlocked(MapObject entry, int objectId) {
    entry.paused = true;
    entry.setVariant((byte) 0);
    if (objectId >= 0) {
      // The object met turns to face the walker.
      this.game.interact(objectId, (entry.heading + 2) % 4);
    }
    return false;
  }

  public final void onArrive(MapObject entry) {
    // Only a move begun in onStart clears paused, so a repeated arrival without a new step does
    // nothing.
    if (!entry.paused) {
      entry.paused = true;
      if (this.game.triggerEvent(entry.cellX, entry.cellY)) {
        // When an event fires, the input is cleared so held keys do not carry into it.
        Input.clear();
      } else {
        this.game.refreshScene();
      }
    }
  }
}
