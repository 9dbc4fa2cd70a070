/*
 * Keeps the game's shared data in static Hashtables: sprite sheets, frame tables and walkers by
 * string name, and item definitions, character definitions, flags and the inventory by numeric id
 * wrapped in FrameKey. Numeric lookups set the id of one shared lookupKey and query with it, while
 * every stored entry gets its own new FrameKey, so changing lookupKey never alters a stored key.
 * Read methods rebuild tables from a DataInputStream, and write methods save flag and inventory
 * state in the format readFlags and readInventory expect. Item definitions must be read before the
 * inventory.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceRegistry {
    private static Hashtable drawables;
    private static Hashtable walkers;
    private static Hashtable itemDefs;
    private static Hashtable characterDefs;
    private static Hashtable flags;
    private static Hashtable inventory;
    private static Hashtable images;
    private static FrameKey lookupKey;

    public static void registerDrawable(final String s, final FrameTable frameTable) {
        // The first registration for a name wins; later ones under the same name are ignored.
        if (!ResourceRegistry.drawables.containsKey(s)) {
            ResourceRegistry.drawables.put(s, frameTable);
        }
    }

    public static void registerWalker(final String s, final Walker value) {
        if (!ResourceRegistry.walkers.containsKey(s)) {
            ResourceRegistry.walkers.put(s, value);
        }
    }

    private static void loadImage(final String s) {
        try {
            SpriteSheet set = null;
            // s serves both as the resource path for Image.createImage and as the cache key; a
            // load failure is swallowed and leaves no entry.
            if (!ResourceRegistry.images.containsKey(s)) {
                set = new SpriteSheet(Image.createImage(s), 0);
                ResourceRegistry.images.put(s, set);
            }
        } catch (Exception ex) {
        }
    }

    public static void loadSprite(final String s, final String key, final int n) {
        if (!ResourceRegistry.images.containsKey(key)) {
            // openPackageFile leaves its stream in GraphicsUtil.in and an index in
            // GraphicsUtil.fileIndex for the SpriteSheet constructor to read, after which in is
            // dropped. The package index is the number after the first '_' in key.
            GraphicsUtil.openPackageFile(s, parseKey(key));
            ResourceRegistry.images.put(key, new SpriteSheet(GraphicsUtil.in, GraphicsUtil.fileIndex, n));
            GraphicsUtil.in = null;
        }
    }

    public static void loadSpriteSheet(final String s, final String key, final int n, final int n2) {
        try {
            if (!ResourceRegistry.images.containsKey(key)) {
                GraphicsUtil.openPackageFile(s, parseKey(key));
                // Unlike loadSprite and loadFrame, failures here are caught, so a sheet that fails
                // to load simply stays missing.
                ResourceRegistry.images.put(key, new SpriteSheet(GraphicsUtil.in, GraphicsUtil.fileIndex, n, n2));
                GraphicsUtil.in = null;
                System.gc();
            }
        } catch (Exception ex) {
        }
    }

    public static void loadFrame(final String s, final String key) {
        if (!ResourceRegistry.images.containsKey(key)) {
            GraphicsUtil.openPackageFile(s, parseKey(key));
            ResourceRegistry.images.put(key, new SpriteSheet(GraphicsUtil.in, GraphicsUtil.fileIndex));
            GraphicsUtil.in = null;
        }
    }

    private static void clearImages() {
        ResourceRegistry.images.clear();
        System.gc();
    }

    public static boolean hasItemCount(final int n, final int n2) {
        ResourceRegistry.lookupKey.id = n;
        // Example: with 3 of item 7 held, hasItemCount(7, 2) is true and hasItemCount(7, 4) is
        // false; an item not in the inventory always gives false.
        if (ResourceRegistry.inventory.containsKey(ResourceRegistry.lookupKey) && ((Item) ResourceRegistry.inventory.get(ResourceRegistry.lookupKey)).count >= n2) {
            return true;
        }
        return false;
    }

    public static FrameTable getDrawable(final String s) {
        return (FrameTable) ResourceRegistry.drawables.get(s);
    }

    public static Walker getWalker(final String s) {
        return (Walker) ResourceRegistry.walkers.get(s);
    }

    public static boolean hasFlag(final int id) {
        ResourceRegistry.lookupKey.id = id;
        final EntryKey entryKey;
        if ((entryKey = (EntryKey) ResourceRegistry.flags.get(ResourceRegistry.lookupKey)) != null) {
            // An unknown id reads as false; otherwise the entry's locked state is returned, which
            // takeFlagAction changes.
            return entryKey.locked;
        }
        return false;
    }

    public static void collectItemsByIds(final short[] array, final Vector vector, final int n) {
        vector.removeAllElements();
        // Results follow Hashtable enumeration order, and the break adds each matching item once
        // even if its kind appears several times in array.
        final Enumeration elements = ResourceRegistry.inventory.elements();
        while (elements.hasMoreElements()) {
            final Item item = (Item) elements.nextElement();
            for (int i = 0; i < array.length; ++i) {
                if (item.kind == array[i]) {
                    // subMenu is written on the shared Item object, so it stays set after the
                    // vector is cleared.
                    item.subMenu = (byte) n;
                    vector.addElement(item);
                    break;
                }
            }
        }
    }

    public static SpriteSheet getImage(final String str) {
        try {
            return (SpriteSheet) ResourceRegistry.images.get(str);
        } catch (Exception ex) {
            // Hashtable.get throws on a null name; that case is logged and null is returned, the
            // same result as a missing name.
            System.out.println(new StringBuffer().append("get:").append(ex).append(" :").append(str).toString());
            return null;
        }
    }

    public static SpriteSheet getImageLoaded(final String str) {
        try {
            // A miss triggers a load that treats str as a resource path, then the table is read
            // again, giving null if loading failed.
            if (ResourceRegistry.images.get(str) == null) {
                loadImage(str);
            }
            return (SpriteSheet) ResourceRegistry.images.get(str);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("getImageEx:").append(str).append(" ").append(ex).toString());
            return null;
        }
    }

    private static int parseKey(final String s) {
        final int index;
        // Example: "sheet_12" yields 12, and a key without '_' yields -1.
        if ((index = s.indexOf('_', 0)) < 0) {
            return -1;
        }
        return GraphicsUtil.parseInt(s, index + 1, s.length());
    }

    public static Item getItem(final int id) {
        ResourceRegistry.lookupKey.id = id;
        return (Item) ResourceRegistry.itemDefs.get(ResourceRegistry.lookupKey);
    }

    public static void collectDefinedItems(final short[] array, final Vector vector, final int n) {
        vector.removeAllElements();
        // the id list ends at its first non-positive entry
        for (int i = 0; i < array.length && array[i] > 0; ++i) {
            final Item item;
            if ((item = getItem(array[i])) != null) {
                item.subMenu = (byte) n;
                vector.addElement(item);
            }
        }
    }

    public static CharacterDef getCharacterDef(final int id) {
        ResourceRegistry.lookupKey.id = id;
        return (CharacterDef) ResourceRegistry.characterDefs.get(ResourceRegistry.lookupKey);
    }

    public static void removeImage(final String s) {
        if (s == null) {
            return;
        }
        ResourceRegistry.images.remove(s);
        System.gc();
    }

    public static Object[] takeFlagAction(final int id) {
        ResourceRegistry.lookupKey.id = id;
        final EntryKey entryKey;
        // An entry fires if it is persistent, or if it is not persistent and still unlocked; a
        // missing or spent entry yields null.
        if ((entryKey = (EntryKey) ResourceRegistry.flags.get(ResourceRegistry.lookupKey)) != null && (entryKey.persistent || !entryKey.locked)) {
            // Non-persistent entries lock on first use, so they fire once. Persistent ones toggle
            // locked on every call, so hasFlag alternates between true and false.
            if (!entryKey.persistent) {
                entryKey.locked = true;
            } else {
                entryKey.locked = !entryKey.locked;
            }
            return entryKey.payload;
        }
        return null;
    }

    public static void clearAll() {
        ResourceRegistry.images.clear();
        ResourceRegistry.drawables.clear();
        ResourceRegistry.walkers.clear();
        ResourceRegistry.itemDefs.clear();
        ResourceRegistry.characterDefs.clear();
        ResourceRegistry.flags.clear();
        ResourceRegistry.inventory.clear();
        clearImages();
        System.gc();
        Thread.yield();
    }

    public static void readFlags(final DataInputStream dataInputStream) {
        try {
            // Only updates flags already created by readFlagTable: each id is looked up and its
            // locked state replaced, and an id with no entry raises an exception that ends the
            // read. The format is an int count, then an int id and a boolean locked per flag, as
            // writeFlags writes them.
            for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) {
                ResourceRegistry.lookupKey.id = dataInputStream.readInt();
                ((EntryKey) ResourceRegistry.flags.get(ResourceRegistry.lookupKey)).locked = dataInputStream.readBoolean();
            }
        } catch (Exception ex) {
        }
    }

    public static void readFlagTable(final DataInputStream dataInputStream) {
        // The table is cleared first; a read error ends the loop silently and keeps the entries
        // read so far.
        ResourceRegistry.flags.clear();
        try {
            for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) {
                final int id = dataInputStream.readInt();
                final boolean firstFlag = dataInputStream.readBoolean();
                final boolean secondFlag = dataInputStream.readBoolean();
                final Object[] fields = GraphicsUtil.readFields(dataInputStream);
                ResourceRegistry.flags.put(new FrameKey(id), new EntryKey(id, firstFlag, secondFlag, fields));
            }
        } catch (Exception ex) {
        }
    }

    public static void readInventory(final DataInputStream dataInputStream) {
        ResourceRegistry.inventory.clear();
        try {
            for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) {
                final Item item;
                (item = getItem(dataInputStream.readInt())).count = dataInputStream.readByte();
                item.limit = dataInputStream.readByte();
                ResourceRegistry.inventory.put(new FrameKey(item.id), item);
            }
        } catch (Exception ex) {
        }
    }

    public static void readItemDefs(final DataInputStream dataInputStream) {
        ResourceRegistry.itemDefs.clear();
        try {
            for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) {
                final int id = dataInputStream.readInt();
                final byte kind = dataInputStream.readByte();
                final String name = GraphicsUtil.readUTF(dataInputStream);
                final String description = GraphicsUtil.readUTF(dataInputStream);
                final short price = dataInputStream.readShort();
                final short[] attrs = GraphicsUtil.readShortArray(dataInputStream);
                final short[] look = GraphicsUtil.readShortArray(dataInputStream);
                ResourceRegistry.itemDefs.put(new FrameKey(id), new Item(id, kind, name, description, price, attrs, look));
            }
        } catch (Exception ex) {
        }
    }

    public static void readCharacterDefs(final DataInputStream dataInputStream) {
        ResourceRegistry.characterDefs.clear();
        int i = 0;
        try {
            final int count = dataInputStream.readInt();
            i = 0;
            while (i < count) {
                final int id = dataInputStream.readInt();
                final String name = GraphicsUtil.readUTF(dataInputStream);
                final short[] cells = GraphicsUtil.readShortArray(dataInputStream);
                final short[] values = GraphicsUtil.readShortArray(dataInputStream);
                final short[] stats = GraphicsUtil.readShortArray(dataInputStream);
                final short[] actions = GraphicsUtil.readShortArray(dataInputStream);
                ResourceRegistry.characterDefs.put(new FrameKey(id), new CharacterDef(name, cells, values, stats, actions));
                ++i;
            }
        } catch (Exception ex) {
        }
    }

    public static void writeFlags(final DataOutputStream dataOutputStream) {
        try {
            final Enumeration elements = ResourceRegistry.flags.elements();
            // The count is written before the entries, matching what readFlags reads first.
            dataOutputStream.writeInt(ResourceRegistry.flags.size());
            while (elements.hasMoreElements()) {
                final EntryKey entryKey = (EntryKey) elements.nextElement();
                dataOutputStream.writeInt(entryKey.id);
                dataOutputStream.writeBoolean(entryKey.locked);
            }
        } catch (Exception ex) {
        }
    }

    public static void writeInventory(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(ResourceRegistry.inventory.size());
            final Enumeration elements = ResourceRegistry.inventory.elements();
            while (elements.hasMoreElements()) {
                final Item item;
                dataOutputStream.writeInt((item = (Item) elements.nextElement()).id);
                dataOutputStream.writeByte(item.count);
                dataOutputStream.writeByte(item.limit);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Example: with 97 held, addItem(id, 5) gives 102, which is clamped to 99, and returns true;
     * addItem(id, -97) drops the count to 0 and removes the entry. An id not yet held is added
     * only for positive n, with count and limit reset to 0 first.
     */
    public static boolean addItem(final int id, final int n) {
        ResourceRegistry.lookupKey.id = id;
        final Item item = getItem(id);
        if (!ResourceRegistry.inventory.containsKey(ResourceRegistry.lookupKey) && n > 0) {
            item.count = 0;
            item.limit = 0;
            ResourceRegistry.inventory.put(new FrameKey(id), item);
        }
        item.count += n;
        if (item.count < 1) {
            item.count = 0;
            ResourceRegistry.inventory.remove(ResourceRegistry.lookupKey);
        }
        // The return value is true whenever the count sits at the 99 cap after the change.
        if (item.count >= 99) {
            item.count = 99;
            return true;
        }
        return false;
    }

    static {
        ResourceRegistry.images = new Hashtable();
        ResourceRegistry.drawables = new Hashtable();
        ResourceRegistry.walkers = new Hashtable();
        ResourceRegistry.itemDefs = new Hashtable();
        ResourceRegistry.characterDefs = new Hashtable();
        ResourceRegistry.flags = new Hashtable(179);
        ResourceRegistry.inventory = new Hashtable();
        ResourceRegistry.lookupKey = new FrameKey();
    }
}
