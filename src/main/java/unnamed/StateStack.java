/*
 * A last-in, first-out stack of BackButton items kept in a Vector. A shared rectangle set by
 * setBounds is applied to the top item each time peek or pop reads it, so the bounds in force at
 * read time are what that item gets.
 */
package unnamed;

import java.util.Vector;

// Referenced classes of package unnamed:
//            BackButton

public final class StateStack {

    private Vector items;
    /**
     * Mirrors the vector's element count; peek returns null whenever size falls outside 1 through
     * items.size().
     */
    private int size;
    private short x;
    private short y;
    private short width;
    private short height;

    public StateStack() {
        items = new Vector();
        size = 0;
    }

    public final void push(BackButton item) {
        items.addElement(item);
        size++;
    }

    public final BackButton pop() {
        BackButton item = peek();
        // Popping an empty stack returns null and changes nothing.
        if (size > 0) {
            size--;
            items.removeElementAt(size);
        }
        return item;
    }

    public final BackButton peek() {
        if (size <= 0 || size > items.size()) {
            return null;
        } else {
            BackButton backbutton;
            (backbutton = (BackButton) items.elementAt(size - 1)).setBounds(x, y, width, height);
            return backbutton;
        }
    }

    public final void setBounds(int x, int y, int width, int height) {
        // Values are narrowed to short, so anything outside that range wraps; for example, 40000
        // becomes -25536.
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }
}
