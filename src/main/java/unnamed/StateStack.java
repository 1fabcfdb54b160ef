package unnamed;

import java.util.Vector;

// Referenced classes of package unnamed:
//            BackButton

public final class StateStack {

    private Vector items;
    private int size;
    private short left;
    private short top;
    private short right;
    private short bottom;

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
            (backbutton = (BackButton) items.elementAt(size - 1)).setBounds(left, top, right, bottom);
            return backbutton;
        }
    }

    public final void setState(int l, int t, int r, int b) {
        left = (short) l;
        top = (short) t;
        right = (short) r;
        bottom = (short) b;
    }
}
