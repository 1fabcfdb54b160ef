/* Stand-in for one contact of the phone (see PIM.java). */
package javax.microedition.pim;

import java.util.Vector;

final class StandInContact implements Contact {
    static final int FORMATTED_NAME = 105;
    static final int TEL = 115;
    private static final String[] KINDS = {"home", "mobile", "sms", "work"};
    private static final int[] KIND_ATTRIBUTES = {0x8, 0x10, 0x100, 0x200};

    private String name;
    private final Vector numbers = new Vector();
    private final Vector attributes = new Vector();

    /** Parses "Name|kind:number|...". */
    static StandInContact parse(String line) {
        StandInContact contact = new StandInContact();
        String[] parts = line.split("\\|");
        contact.name = parts[0].length() > 0 ? parts[0] : null;
        for (int i = 1; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            String kind = colon < 0 ? "" : parts[i].substring(0, colon);
            int attribute = 0;
            for (int k = 0; k < KINDS.length; k++)
                if (KINDS[k].equals(kind))
                    attribute = KIND_ATTRIBUTES[k];
            contact.numbers.addElement(parts[i].substring(colon + 1));
            contact.attributes.addElement(new Integer(attribute));
        }
        return contact;
    }

    public int countValues(int field) {
        if (field == TEL)
            return numbers.size();
        return field == FORMATTED_NAME && name != null ? 1 : 0;
    }

    public String getString(int field, int index) {
        if (field == TEL)
            return (String) numbers.elementAt(index);
        if (field == FORMATTED_NAME && index == 0 && name != null)
            return name;
        throw new IndexOutOfBoundsException("No value " + index + " in field " + field);
    }

    public int getAttributes(int field, int index) {
        // For any field but TEL this gives 0 for every index, with no range check, unlike JSR-75,
        // which throws IndexOutOfBoundsException for an index that holds no value.
        return field == TEL ? ((Integer) attributes.elementAt(index)).intValue() : 0;
    }
}
