/*
 * Lets an int id serve as a Hashtable key: equals and hashCode use id alone, so a key changed for
 * a lookup matches any stored key with the same id.
 */
package unnamed;

/**
 * Hashtable key for id-keyed tables. Equal and hashed by id alone, so a shared key can be
 * re-pointed at another id for each lookup.
 */
public final class FrameKey {
    public int id;

    public FrameKey() {
    }

    public FrameKey(final int id) {
        this.id = id;
    }

    public final boolean equals(final Object o) {
        return o instanceof FrameKey && ((FrameKey) o).id == this.id;
    }

    public final int hashCode() {
        return this.id;
    }
}
