package unnamed;

public final class WanderBehavior extends Walker {
  public WanderBehavior(GameManager mgr) {
    super(mgr);
  }

  public final void onStart(MapObject entry) {
    // Alternates a rest (layer 4) with a move in a random direction from 0 to 3.
    entry.layer = (byte) (entry.layer == 4 ?
        GraphicsUtil.randomInt(4) : 4);
    entry.highlighted = true;
    // A move lasts 1 to 4 steps, and a rest lasts twice as long.
    entry.step = (byte) (GraphicsUtil.randomInt(4) + 1);
    if (entry.layer == 4) {
      entry.step *= 2;
      entry.setVariant((byte) 0);
    } else {
      entry.setStage(entry.layer);
      int delta;
      if (entry.layer == 1 || entry.layer == 3) {
        int sign = (entry.layer == 1) ? 1 : -1;
        delta = entry.param
            - Math.abs(entry.cellX + sign * entry.step - entry.tileX);
      } else {
        int sign = (entry.layer == 0) ? -1 : 1;
        delta = entry.param
            - Math.abs(entry.cellY + sign * entry.step - entry.tileY);
      }
      // Shortens the move so the object stays within param of its home tile. For example, param 3,
      // cellX 5, tileX 4, direction 1 and step 4 give |5+4-4| = 5, so step becomes 2.
      if (delta < 0) {
        entry.step += delta;
      }
      entry.setVariant((byte) 1);
    }
  }
}
