package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One named entry of a style sheet: values by (property, state). A value is
 * an int or a string.
 */
public final class StyleSheetEntry
{
    /** The style class name (an element id in decimal for the built-in defaults) */
    public String name;

    private int[] properties;
    private byte[] states;
    private int[] values;
    /** String values; null where the value is an int */
    private String[] strings;

    public StyleSheetEntry(DataInputStream in) throws IOException
    {
        name = in.readUTF();
        int count = in.readInt();
        if (count < 0)
        {
            throw new IOException("Invalid value count: " + count);
        }
        properties = new int[count];
        states = new byte[count];
        values = new int[count];
        strings = new String[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = in.readInt();
            states[i] = in.readByte();
            byte kind = in.readByte();
            if (kind == 1)
            {
                strings[i] = in.readUTF();
            }
            else if (kind == 0)
            {
                values[i] = in.readInt();
            }
            else
            {
                throw new IOException("Invalid value kind: " + kind);
            }
        }
    }

    /**
     * Returns the index of the value of the property in the state, else in
     * the normal state (0); -1 if there is none of that kind.
     */
    private int find(int property, short state, boolean string)
    {
        int normal = -1;
        for (int i = 0; i < properties.length; i++)
        {
            if (properties[i] == property && (strings[i] != null) == string)
            {
                if (states[i] == state)
                {
                    return i;
                }
                if (states[i] == 0 && normal < 0)
                {
                    normal = i;
                }
            }
        }
        return normal;
    }

    /** Returns the int value, or 0x80000000 when unset */
    public final int getInt(int property, short state)
    {
        int index;
        return (index = find(property, state, false)) >= 0 ? values[index] : 0x80000000;
    }

    /** Returns the string value, or null when unset */
    public final String getString(int property, short state)
    {
        int index;
        return (index = find(property, state, true)) >= 0 ? strings[index] : null;
    }
}
