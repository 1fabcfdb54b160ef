/*
 * Iterates over one tree axis around a root node, giving one node per nextNode call. The low byte
 * of flags holds the axis number, and bit 0x1000 marks the walk as exhausted. setRoot stores the
 * root and clears both the cursor and the finished bit, so one walker can be reused on a new root.
 * Each call advances current from where the last call stopped, and a null result sets the finished
 * bit so later calls return null until the next setRoot.
 */
package unnamed;

public final class AxesWalker {
    private Node root;
    private Node current;
    // Low byte selects the axis, 0x1000 marks the walk as finished
    private short flags;

    public AxesWalker(short s) {
        flags = s;
    }

    @Override
    public final String toString() {
        return new StringBuffer().append("[AxesWalker:").append(flags & 255).append(']').toString();
    }

    public final Node nextNode() {
        if ((flags & 0x1000) != 0 || root == null) {
            return null;
        }
        switch (flags & 0xff) {
            case 0:
            case 1:
                // Ancestors; axis 1 yields the root itself first
                if (current == null) {
                    current = root;
                    if ((flags & 0xff) == 1) {
                        break;
                    }
                }
                current = current.getTail();
                break;
            case 2:
                // Children from the child list, skipping nodes whose id bits are 24576
                if (current == null) {
                    current = root.getChildList();
                } else {
                    current = current.getNext();
                }
                while (current != null && ConstantPool.indexBits(current.getId()) == 24576) {
                    current = current.getNext();
                }
                break;
            // Walks the root's children through getFirstChild and getNext with no filtering,
            // unlike axis 2.
            case 3:
                if (current == null) {
                    current = root.getFirstChild();
                    break;
                }
                current = current.getNext();
                break;
            case 4:
            case 5:
                // Descendants; axis 5 yields the root itself first
                if (current == null) {
                    if ((flags & 0xff) == 5) {
                        current = root;
                        break;
                    }
                } else if (current.equals(root)) {
                    current = null;
                }
                current = findNext(root, current);
                break;
            // Yields nodes after the root in document order, excluding the root's own subtree. It
            // starts at the root's next sibling, then descends in pre-order and climbs through
            // getTail whenever a branch ends.
            case 6:
                if (current == null) {
                    if (root.getNext() != null) {
                        current = root.getNext();
                        break;
                    }
                    current = root;
                } else if (current.getFirstChild() != null) {
                    current = current.getFirstChild();
                    break;
                } else if (current.getNext() != null) {
                    current = current.getNext();
                    break;
                }
                // Climb until an ancestor with a next sibling is found
                do {
                    current = current.getTail();
                } while (current != null && current.getNext() == null);
                if (current != null) {
                    current = current.getNext();
                }
                break;
            // Yields the root's following siblings via getNext, never the root itself.
            case 7:
                if (current == null) {
                    current = root;
                }
                current = current.getNext();
                break;
            // Axes 8, 11 and 12 set the finished bit before stepping, so each returns at most one
            // node: the root's getTail, its document, or the root itself.
            case 8:
                flags |= 0x1000;
                current = root.getTail();
                break;
            // Yields nodes before the root in reverse document order: a previous sibling's deepest
            // last descendant, otherwise the getTail node. When that node equals the root's own
            // getTail it is skipped and root itself moves up, which changes the root for every
            // later call.
            case 9:
                if (current == null) {
                    current = root;
                }
                while (root != null) {
                    Node node;
                    if ((node = current.getPrevious()) != null) {
                        while ((current = node.getLastChild()) != null) {
                            node = current;
                        }
                        current = node;
                        break;
                    }
                    if ((node = current.getTail()) != root.getTail()) {
                        current = node;
                        break;
                    }
                    current = node;
                    root = root.getTail();
                }
                break;
            // Yields the root's preceding siblings via getPrevious, nearest first.
            case 10:
                if (current == null) {
                    current = root;
                }
                current = current.getPrevious();
                break;
            case 11:
                flags |= 0x1000;
                current = root.getDocument();
                break;
            case 12:
                flags |= 0x1000;
                current = root;
                break;
            default:
                break;
        }
        flags |= current == null ? 0x1000 : 0;
        return current;
    }

    private void reset() {
        flags &= ~0x1000;
        current = null;
    }

    public final void setRoot(Node node) {
        root = node;
        reset();
    }

    public static Node findNext(Node node, Node node2) {
        return findNextNode(node, node2, false);
    }

    /**
     * Returns the pre-order successor of node2 inside node's subtree, or null once the walk would
     * leave it; a null node2 means start at node, and skipSubtree steps over node2's children. For
     * root R with children A (which has child A1) and B: null gives A, A gives A1, A1 climbs to A
     * and takes B, and B climbs to R, which the last check turns into null.
     */
    public static Node findNextNode(Node node, Node node2, boolean skipSubtree) {
        if (node.equals(node2)) {
            return null;
        }
        if (node2 == null) {
            node2 = node;
        }
        if (!skipSubtree && node2.getFirstChild() != null) {
            node2 = node2.getFirstChild();
        } else if (node2.equals(node) || node2.getNext() == null) {
            // Climb until an ancestor below node has a next sibling
            while (node2 != null && !node2.equals(node)) {
                node2 = node2.getTail();
                if (node2 != null && !node2.equals(node) && node2.getNext() != null) {
                    node2 = node2.getNext();
                    break;
                }
            }
        } else {
            node2 = node2.getNext();
        }
        if (node2 != null && node2.equals(node)) {
            return null;
        }
        return node2;
    }
}
