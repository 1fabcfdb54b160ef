/* Stand-in for JSR-75 ContactList (see PIM.java). */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
