/*
 * Walks a NodeSet with one node of lookahead and turns each node into text or a number, or tests
 * it against a string. resetTo must come first: it stores the holder and fetches the first node,
 * hasNext only checks that held node, and every read returns the held node while fetching the
 * next.
 */
package unnamed;

/**
 * Wraps a NodeSet and reads the values of its nodes one by one.
 */
public final class ValueStream implements NodeSet {

    public NodeSet source;
    public Node current;
    public StringBuffer buffer = new StringBuffer();
    /**
     * Set by resetTo and used for conversions and dependency records; null until then.
     */
    public ItemHolder context; // link to evaluation frame

    public ValueStream(NodeSet set) {
        this.source = set;
    }

    public final String toString() {
        return source + "";
    }

    public final void resetTo(ItemHolder holder) {
        this.context = holder;
        source.resetTo(holder);
        current = source.next();
    }

    public final boolean hasNext() {

        if (current != null) {
            return true;
        } else {
            return false;
        }
    }

    public final String nextString() {
        Node cursor = current;
        current = source.next();
        return TextUtil.collectText(cursor, this.buffer, this.context);
    }

    public final long nextLong() {
        Node node = current;
        current = source.next();
        return TextUtil.collectNumber(node, this.buffer, this.context);
    }

    public final Node next() {
        Node cursor = current;
        current = source.next();
        return cursor;
    }

    /**
     * Must only be called while hasNext is true. For node types 0 and 1073741824 it walks the node
     * and what AxesWalker.findNext yields, matching the text of nodes that pass the NodeSequence
     * test piece by piece: parts ab and c match abc, since index ends at 3, but not abcd. Other
     * types compare the whole text.
     */
    public final boolean matchesString(String defaultText) {

        Node cursor = current, next = null;
        current = source.next();

        switch (cursor.getType()) {
            case 0:
            case 1073741824: {
                // scan children
                Node node;
                int index = 0;

                do {
                    if (NodeSequence.matches(node = next == null ? cursor : next,
                            -1610612736)) {

                        this.context.addDependency(node);
                        String buffer = node.getText();

                        // Stops early when this part is longer than what remains of the string,
                        // which also keeps charAt in range.
                        if (defaultText.length() - index < buffer.length()) {
                            return false;
                        } // not possible to match further

                        // compare leading substrings
                        int length = buffer.length();
                        for (int a = 0; a < length; a++, index++) {
                            if (defaultText.charAt(index) != buffer.charAt(a)) {
                                return false;
                            }
                        }
                    }
                } while ((next = AxesWalker.findNext(cursor, next)) != null);

                if (index == defaultText.length()) {
                    return true;
                }
                return false;
            }

            default: {

                this.context.addDependency(cursor);
                return defaultText.equals(cursor.getText());
            }
        }
    }

}
