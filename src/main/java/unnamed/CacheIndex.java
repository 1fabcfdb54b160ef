/*
 * Keeps one shared index of cache entries keyed by URI, with running totals of all indexed bytes
 * and of bytes held in media stores. It persists the index through a version record and a
 * fixed-length control record of entry metadata. load must run first: if the stored format code or
 * runner version differs, reset wipes everything; otherwise add rebuilds the index from the
 * control record. makeRoom frees space before a new entry is admitted, evict and detach keep the
 * totals in step, and saveEntries writes the index back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

import ralvenia.RalveniaBrowser;

public final class CacheIndex {
    private static CacheIndex instance;
    private PageEngine engine;
    /**
     * Set by readVersion. With no version record these stay 0 and the empty string, which load
     * treats as a mismatch.
     */
    private int formatCode = 0;
    private String storedVersion = "";
    private CacheStore versionStore;
    private CacheStore controlStore;
    /**
     * Sum of size over indexed entries; mediaSize counts only those whose isStoreAvailable was
     * true when added.
     */
    private int cacheSize;
    private int mediaSize;
    private Hashtable entries = new Hashtable();
    /**
     * Byte ceiling for makeRoom. Any write failure sets it to 0; after that updateMaxSize does
     * nothing, and makeRoom always returns false because the overflow then exceeds cacheSize.
     */
    private static int maxSize = 1475000;
    /**
     * Length of the control record. load replaces it with the stored record's size, so saveEntries
     * pads to the same length it read.
     */
    private static int controlSize = 25000;

    /**
     * Created on the first call and registered as CacheEntry.cacheManager.
     */
    public static CacheIndex getInstance() {
        if (instance == null) {
            instance = new CacheIndex();
            CacheEntry.cacheManager = instance;
        }
        return instance;
    }

    private CacheIndex() {
        this.versionStore = CacheStore.getStore("version");
        this.controlStore = CacheStore.getStore("cacheControl");
    }

    // Create from existing entry, or new if not cached
    public final CacheEntry entryFor(Uri uri) {
        // A fresh entry is returned without being indexed; only add puts entries into the table.
        CacheEntry e = this.getEntry(uri);
        return e != null ? e : new CacheEntry(uri);
    }

    /**
     * Same lookup as entryFor, plus a refresh from the open connection. IOException from that
     * refresh propagates, and nothing is indexed here.
     */
    public final CacheEntry loadEntry(Uri uri, StreamConnection conn) throws IOException {
        CacheEntry e = this.getEntry(uri);
        if (e == null) {
            e = new CacheEntry(uri);
        }
        e.updateFromConnection(conn);
        return e;
    }

    private static boolean writeRecord(String name, CacheStore store, byte[] data) throws IOException {
        return store.write(name, new ByteArrayInputStream(data), data.length, false);
    }

    /**
     * The record holds a skipped marker byte, the int format code and a UTF version string,
     * matching writeVersion. IO errors are printed and swallowed, leaving the fields unchanged.
     */
    private void readVersion() {
        InputStream ios = null;
        DataInputStream dis = null;
        try {
            try {
                ios = this.versionStore.open("version");
                if (ios != null) {
                    dis = new DataInputStream(ios);
                    dis.readByte();  // version marker
                    this.formatCode = dis.readInt();
                    this.storedVersion = dis.readUTF();
                }
            } finally {
                if (ios != null) ios.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (dis != null) dis.close(); } catch (IOException ignored) {}
        }
    }

    private void writeVersion() {
        DataOutputStream dos = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeByte(1);
            dos.writeInt(-1494180297);
            // A null runner version is stored as the empty string, which is also what load
            // compares against in that case.
            if (RalveniaBrowser.RUNNER_VERSION == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(RalveniaBrowser.RUNNER_VERSION);
            }
            this.writeRecord("version", this.versionStore, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (dos != null) dos.close(); } catch (IOException ignored) {}
        }
    }

    private void writeControl() {
        try {
            // The record is zero-filled, so its first byte reads back as false in load's
            // readBoolean loop and decodes as an empty entry list.
            byte[] buf = new byte[controlSize];
            buf[0] = 0;
            this.writeRecord("cacheControl", this.controlStore, buf);
        } catch (IOException e) {
            maxSize = 0;
            e.printStackTrace();
        }
    }

    public final void load(PageEngine engine) throws IOException {
        this.engine = engine;
        InputStream ios = null;
        try {
            this.readVersion();
            if (this.formatCode != -1494180297 || !this.storedVersion.equals(RalveniaBrowser.RUNNER_VERSION == null ? "" : RalveniaBrowser.RUNNER_VERSION)) {
                this.reset();
            } else {
                ios = this.controlStore.open("cacheControl");
                controlSize = this.controlStore.size("cacheControl");
                this.cacheSize = 0;
                this.mediaSize = 0;
                if (ios != null) {
                    DataInputStream dis = new DataInputStream(ios);
                    // Each entry is preceded by true; the trailing false from saveEntries, or the
                    // zero padding, ends the loop.
                    while (dis.readBoolean()) {
                        CacheEntry e;
                        if ((e = CacheEntry.readEntry(dis)) == null) continue;
                        // Passing fromStore=true lets committed entries through add, which would
                        // otherwise refuse them.
                        this.add(e, true);
                    }
                    dis.close();
                }
                this.updateMaxSize();
            }
        } catch (IOException e) {
            // A corrupt or truncated control record leaves the index empty, wipes storage and
            // writes a fresh empty list.
            this.entries.clear();
            this.cacheSize = 0;
            this.reset();
            this.saveEntries();
        } finally {
            try {
                if (ios != null) ios.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void reset() {
        CacheStore.purge();
        this.writeVersion();
        this.writeControl();
        this.updateMaxSize();
    }

    /**
     * This only ever lowers the cap: cacheSize + available/2 never exceeds cacheSize + available,
     * which is already within maxSize. Example: cacheSize 200000, capacity 1000000 and maxSize
     * 1475000 give 1200000, which fits, so maxSize becomes 700000.
     */
    public final void updateMaxSize() {
        if (maxSize == 0) return;
        int available = CacheStore.getCapacity();
        if (available + this.cacheSize > maxSize) return;
        maxSize = this.cacheSize + (available >> 1);
    }

    public final void saveEntries() throws IOException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            Enumeration e = this.entries.elements();
            while (e.hasMoreElements()) {
                CacheEntry ce = (CacheEntry) e.nextElement();
                dos.writeBoolean(true);
                ce.writeFields(dos);
            }
            dos.writeBoolean(false);
            dos.close();
            baos.close();

            // Padding keeps the record length fixed. Longer metadata is not written, and maxSize
            // drops to 0, so makeRoom refuses new entries.
            byte[] controlBuf = new byte[controlSize];
            byte[] data = baos.toByteArray();
            if (data.length > controlBuf.length) {
                maxSize = 0;
                return;
            }
            System.arraycopy(data, 0, controlBuf, 0, data.length);
            this.writeRecord("cacheControl", this.controlStore, controlBuf);
        } catch (IOException e) {
            maxSize = 0;
        }
    }

    public final void removeAll() {
        Enumeration e = this.entries.elements();
        while (e.hasMoreElements()) {
            CacheEntry ce = (CacheEntry) e.nextElement();
            this.evict(ce);
        }
    }

    /**
     * Matches on the URL's string form; an empty prefix evicts every entry.
     */
    public final void removeByPrefix(String prefix) {
        Enumeration e = this.entries.elements();
        while (e.hasMoreElements()) {
            CacheEntry ce = (CacheEntry) e.nextElement();
            String urlStr = ce.url.toString();
            if (!urlStr.startsWith(prefix)) continue;
            this.evict(ce);
        }
    }

    /**
     * Returns false without changing anything when the overflow cannot be covered. 512 bytes of
     * slack are added to every admission. Example: maxSize 700000, cacheSize 690000 and a new size
     * of 20000 give needed 710512, an overflow of 10512 bytes.
     */
    public final boolean makeRoom(CacheEntry newEntry) throws IOException {
        int adjustedMax = maxSize;
        int needed = this.cacheSize + newEntry.size + 512;
        if (needed > adjustedMax) {
            needed -= adjustedMax;
            if (needed > this.cacheSize) return false;

            // Pass 1: committed entries that have expired
            Vector stale = new Vector();
            for (Enumeration e = this.entries.elements(); needed > 0 && e.hasMoreElements(); ) {
                CacheEntry ce = (CacheEntry) e.nextElement();
                if (!ce.isCommitted() || !ce.isExpired()) continue;
                needed -= ce.size;
                stale.addElement(ce);
            }
            // Pass 2: entries with a higher priority value
            for (Enumeration e = this.entries.elements(); needed > 0 && e.hasMoreElements(); ) {
                CacheEntry ce = (CacheEntry) e.nextElement();
                if (!ce.isCommitted() || ce.isExpired() || ce.getPriority() <= newEntry.getPriority()) continue;
                needed -= ce.size;
                stale.addElement(ce);
            }
            // Pass 3: same-priority entries expiring earlier
            for (Enumeration e = this.entries.elements(); needed > 0 && e.hasMoreElements(); ) {
                CacheEntry ce = (CacheEntry) e.nextElement();
                if (!ce.isCommitted() || ce.isExpired() || ce.getPriority() != newEntry.getPriority() || ce.expiresAt >= newEntry.expiresAt) continue;
                needed -= ce.size;
                stale.addElement(ce);
            }
            if (needed > 0) return false;

            // needed was used up while collecting, so the overflow is recomputed; eviction stops
            // as soon as it is covered.
            int remaining = this.cacheSize + newEntry.size + 512 - adjustedMax;
            for (int i = 0; i < stale.size() && remaining > 0; ++i) {
                CacheEntry ce = (CacheEntry) stale.elementAt(i);
                remaining -= ce.size;
                this.evict(ce);
            }
        }

        // Media store overflow handling
        if (this.mediaSize + newEntry.size > 250000) {
            Enumeration e = this.entries.elements();
            while (this.mediaSize + newEntry.size > 250000 && e.hasMoreElements()) {
                CacheEntry ce = (CacheEntry) e.nextElement();
                if (!ce.isStoreAvailable()) continue;
                if (ce.isCommitted() && ce.isExpired()) {
                    this.evict(ce);
                    continue;
                }
                if (ce.getPriority() > newEntry.getPriority()) {
                    ce.flush();
                    this.mediaSize -= ce.size;
                    continue;
                }
                if (ce.expiresAt >= newEntry.expiresAt) continue;
                ce.flush();
                this.mediaSize -= ce.size;
            }
        }
        return true;
    }

    public final CacheEntry getEntry(Uri url) {
        return (CacheEntry) this.entries.get(url);
    }

    /**
     * size is read before discard. The flags are cleared so add would reject this object, and the
     * totals shrink only if the URL was actually indexed.
     */
    public final void evict(CacheEntry entry) {
        int size = entry.size;
        entry.discard();
        entry.setDiskBacked(false);
        entry.setStorable(false);
        CacheEntry removed = (CacheEntry) this.entries.remove(entry.url);
        if (removed == null) return;
        this.cacheSize -= size;
        if (removed.isStoreAvailable()) {
            removed.flush();
            this.mediaSize -= size;
        }
    }

    /**
     * Unlike evict, this neither discards nor flushes the entry and leaves mediaSize unchanged.
     */
    public final void detach(CacheEntry entry) {
        int size = entry.size;
        entry.setDiskBacked(false);
        entry.setStorable(false);
        CacheEntry removed = (CacheEntry) this.entries.remove(entry.url);
        if (removed == null) return;
        this.cacheSize -= size;
    }

    /**
     * An entry is rejected when its URL is already indexed, when it is not storable or not
     * disk-backed, or when it is committed and not being loaded from the control record.
     */
    public final void add(CacheEntry entry, boolean fromStore) throws IOException {
        CacheEntry existing = this.getEntry(entry.url);
        if (existing != null) return;
        if (!entry.isStorable()) return;
        if (!entry.isDiskBacked()) return;
        if (entry.isCommitted() && !fromStore) return;
        int size = entry.size;
        this.entries.put(entry.url, entry);
        this.cacheSize += size;
        if (entry.isStoreAvailable()) {
            this.mediaSize += size;
        }
    }

    /**
     * Only mediaSize is zeroed; cacheSize and the indexed entries are left as they are.
     */
    public final void resetMediaSize() {
        CacheStore.clearAll();
        this.mediaSize = 0;
    }
}
