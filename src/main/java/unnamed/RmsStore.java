/*
 * Buffers one record of a named RecordStore. open(2) loads record 1 into memory and reads from it;
 * open(1) collects writes in a byte buffer, and close() writes that buffer back as record 1. Each
 * open closes first, so a pending write is stored before anything else begins. Every reader and
 * writer catches its exceptions, so callers get defaults instead of failures and must check size()
 * to tell an empty store from real data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One record (record 1) of a named record store, read or written as a data stream. open(2) reads
 * it, open(1) starts writing it and close() stores what was written. A store that cannot be read
 * has size 0, and a failed readInt or readUTF gives 0 or null; failed writes, readFully and
 * close print the error.
 */
public final class RmsStore {
    private String name;
    private DataInputStream in;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private int length;

    public RmsStore(String name) {
        this.name = name;
    }

    /**
     * Mode 2 reads and returns the record's size, 0 when there is none; mode 1 writes.
     */
    public final int open(int mode) {
        // Closing first stores any unfinished write and drops an old reader.
        close();
        this.length = 0;
        try {
            if (mode == 2) {
                // With false, a store that does not exist throws; the catch turns that into size 0
                // with no reader.
                RecordStore rs = RecordStore.openRecordStore(this.name, false);
                try {
                    // Record 1 is taken as the only record; an empty store leaves the reader null.
                    if (rs.getNumRecords() > 0) {
                        byte[] data = rs.getRecord(1);
                        this.length = data == null ? 0 : data.length;
                        this.in = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
                    }
                } finally {
                    rs.closeRecordStore();
                }
            } else {
                // Any mode other than 2 starts a write.
                this.bytes = new ByteArrayOutputStream();
                this.out = new DataOutputStream(this.bytes);
            }
        } catch (Exception e) {
            this.in = null;
        }
        return this.length;
    }

    public final int size() {
        return this.length;
    }

    public final int readInt() {
        try {
            // With no reader the call fails and gives 0, as it does at the end of the data.
            return this.in.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public final String readUTF() {
        try {
            return this.in.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    public final void readFully(byte[] b, int off, int len) {
        try {
            this.in.readFully(b, off, len);
        } catch (Exception e) {
            System.out.println("rms read " + this.name + ":" + e);
        }
    }

    public final void writeInt(int v) {
        try {
            this.out.writeInt(v);
        } catch (Exception e) {
            System.out.println("rms write " + this.name + ":" + e);
        }
    }

    public final void writeUTF(String s) {
        try {
            this.out.writeUTF(s);
        } catch (Exception e) {
            System.out.println("rms write " + this.name + ":" + e);
        }
    }

    public final void write(byte[] b, int len) {
        try {
            this.out.write(b, 0, len);
        } catch (Exception e) {
            System.out.println("rms write " + this.name + ":" + e);
        }
    }

    /**
     * Deletes the whole store.
     */
    public final void clear() {
        close();
        try {
            // Deleting a store that does not exist throws, and that error is ignored.
            RecordStore.deleteRecordStore(this.name);
        } catch (Exception e) {
        }
    }

    /**
     * Stores what was written since open(1) as record 1, then ends reading or writing.
     */
    public final void close() {
        if (this.out != null) {
            try {
                byte[] data = this.bytes.toByteArray();
                RecordStore rs = RecordStore.openRecordStore(this.name, true);
                // The first save adds the record, which becomes record 1 in a new store; later
                // saves overwrite record 1.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                System.out.println("rms close " + this.name + ":" + e);
            }
        }
        // The fields are cleared even when saving failed, so the written data is then gone.
        this.out = null;
        this.bytes = null;
        this.in = null;
    }
}
