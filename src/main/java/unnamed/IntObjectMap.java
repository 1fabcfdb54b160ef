/*
 * Maps int keys to objects with open addressing and double hashing, using an int key array beside
 * a parallel value array; key 0 is kept apart. size starts equal to the capacity of 8 and counts
 * down as new keys arrive, so it tracks free slots. When fewer than 30 percent would remain,
 * rehash doubles both arrays and reinserts every key through put.
 */
package unnamed;

public final class IntObjectMap {
    public Object keys;
    public Object[] values;
    public int size;
    // Value for key 0, which cannot live in the table because 0 marks an empty slot
    public Object zeroValue;

    public IntObjectMap() {
        this(8);
    }

    private IntObjectMap(int i) {
        this.size = i;
        keys = new int[this.size];
        values = new Object[this.size];
    }

    public final Object get(int i) {
        if (i == 0) {
            return zeroValue;
        }
        int j = findSlot(i);
        if (((int[]) keys)[j] == 0) {
            return null;
        }
        return values[j];
    }

    public final Object put(int i, Object obj) {
        if (i == 0) {
            Object previous = zeroValue;
            zeroValue = obj;
            return previous;
        }
        int j = findSlot(i);
        if (((int[]) keys)[j] == 0) {
            return putNew(i, obj, j);
        }
        Object previous = values[j];
        ((int[]) keys)[j] = i;
        values[j] = obj;
        return previous;
    }

    // Open addressing with double hashing: step back by probeStep until an empty or matching slot
    private final int findSlot(int i) {
        int j = hashIndex(i);
        if (((int[]) keys)[j] != 0 && i != ((int[]) keys)[j]) {
            int i1 = probeStep(i);
            int j1;
            do {
                if (((int[]) keys)[j = (j1 = j - i1) < 0 ? j1 + ((int[]) keys).length : j1] == 0 || ((int[]) keys)[j] == i) {
                    break;
                }
            } while (true);
        }
        return j;
    }

    private final int capacity() {
        return ((int[]) keys).length;
    }

    /**
     * Example: with 8 slots the sixth new key drops size to 2, and 2*100/8 = 25 is under 30, so
     * the table grows to 16 before that key's slot is searched again.
     */
    private final Object putNew(int i, Object obj, int j) {
        int k = capacity();
        size--;
        if (size * 100 / k < 30) {
            rehash();
            j = findSlot(i);
        }
        ((int[]) keys)[j] = i;
        values[j] = obj;
        return null;
    }

    private final int hashIndex(int i) {
        return (i >>> 1) % capacity();
    }

    /**
     * Capacity is always 8 times a power of two, so capacity minus 2 is even and the odd value
     * (i>>>1|1) never leaves remainder 0. Key 5 in 8 slots starts at slot 2 with step 3, then
     * probes 7, then 4.
     */
    private final int probeStep(int i) {
        return (i >>> 1 | 1) % (capacity() - 2);
    }

    private final void rehash() {
        int[] ai = (int[]) keys;
        Object[] obj = values;
        size = ai.length * 2;
        keys = new int[size];
        values = new Object[size];
        int i = ai.length;
        for (int j = 0; j < i; j++) {
            if (ai[j] != 0) {
                put(ai[j], obj[j]);
            }
        }
    }
}
