/*
 * Wraps one RMS record store, named by the inherited name, and keeps its bytes in memory in data.
 * openStream reads record 1, or the remembered record id, into data. writeStream and doFlush write
 * data back, adding or overwriting a single record. The static cache maps store names to instances
 * and is shared by closeAll, deleteStore and deleteAllStores. getStorage returns a cached instance
 * when one exists; otherwise it returns a new instance, which this method does not add to the
 * cache.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStorage extends CacheStore {

    /**
     * -1 means no record id is known yet. In that case reads take record 1, and writes either add
     * the first record or overwrite record 1.
     */
    private int recordId;
    public int length;
    public byte[] data;
    /**
     * Shared by all instances. closeAll casts every value to RecordStorage, so only RecordStorage
     * instances may be stored in it.
     */
    public static Hashtable cache = new Hashtable();

    public RecordStorage(String name) {
        super(name);
        recordId = -1;
        length = 0;
    }

    public static CacheStore getStorage(String key) {
        CacheStore cached;
        if ((cached = (CacheStore) cache.get(key)) != null) {
            return cached;
        } else {
            return new RecordStorage(key);
        }
    }

    /**
     * Acts on this instance's own name; the key argument is not used.
     */
    public final void delete(String key) {
        data = null;
        cache.remove(name);
        recordId = -1;
        deleteStore(name);
    }

    /**
     * Returns the length recorded by the last read, open or write, without querying the store; it
     * is 0 before any of these.
     */
    public final int size(String key) throws IOException {
        return length;
    }

    public final boolean isPersistent() {
        if (data != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the in-memory bytes back to the store. A failed write drops them. When success is
     * true, they are also dropped after writing, so the next openStream reads from the store
     * again.
     */
    public final void doFlush(boolean success) {
        if (data != null) {
            try {
                writeData(data);
            } catch (Exception e) {
                data = null;
            }
            if (success) {
                data = null;
            }
        }
    }

    public static synchronized void closeAll() {
        if (cache.size() == 0) {
            return;
        }
        RecordStorage storage;
        // The loop's update clause calls flushAll(false) on each instance right after it is
        // fetched.
        for (Enumeration stores = cache.elements(); stores.hasMoreElements(); storage.flushAll(false)) {
            storage = (RecordStorage) stores.nextElement();
        }

    }

    public final boolean writeStream(String name, InputStream stream,
            int maxLength, boolean compress) throws IOException {
        // At most maxLength bytes are kept; the name and compress arguments are not used.
        data = TextUtil.readAtMost(stream, maxLength);
        return writeData(data);
    }

    public final InputStream openStream(String name) throws IOException {
        // Returns null when the bytes are neither held in memory nor present in a store of this
        // name.
        if (!exists()) {
            return null;
        }
        if (data != null) {
            length = data.length;
            return new ByteArrayInputStream(data);
        }
        // The bytes read are kept in data, so later opens are served from memory until doFlush or
        // a delete drops them.
        data = readData();
        if (data == null) {
            return null;
        } else {
            return new ByteArrayInputStream(data);
        }
    }

    public static boolean recordStoreExists(String name) {
        // listRecordStores gives null when no stores exist, and that case yields false.
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int index = 0; index < stores.length; index++) {
                if (name.equals(stores[index])) {
                    return true;
                }
            }

        }
        return false;
    }

    private boolean exists() {
        if (data != null) {
            return true;
        } else {
            // Falls back to CacheStore.exists for this store's name.
            return CacheStore.exists(name);
        }
    }

    private byte[] readData() throws IOException {
        byte[] bytes;
        if ((bytes = readRecord(name, recordId)) != null) {
            length = bytes.length;
        } else {
            length = 0;
        }
        return bytes;
    }

    public byte[] readRecord(String storeName, int recordId) throws IOException {
        RecordStore recordStore = null;
        try {
            // The store is opened without being created. A missing store raises
            // RecordStoreNotFoundException, which is mapped to null below.
            if ((recordStore = RecordStore.openRecordStore(storeName, false)) == null) {
                return null;
            }
            // A store with no records returns null instead of trying to read record 1.
            if (recordStore.getNumRecords() <= 0) {
                return null;
            }
            byte[] bytes;
            if (recordId != -1) {
                // getRecord returns null for a record that holds no data; that case is returned as
                // an empty array, not null.
                if ((bytes = recordStore.getRecord(recordId)) == null) {
                    return new byte[0];
                }
            } else {
                // With no known id, record 1 is assumed, which is the first id addRecord hands out
                // in a new store.
                bytes = recordStore.getRecord(1);
            }
            return bytes;
        } catch (RecordStoreFullException e) {
            throw new IOException("Could not read - RecordStore full");
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new IOException("Could not read - General error");
        } finally {
            // The store is closed on every path, including the early returns; a failure to close
            // is ignored.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    public boolean deleteStore(String name) {
        RecordStorage entry;
        // Clears the bytes of whichever instance is registered under this name, which may be a
        // different object from this one.
        if ((entry = (RecordStorage) cache.get(name)) != null) {
            entry.data = null;
        }
        cache.remove(name);
        boolean success;
        try {
            RecordStore.deleteRecordStore(name);
            success = true;
        } catch (Exception e) {
            // success is true in both branches, so the result does not show whether a store was
            // actually deleted.
            success = true;
        }
        return success;
    }

    /**
     * First drops the in-memory bytes of every cached instance and empties the cache. It then
     * deletes every record store except the one named "mookies", which is left untouched.
     */
    public static void deleteAllStores() {
        for (Enumeration stores = cache.elements(); stores.hasMoreElements();) {
            RecordStorage entry;
            if ((entry = (RecordStorage) stores.nextElement()) != null) {
                entry.data = null;
            }
        }

        cache.clear();
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) != null) {
            int count = stores.length;
            for (int index = 0; index < count; index++) {
                String store;
                try {
                    if (!(store = stores[index]).equals("mookies")) {
                        // Exceptions are swallowed for each store separately, so one failed
                        // deletion does not stop the rest.
                        RecordStore.deleteRecordStore(store);
                    }
                } catch (RecordStoreNotFoundException e) {
                } catch (RecordStoreException e) {
                }
            }

        }
    }

    private boolean writeData(byte[] bytes) throws IOException {
        // length is set before writing, so it reflects these bytes even when the write fails.
        length = bytes.length;
        // A failed write stores -1. The next write therefore starts over on record 1 instead of
        // reusing a stale id.
        recordId = writeRecord(name, bytes, recordId);
        if (recordId == -1) {
            return false;
        } else {
            return true;
        }
    }

    public int writeRecord(String storeName, byte[] bytes, int recordId) throws IOException {
        RecordStore recordStore = null;
        try {
            // Unlike readRecord, this opens the store with creation enabled.
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordId == -1) {
                // Example: in a new store, addRecord returns 1. In a store that already has
                // records, record 1 is overwritten and 1 is remembered as the id.
                if (recordStore.getNumRecords() <= 0) {
                    recordId = recordStore.addRecord(bytes, 0, bytes.length);
                } else {
                    recordStore.setRecord(1, bytes, 0, bytes.length);
                    recordId = 1;
                }
            } else {
                recordStore.setRecord(recordId, bytes, 0, bytes.length);
            }
        } catch (RecordStoreFullException e) {
            recordId = -1;
        } catch (RecordStoreNotFoundException e) {
            recordId = -1;
        } catch (RecordStoreNotOpenException e) {
            recordId = -1;
        } catch (InvalidRecordIDException e) {
            // A stale id is retried once with -1, which adds a record or overwrites record 1.
            recordId = writeRecord(storeName, bytes, -1);
        } catch (RecordStoreException e) {
            recordId = -1;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return recordId;
    }

    /**
     * Adds up getSizeAvailable, the free space each store reports, across every store; it does not
     * count the bytes stored. Stores that fail to open are skipped, and no stores gives 0.
     */
    public static int getTotalSize() {
        int total;
        String[] stores;
        try {
            total = 0;
            stores = RecordStore.listRecordStores();
        } catch (Exception e) {
            return 0;
        }
        int i = 0;
        do {
            if (stores == null || i >= stores.length) {
                break;
            }
            try {
                RecordStore rStore = RecordStore.openRecordStore(stores[i], false);
                total += rStore.getSizeAvailable();
                rStore.closeRecordStore();
            } catch (Exception e) {
            }
            i++;
        } while (true);
        return total;
    }

}
