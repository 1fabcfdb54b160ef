/* Stand-in for JSR-75 PIMList (see PIM.java): only the members ContactsImporter calls. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedAttribute(int field, int attribute);

    void close() throws PIMException;
}
