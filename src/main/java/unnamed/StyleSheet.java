package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A style sheet: entries by style class name. A page carries its sheets in
 * Document.styleSheets; the built-in sheet "/xml/styles.bin" holds the default
 * entry of each element, named by the element id.
 */
public final class StyleSheet
{
    /** The built-in sheet of element defaults */
    private static StyleSheet defaults = null;

    /** Entries by name */
    private Hashtable entries = new Hashtable();

    /**
     * Reads a sheet: int entryCount, then per entry a UTF name, int valueCount
     * and per value int property, byte state, byte kind (0 int, 1 string) and
     * the int or UTF value.
     */
    public StyleSheet(DataInputStream in) throws IOException
    {
        int count = in.readInt();
        // A negative count is rejected; 0 gives an empty sheet.
        if (count < 0)
        {
            throw new IOException("Invalid entry count: " + count);
        }
        for (int i = 0; i < count; i++)
        {
            StyleSheetEntry entry = new StyleSheetEntry(in);
            // With a duplicate name, the later entry replaces the earlier one.
            entries.put(entry.name, entry);
        }
    }

    public final int size()
    {
        return entries.size();
    }

    /**
     * Reads the built-in sheet of element defaults through the given class,
     * if the resource is there.
     */
    public static void register(Class owner)
    {
        InputStream in;
        // Without the resource, defaults keeps whatever it held before.
        if ((in = owner.getResourceAsStream("/xml/styles.bin")) != null)
        {
            try
            {
                defaults = new StyleSheet(new DataInputStream(in));
            }
            catch (IOException e)
            {
                // A broken resource leaves no defaults, so styleOf then always returns null.
                defaults = null;
            }
            finally
            {
                try
                {
                    // The stream is closed on success and on failure; an error while closing is
                    // ignored.
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /** Returns the default entry of the element, null if there is none */
    public static StyleSheetEntry styleOf(int elementId)
    {
        if (defaults == null)
        {
            return null;
        }
        // Default entries are keyed by the element id in decimal, e.g. id 12 under "12".
        return (StyleSheetEntry) defaults.entries.get(String.valueOf(elementId));
    }

    /** Returns the style a new element starts with: its default entry */
    public static StyleSheetEntry create(int elementId)
    {
        return styleOf(elementId);
    }

    /** Returns the entry of that name in the last of the sheets that has it */
    public static StyleSheetEntry lookup(Vector sheets, String className)
    {
        if (className == null)
        {
            return null;
        }
        // Searches from the end, so a later sheet overrides an earlier one with the same name.
        for (int i = sheets.size() - 1; i >= 0; i--)
        {
            StyleSheetEntry entry;
            if ((entry = (StyleSheetEntry) ((StyleSheet) sheets.elementAt(i)).entries.get(className)) != null)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the int value of the property in the state (else in the normal
     * state) from the entry, else from the element's default entry;
     * 0x80000000 when unset.
     */
    public static int lookupInt(StyleSheetEntry entry, int elementId, int property, short state)
    {
        // 0x80000000, Integer.MIN_VALUE, marks "unset", so a property cannot store that value
        // itself.
        int value = 0x80000000;
        StyleSheetEntry fallback;
        if (entry != null)
        {
            value = entry.getInt(property, state);
        }
        // The fallback is skipped when entry already is the default entry (as create returns it),
        // so the same entry is not asked twice.
        if (value == 0x80000000 && (fallback = styleOf(elementId)) != null && fallback != entry)
        {
            value = fallback.getInt(property, state);
        }
        return value;
    }

    /** As lookupInt, for string values; null when unset */
    public static String lookupString(StyleSheetEntry entry, int elementId, int property, short state)
    {
        String value = null;
        StyleSheetEntry fallback;
        if (entry != null)
        {
            value = entry.getString(property, state);
        }
        if (value == null && (fallback = styleOf(elementId)) != null && fallback != entry)
        {
            value = fallback.getString(property, state);
        }
        return value;
    }
}
