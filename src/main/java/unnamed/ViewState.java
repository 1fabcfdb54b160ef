/*
 * Holds a node with start and end values and reports them through ItemHolder, acting as its own
 * parent. A buffered instance records each dependency in an ObjectSet, and setNode empties that
 * set. Dependencies also go to an optional FormElement listener.
 */
package unnamed;

// Referenced classes of package unnamed:
//            ItemHolder, Node, ObjectSet, FormElement

public final class ViewState implements ItemHolder {

    public Node node;
    public int start;
    public int end;
    public ObjectSet buffer;
    public FormElement listener;

    public ViewState() {
        this(false);
    }

    public ViewState(boolean buffered) {
        if (buffered) {
            buffer = new ObjectSet();
        }
    }

    public final void setNode(Node node, int start, int end) {
        if (buffer != null) {
            buffer.clear();
        }
        this.node = node;
        this.start = start;
        this.end = end;
    }

    public final Node getItem() {
        return node;
    }

    public final ItemHolder getParent() {
        return this;
    }

    public final int getPosition() {
        return start;
    }

    public final int getSize() {
        // Returns end itself, not end minus start; for example, start 2 and end 5 give 5.
        return end;
    }

    /**
     * True only for instances built with buffered set to true.
     */
    public final boolean collectsDependencies() {
        if (buffer != null) {
            return true;
        } else {
            return false;
        }
    }

    public final void addIndexDependency(String newValue) {
        // The string is ignored; an index dependency only marks the listener dirty.
        if (listener != null) {
            listener.markDirty();
        }
    }

    public final void addDependency(Node item) {
        if (listener != null) {
            listener.pushPending(item);
        }
        // Unbuffered instances pass the item only to the listener.
        if (buffer != null) {
            buffer.add(item);
        }
    }

}
