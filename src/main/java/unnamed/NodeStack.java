/*
 * Buffers nodes from another cursor on a linked stack and hands them out last in, first out. peek
 * here removes the node it returns.
 */
package unnamed;

public final class NodeStack implements NodeCursor {
    public NodeCursor source;
    public ListCell pending;

    public NodeStack(NodeCursor source) {
        this.source = source;
    }

    public final void resetTo(ItemHolder holder) {
        this.pending = null;
        this.source.resetTo(holder);
    }

    public final void close() {
        this.pending = null;
        this.source.close();
    }

    public final Node next() {
        Node current;
        Node pushed;
        // When the stack is empty, one node from source.next and each following non-null
        // source.peek result are pushed; for example, A, then B and C, come out as C, B, A.
        while ((current = this.peek()) == null && (pushed = this.source.next()) != null) {
            do {
                this.pending = new ListCell(pushed, this.pending);
            } while ((pushed = this.source.peek()) != null);
        }
        return current;
    }

    public final Node peek() {
        if (this.pending != null) {
            Node node = (Node) this.pending.value;
            this.pending = this.pending.next;
            return node;
        }
        return null;
    }
}
