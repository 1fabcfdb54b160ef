/* Stand-in for the phone's contact list (see PIM.java). */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

final class StandInContactList implements ContactList {
    private final Vector contacts;

    StandInContactList(Vector contacts) {
        this.contacts = contacts;
    }

    public Enumeration items() {
        return contacts.elements();
    }

    /** The stand-in phone keeps the formatted name (105) and telephone numbers (115). */
    public boolean isSupportedField(int field) {
        return field == StandInContact.FORMATTED_NAME || field == StandInContact.TEL;
    }

    public boolean isSupportedAttribute(int field, int attribute) {
        return isSupportedField(field) && (attribute == 0 || field == StandInContact.TEL);
    }

    public void close() {
    }
}
