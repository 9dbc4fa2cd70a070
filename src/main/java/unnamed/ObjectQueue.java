/*
 * Keeps objects in one array with four cursors: head is the entry next takes, size is the end
 * where add writes, count is the number of entries between them, and loop is the script position.
 * get, pickRandom and nextLooped index from the array start and ignore head.
 */
package unnamed;

/**
 * An object list used three ways: a FIFO queue (add, next, count), an indexed list (add, get,
 * size, pickRandom) and a looping script (nextLooped hands out the entries in turn).
 */
public final class ObjectQueue {
    public int size;
    public int count;
    private int head;
    private int loop;
    private Object[] items;

    public ObjectQueue(int capacity) {
        this.items = new Object[capacity];
    }

    /**
     * Uses the given array itself as storage, full and ready to loop.
     */
    public ObjectQueue(Object[] items) {
        this.items = items;
        this.size = this.count = items.length;
    }

    public final void add(Object o) {
        if (this.size == this.items.length) {
            // Drop what the queue has handed out before growing.
            Object[] grown = new Object[this.count * 2 + 8];
            // Only the count entries from head on are copied, into an array of count*2+8, so 4
            // waiting entries give capacity 16.
            System.arraycopy(this.items, this.head, grown, 0, this.count);
            this.items = grown;
            this.size = this.count;
            this.head = 0;
        }
        this.items[this.size++] = o;
        this.count++;
    }

    /**
     * Takes the oldest entry off the queue, or null when it is empty.
     */
    public final Object next() {
        if (this.count == 0) {
            return null;
        }
        Object o = this.items[this.head];
        this.items[this.head++] = null;
        if (--this.count == 0) {
            // Once the queue is empty, the array is reused from its start.
            this.head = this.size = 0;
        }
        return o;
    }

    public final Object get(int i) {
        return this.items[i];
    }

    public final void clear() {
        for (int i = 0; i < this.size; i++) {
            this.items[i] = null;
        }
        this.size = this.count = this.head = this.loop = 0;
    }

    public final Object pickRandom() {
        return this.items[GraphicsUtil.randomInt(this.size)];
    }

    /**
     * The next entry of a looping script: after the last one it starts again from the first.
     */
    public final Object nextLooped() {
        Object o = this.items[this.loop];
        // size must be above 0; with 3 entries the script gives 0, 1, 2, 0 and so on.
        this.loop = (this.loop + 1) % this.size;
        return o;
    }
}
