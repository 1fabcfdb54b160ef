/* Stand-in for JSR-75 PIMItem (see PIM.java): only the members ContactsImporter calls. */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);

    int getAttributes(int field, int index);
}
