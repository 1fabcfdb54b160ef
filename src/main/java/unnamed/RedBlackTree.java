/*
 * Keeps Node items in a height-balanced binary search tree ordered by compareOrder. In each node,
 * color holds a balance factor rather than a color. add rejects an item equal to an existing one.
 * Otherwise it updates balances along the search path and rebalances only below the deepest node
 * that already leaned. iterator flattens the tree in place into an ascending chain of right links
 * starting at header.right, and the shared NodeIterator consumes that chain. After iterating, the
 * structure is a list rather than a balanced tree.
 */
package unnamed;

// Referenced classes of package unnamed:
//            Node

public final class RedBlackTree {

    /**
     * A sentinel whose right link is the root, or the head of the chain after iterator(). Calling
     * next() advances this link, so reading the iterator to its end empties the tree.
     */
    public RbNode header;

    final class NodeIterator {

        private final RedBlackTree tree;

        /**
         * One instance is created per tree and reused by every iterator() call; it keeps no
         * position of its own.
         */
        NodeIterator() {
            tree = RedBlackTree.this;
        }

        public Node next() {
            Node item = null;
            // Returns the head item and unlinks it; returns null once the chain is used up.
            if (tree.header.right != null) {
                item = tree.header.right.item;
                tree.header.right = tree.header.right.right;
            }
            return item;
        }
    }

    static final class RbNode {

        public Node item;
        public RbNode left;
        public RbNode right;
        // 0 = left side deeper, 1 = balanced, 2 = right side deeper
        public byte color;

        RbNode() {
            item = null;
            color = 1;
        }

        RbNode(Node value) {
            item = value;
            color = 1;
        }

    }

    private NodeIterator cursor;
    /**
     * The last node appended while flattening; iterator() resets it afterwards so the next flatten
     * starts a new chain.
     */
    public RbNode tail;

    public RedBlackTree() {
        cursor = new NodeIterator();
        header = new RbNode();
    }

    public final void clear() {
        // Clearing header.right is what empties the tree; the header's left link is not used
        // elsewhere.
        header.left = null;
        header.right = null;
    }

    public final boolean add(Node item) {
        if (header.right == null) {
            header.right = new RbNode(item);
            return true;
        }
        // pivot tracks the deepest node on the search path whose balance is not 1, starting at the
        // root, and parent tracks the node above it. Only pivot can become too unbalanced, so any
        // rotation is confined to pivot's subtree.
        RbNode parent = header;
        RbNode pivot = header.right;
        RbNode current = header.right;
        do
        {
            int cmp = item.compareOrder(current.item);
            RbNode nextNode;
            RbNode added;
            if (cmp < 0) {
                if ((nextNode = current.left) == null) {
                    added = new RbNode(item);
                    current.left = added;
                } else {
                    if (nextNode.color != 1) {
                        parent = current;
                        pivot = nextNode;
                    }
                    current = nextNode;
                    continue;
                }
            } else {
                // cmp is 0 here, meaning an equal item is already present; the tree is left
                // unchanged.
                if (cmp <= 0) {
                    return false;
                }
                if ((nextNode = current.right) == null) {
                    added = new RbNode(item);
                    current.right = added;
                } else {
                    if (nextNode.color != 1) {
                        parent = current;
                        pivot = nextNode;
                    }
                    current = nextNode;
                    continue;
                }
            }
            int targetColor;
            RbNode walker;
            RbNode child;
            // Every node between pivot and the new node was balanced, because pivot is the deepest
            // one that leaned. Each of them now leans towards the side the search took.
            if (item.compareOrder(pivot.item) < 0) {
                walker = pivot.left;
                child = walker;
                targetColor = 0;
            } else {
                walker = pivot.right;
                child = walker;
                targetColor = 2;
            }
            while (walker != added)
            {
                if (item.compareOrder(walker.item) < 0) {
                    walker.color = 0;
                    walker = walker.left;
                    continue;
                }
                walker.color = 2;
                walker = walker.right;
            }
            // This happens only when no node on the path leaned, so pivot is still the root; its
            // subtree grows by one level.
            if (pivot.color == 1) {
                pivot.color = (byte) targetColor;
            } else if (pivot.color == targetColor) {
                // Single rotation, used when child leans the same way as pivot. Example: adding 1,
                // 2, 3 leaves 1 leaning right with 2 leaning right; 2 becomes the subtree root,
                // and both nodes end balanced.
                if (child.color == targetColor) {
                    current = child;
                    if (targetColor == 2) {
                        pivot.right = child.left;
                        child.left = pivot;
                    } else {
                        pivot.left = child.right;
                        child.right = pivot;
                    }
                    child.color = 1;
                    pivot.color = 1;
                } else {
                    // Double rotation, used when child leans the other way. Child's inner child
                    // becomes the new subtree root, with pivot and child as its two children.
                    if (targetColor == 2) {
                        current = child.left;
                        child.left = current.right;
                        current.right = child;
                        pivot.right = current.left;
                        current.left = pivot;
                    } else {
                        current = child.right;
                        child.right = current.left;
                        current.left = child;
                        pivot.left = current.right;
                        current.right = pivot;
                    }
                    // current's balance taken from the insert's side: 0 leans towards it, 2 away
                    switch (targetColor == 0 ? current.color : 2 - current.color) {
                        // pivot received current's shorter subtree, so pivot leans away from the
                        // insert side and child ends balanced.
                        case 0:
                            pivot.color = targetColor != 0 ? (byte) 0 : (byte) 2;
                            child.color = 1;
                            break;

                        // current is the node just added, so all three nodes end balanced.
                        case 1:
                            child.color = 1;
                            pivot.color = 1;
                            break;

                        // child received current's shorter subtree, so child leans towards the
                        // insert side and pivot ends balanced.
                        case 2:
                            pivot.color = 1;
                            child.color = (byte) targetColor;
                            break;
                    }
                    current.color = 1;
                }
                // The rotated subtree is hung where pivot was; when parent is the header, this
                // replaces the root.
                if (pivot == parent.right) {
                    parent.right = current;
                } else {
                    parent.left = current;
                }
            } else {
                // pivot leaned the other way and is now balanced; the subtree's height does not
                // change.
                pivot.color = 1;
            }
            return true;
        } while (true);
    }

    // Flattens the tree into an in-order list linked through the right references.
    public final NodeIterator iterator() {
        if (header.right != null) {
            appendSubtree(header.right);
            tail = null;
        }
        return cursor;
    }

    private final void append(RbNode current) {
        // Left links are cleared so that the chain is joined only through right links.
        current.left = null;
        if (tail == null) {
            tail = current;
            // The first node appended, the smallest item, becomes the chain's head.
            header.right = current;
        } else {
            tail.right = current;
            tail = tail.right;
        }
    }

    private final void appendSubtree(RbNode current) {
        if (current.left != null) {
            appendSubtree(current.left);
        }
        // In-order walk: left subtree, then the node, then its right subtree. The right link is
        // read before append(current) makes the node the tail, which later appends then overwrite.
        RbNode rightChild = current.right;
        append(current);
        if (rightChild != null) {
            appendSubtree(rightChild);
        }
    }
}
