/*
 * Stand-in for JSR-75 (javax.microedition.pim), which MicroEmulator lacks: the phone's
 * contacts. Only the members ContactsImporter calls. The contacts are read from the text
 * file named by the system property "ralvenia.contacts", one contact a line:
 *   Formatted Name|sms:+100|mobile:200|home:300|work:400|other:500
 * With no such file the phone has no contacts.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class PIM {
    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    /** Opens the contact list (type 1); other list types are not on this phone. */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != 1)
            throw new PIMException("List type not supported: " + pimListType);
        Vector contacts = new Vector();
        String file = System.getProperty("ralvenia.contacts");
        if (file != null && new java.io.File(file).isFile()) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    String line;
                    while ((line = in.readLine()) != null)
                        if (line.trim().length() > 0)
                            contacts.addElement(StandInContact.parse(line.trim()));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PIMException(e.toString());
            }
        }
        return new StandInContactList(contacts);
    }
}
