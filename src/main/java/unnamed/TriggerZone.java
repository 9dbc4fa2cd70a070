/*
 * Matches a tile against a zone's points and gives back the zone's commands; every point of the
 * zone shares one command list.
 */
package unnamed;

/**
 * A trigger zone of a scene: tile points (short[2] each) and the commands that stepping on one of
 * them runs.
 */
public final class TriggerZone {
    private Object[] points;
    private Object[] commands;

    public TriggerZone(Object[] points, Object[] commands) {
        this.points = points;
        this.commands = commands;
    }

    /**
     * Scans linearly and returns the zone's command array itself on the first matching point, or
     * null when no point matches.
     */
    public final Object[] match(int x, int y) {
        for (int i = 0; i < this.points.length; i++) {
            short[] p = (short[]) this.points[i];
            if (p[0] == x && p[1] == y) {
                return this.commands;
            }
        }
        return null;
    }
}
