/* Stand-in for JSR-75 Contact (see PIM.java). */
package javax.microedition.pim;

public interface Contact extends PIMItem {
}
