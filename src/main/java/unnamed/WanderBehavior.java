package unnamed;

public final class WanderBehavior extends Walker {
  public WanderBehavior(GameManager mgr) {
    super(mgr);
  }

  public final void onStart(MapObject entry) {
    // Alternates a rest (heading 4) with a move in a random direction from 0 to 3.
    entry.heading = (byte) (entry.heading == 4 ?
        GraphicsUtil.randomInt(4) : 4);
    entry.stepping = true;
    // A move lasts 1 to 4 steps, and a rest lasts twice as long.
    entry.step = (byte) (GraphicsUtil.randomInt(4) + 1);
    if (entry.heading == 4) {
      entry.step *= 2;
      entry.setVariant((byte) 0);
    } else {
      entry.setFacing(entry.heading);
      int delta;
      if (entry.heading == 1 || entry.heading == 3) {
        int sign = (entry.heading == 1) ? 1 : -1;
        delta = entry.wanderRange
            - Math.abs(entry.cellX + sign * entry.step - entry.homeX);
      } else {
        int sign = (entry.heading == 0) ? -1 : 1;
        delta = entry.wanderRange
            - Math.abs(entry.cellY + sign * entry.step - entry.homeY);
      }
      // Shortens the move so the object stays within wanderRange of its home tile. For example, range 3,
      // cellX 5, homeX 4, heading 1 and step 4 give |5+4-4| = 5, so step becomes 2.
      if (delta < 0) {
        entry.step += delta;
      }
      entry.setVariant((byte) 1);
    }
  }
}
