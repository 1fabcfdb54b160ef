package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supports binary storage of generic records.
 */
public abstract class CacheStore {

    /**
     * The name of the record store.
     */
    public String name;

    /**
     * Constructs a CacheStore.
     */
    public CacheStore(String name) {
        this.name = name;
    }

    /**
     * All changes made to the instance of this class are persisted to
     * the underlying storage system.
     */
    public final synchronized void flush() {
        // flush is flushAll(true); implementations receive the flag through doFlush.
        flushAll(true);
    }

    /**
     * Flushes any underlying buffers.
     */
    public final synchronized void flushAll(boolean b) {
        doFlush(b);
    }

    public abstract void doFlush(boolean b);

    /**
     * Checks whether flushing is required.
     *
     * @return true if this Store is persisted
     */
    public boolean isPersistent() {
        // Default is false; stores that persist their changes override this.
        return false;
    }

    public abstract void delete(String name);

    /**
     * Checks whether the store with the given name exists.
     *
     * @param name
     *
     * @return true if the store exists
     */
    public static final boolean exists(String name) {
        // The static helpers delegate to RecordStorage and act on stores by name, not on this
        // instance.
        return RecordStorage.recordStoreExists(name);
    }

    /**
     * Returns the size of the named store.
     */
    public abstract int size(String sourceName)
            throws IOException;

    /**
     * Gets an InputStream for reading the store specified by the name.
     *
     * @param source
     *
     * @return an InputStream for reading
     */
    public final synchronized InputStream open(String source)
            throws IOException {
        // Callers go through open so the store lock is held while openStream runs.
        return openStream(source);
    }

    public abstract InputStream openStream(String sourceName)
            throws IOException;

    public final synchronized boolean write(String name,
                InputStream in, int sz, boolean isHttp) throws IOException {
        // Callers go through write so the store lock is held while writeStream runs.
        return writeStream(name, in, sz, isHttp);
    }

    /**
     * Writes the content of the given stream into the store specified by the name.
     *
     * @param sourceName
     * @param in
     * @param sz
     * @param isHttp
     *
     * @return the result of the write
     */
    public abstract boolean writeStream(String sourceName,
                InputStream in, int sz, boolean isHttp) throws IOException;

    public static final CacheStore getStore(String name) {
        return RecordStorage.getStorage(name);
    }

    /**
     * Returns the total size reported by the record storage.
     */
    public static final int getCapacity() {
        return RecordStorage.getTotalSize();
    }

    /**
     * Closes all stores.
     */
    public static final synchronized void clearAll() {
        // Locks on the class object, not on any store instance.
        RecordStorage.closeAll();
    }

    /**
     * Deletes all stores.
     */
    public static final void purge() {
        RecordStorage.deleteAllStores();
    }

}
