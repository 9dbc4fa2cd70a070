/*
 * Key holding an id, two flags and a payload, whose equals and hashCode use only id. Two keys with
 * the same id are equal and hash alike whatever their flags or payload, and any object that is not
 * an EntryKey compares unequal.
 */
package unnamed;

public final class EntryKey {
    public int id;
    public boolean persistent;
    public boolean locked;
    public Object[] payload;

    public EntryKey(final int id, final boolean persistent,
                     final boolean locked,
                     final Object[] payload) { super();
        this.id = id;
        this.persistent = persistent;
        this.locked = locked;
        this.payload = payload; }

    public final boolean equals(final Object thatObject) {
        if (thatObject instanceof EntryKey) {
            final EntryKey thatEntryKey;
            if (((thatEntryKey = (EntryKey) thatObject)
                     .id == this.id)) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    public final int hashCode() {
        return this.id;
    }

}
