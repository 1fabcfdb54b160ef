package unnamed;

public final class NodeStack implements Page {
    public Page source;
    public ListCell pending;

    public NodeStack(Page source) {
        this.source = source;
    }

    public final void attach(ItemHolder holder) {
        this.source.attach(holder);
    }

    public final void reset() {
        this.pending = null;
        this.source.reset();
    }

    public final Node nextNode() {
        Node current;
        Node pushed;
        while ((current = this.popPending()) == null && (pushed = this.source.nextNode()) != null) {
            do {
                this.pending = new ListCell(pushed, this.pending);
            } while ((pushed = this.source.popPending()) != null);
        }
        return current;
    }

    public final Node popPending() {
        if (this.pending != null) {
            Node node = (Node) this.pending.value;
            this.pending = this.pending.next;
            return node;
        }
        return null;
    }
}
