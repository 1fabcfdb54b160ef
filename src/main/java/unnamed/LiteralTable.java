/*
 * Reads a constant pool from a stream and holds it as two arrays: strings, then longs, each
 * preceded by its count. Callers pass indexes that may carry tag bits in the top two positions.
 * The getters strip those bits, and isShortTag tests them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class LiteralTable {

    public LiteralTable() {
        this(5, 5);
    }

    private LiteralTable(int stringCount, int longCount) {
        strings = new String[stringCount];
        longs = new long[longCount];
    }

    public final long getLong(int index) {
        // Masking with 0x3fffffff clears the two tag bits, so a tagged index such as 0x80000003
        // reads entry 3.
        return longs[index & 0x3fffffff];
    }

    public final String getString(int index) {
        return strings[index & 0x3fffffff];
    }

    public static boolean isShortTag(int index) {
        // True only when bits 31 and 30 are exactly 1 and 0; the patterns 11, 01 and 00 all give
        // false.
        return 0x80000000 == (index & 0xc0000000);
    }

    private int getStringCount() {
        return strings.length;
    }

    private int getLongCount() {
        return longs.length;
    }

    public static LiteralTable read(DataInputStream input) throws IOException {
        int stringCount = input.readInt();
        int longCount = input.readInt();
        // Negative counts are rejected here, before any array is built from them.
        if (stringCount < 0 || longCount < 0) {
            throw new IOException("Invalid constant pool size");
        }
        // All values are read before the table is created. A stream that ends early throws
        // EOFException, and no partial table is returned.
        Vector stringValues = new Vector();
        for (int index = 0; index < stringCount; index++) {
            stringValues.addElement(input.readUTF());
        }

        Vector longValues = new Vector();
        for (int index = 0; index < longCount; index++) {
            longValues.addElement(new Long(input.readLong()));
        }

        LiteralTable pool = new LiteralTable(stringCount, longCount);
        int length = pool.getStringCount();
        for (int index = 0; index < length; index++) {
            pool.strings[index] = (String) stringValues.elementAt(index);
        }

        length = pool.getLongCount();
        for (int index = 0; index < length; index++) {
            pool.longs[index] = ((Long) longValues.elementAt(index)).longValue();
        }

        return pool;
    }

    public String[] strings;
    public long[] longs;
}
