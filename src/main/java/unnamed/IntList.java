/*
 * Keeps ints in an array that grows on add. push, pop and peek all work at its end, so the list
 * and the stack are the same data.
 */
package unnamed;

/**
 * A growable int list that is also used as a stack.
 */
public final class IntList {
    public int size;
    private int[] data;

    public IntList(int capacity) {
        this.data = new int[capacity];
    }

    public final void add(int v) {
        if (this.size == this.data.length) {
            // Doubling plus one also grows a list made with capacity 0.
            int[] grown = new int[this.size * 2 + 1];
            System.arraycopy(this.data, 0, grown, 0, this.size);
            this.data = grown;
        }
        this.data[this.size++] = v;
    }

    public final int get(int i) {
        return this.data[i];
    }

    public final void clear() {
        this.size = 0;
    }

    public final void push(int v) {
        add(v);
    }

    /**
     * pop and peek need size above 0.
     */
    public final int pop() {
        return this.data[--this.size];
    }

    public final int peek() {
        return this.data[this.size - 1];
    }
}
