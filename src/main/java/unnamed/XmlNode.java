/*
 * Implements a tree node whose kind and state sit in one packed int, flags. The type values used
 * are multiples of 0x20000000, so they sit above the state bits 0x1FC00000, and getId reads the
 * low part through ConstantPool.lowBits22. Children form a singly linked list: data holds the
 * first child, or a String or char[] for nodes with content, each child links on through
 * nextSibling, and parent points back. Structural edits relink these pointers and then report to
 * the owning Document through applyAttribute with a numeric code. State such as readonly and
 * relevance is pushed down the subtree by setFlagRecursive, with one own bit and one inherited bit
 * per property.
 */
package unnamed;

public class XmlNode extends Node
{
    /**
     * Returned by getTail; attachChild, insertAfter, insertBefore and removeChild keep it in step
     * with the parent's child list.
     */
    public XmlNode parent;
    /**
     * Next child of the same parent, or null at the end of the list; the first child is held in
     * the parent's data.
     */
    public XmlNode nextSibling;

    /**
     * type and bits are OR-ed together, so bits must stay clear of the type field or the stored
     * type changes.
     */
    public XmlNode(int type, int bits)
    {
        this.flags = (type | bits);
    }
    
    public final int getType()
    {
        return typeMask(this.flags);
    }
    
    public final int getId()
    {
        return ConstantPool.lowBits22(this.flags);
    }
    
    public int getExtra()
    {
        // Low bits of the value the owning document keeps for this node; a detached node reads 0.
        return ConstantPool.lowBits22(this.getHandle());
    }
    
    public final void setId(int id)
    {
        // Keeps only the high part of the document-held value via highBits, then ORs id in; both
        // writes go through setHandle, so a node without a document stores nothing.
        this.setHandle(ConstantPool.highBits(this.getHandle()));
        this.setHandle(this.getHandle() | id);
    }
    
    public final Node getPrevious()
    {
        // Scans from the parent's first child until a node's next link is this, so cost grows with
        // the sibling position; null when this is first or has no parent.
        Node parent;
        if ((parent = this.getTail()) != null) {
            Node sibling;
            if ((sibling = parent.getFirstChild()) == this) {
                return null;
            }
            while (sibling.getNext() != this) {
                sibling = sibling.getNext();
            }
            return sibling;
        }
        return null;
    }
    
    // 0 for the same node, 2 / -2 when one node is an ancestor of the other, otherwise -1 or 1 by sibling order.
    public final int compareOrder(final Node node) {
        if (node == this) {
            return 0;
        }
        // Nodes in different documents are ordered by the elements that own their documents, and a
        // document without an owner element sorts first.
        if (this.getDocument() != node.getDocument()) {
            final XmlNode n = this.getDocument().getOwnerElement();
            final Node n2 = node.getDocument().getOwnerElement();
            if (n == null) {
                return -1;
            }
            if (n2 == null) {
                return 1;
            }
            return n.compareOrder(n2);
        }
        else {
            Node left = this;
            Node right = node;
            // Both nodes have type 536870912 and share a parent: walking forward from this,
            // reaching node gives 1 and running off the end gives -1.
            if (left.getType() == 536870912 && right.getType() == 536870912 && left.getTail() == right.getTail()) {
                while (left != null && left != right) {
                    left = left.getNext();
                }
                if (left == null) {
                    return -1;
                }
                return 1;
            }
            else {
                int depth = 0;
                int depth2 = 0;
                // Climbs from this until reaching a node that shares node's parent, counting steps
                // in depth; if that ancestor is node itself, node is an ancestor of this.
                while (left != null && left.getTail() != right.getTail()) {
                    left = left.getTail();
                    ++depth;
                }
                if (left != null) {
                    if (left == right) {
                        return 2;
                    }
                }
                else {
                    // No ancestor of this is a sibling of node, so the climb is repeated from
                    // node; meeting this means this is an ancestor of node.
                    left = this;
                    while (right != null && right.getTail() != left.getTail()) {
                        right = right.getTail();
                        ++depth2;
                    }
                    if (right != null) {
                        if (left == right) {
                            return -2;
                        }
                    }
                    else {
                        // Neither side met the other, and depth and depth2 count climbs that ran
                        // past the root, so their difference is the depth gap. Example: depth 4
                        // and depth2 2 lift this two levels, then both climb together until they
                        // share a parent.
                        right = node;
                        if (depth > depth2) {
                            for (int i = depth - depth2, j = 0; j < i; ++j) {
                                left = left.getTail();
                            }
                        }
                        else if (depth2 > depth) {
                            for (int i = depth2 - depth, j = 0; j < i; ++j) {
                                right = right.getTail();
                            }
                        }
                        while (left.getTail() != right.getTail()) {
                            left = left.getTail();
                            right = right.getTail();
                        }
                    }
                }
                // left and right are now siblings; walking forward from left reaches right only
                // when left comes first (-1), while running off the end gives 1.
                while (left != null && left != right) {
                    left = left.getNext();
                }
                if (left == null) {
                    return 1;
                }
                return -1;
            }
        }
    }
    
    public final Node findChildByNameIndex(final int n) {
        Node child = null;
        // Linear scan for the first child whose id equals n; null when there is none.
        for (child = this.getFirstChild(); child != null && child.getId() != n; child = child.getNext()) {}
        return child;
    }
    
    public final Node findNextSibling(final int n) {
        Node next = null;
        // Starts from the next sibling, so this node itself is never returned.
        for (next = this.nextSibling; next != null && next.getId() != n; next = next.getNext()) {}
        return next;
    }
    
    public final int getFlagMask() {
        // Keeps the seven state bits 0x400000 through 0x10000000 and drops the type and id.
        return this.flags & 0x1FC00000;
    }
    
    public final boolean isReadonly() {
        // True when the own bit 0x400000 or the inherited bit 0x800000 is set, that is, when this
        // node or an ancestor was made readonly.
        return (this.flags & 0xC00000) != 0x0;
    }
    
    public void setReadonly(final boolean val) {
        // Acts only when the own bit changes: setting it pushes 0x800000 to descendants and
        // clearing it withdraws it. Repeating the same value does nothing.
        if (val) {
            if ((this.flags & 0x400000) == 0x0) {
                this.flags |= 0x400000;
                this.setFlagRecursive(8388608, true);
            }
        }
        else if ((this.flags & 0x400000) != 0x0) {
            this.flags &= 0xFFBFFFFF;
            this.setFlagRecursive(8388608, false);
        }
    }
    
    public boolean isVisible() {
        // Visible only when both the own bit 0x1000000 and the inherited bit 0x2000000 are clear.
        return (this.flags & 0x3000000) == 0x0;
    }
    
    public void setRelevant(final boolean val) {
        // The sense is inverted: val false sets the own bit 0x1000000 and pushes 0x2000000 down,
        // and val true clears both. Descendants are only touched when the own bit really changes.
        if (val) {
            if ((this.flags & 0x1000000) != 0x0) {
                this.flags &= 0xFEFFFFFF;
                this.setFlagRecursive(33554432, false);
            }
        }
        else if ((this.flags & 0x1000000) == 0x0) {
            this.flags |= 0x1000000;
            this.setFlagRecursive(33554432, true);
        }
    }
    
    public final boolean isRequired() {
        return (this.flags & 0x4000000) != 0x0;
    }
    
    public void setRequired(final boolean val) {
        // A single bit, 0x4000000, which is not propagated to children.
        if (val) {
            this.flags |= 0x4000000;
        }
        else {
            this.flags &= 0xFBFFFFFF;
        }
    }
    
    public final boolean isValid() {
        // Valid only when 0x8000000 and 0x10000000 are both clear; setValid touches only
        // 0x8000000, so the other bit can still make this false.
        return (this.flags & 0x18000000) == 0x0;
    }
    
    public void setValid(final boolean val) {
        if (val) {
            this.flags &= 0xF7FFFFFF;
        }
        else {
            this.flags |= 0x8000000;
        }
    }
    
    public final void clearModelProperties() {
        // 0xE3FFFFFF clears 0x4000000, 0x8000000 and 0x10000000 in one step.
        this.flags &= 0xE3FFFFFF;
        // The inherited bit is withdrawn from descendants only when this node does not inherit it
        // itself (0x2000000 clear); otherwise they keep it through the ancestor. The readonly pair
        // below follows the same rule.
        if ((this.flags & 0x1000000) != 0x0) {
            this.flags &= 0xFEFFFFFF;
            if ((this.flags & 0x2000000) == 0x0) {
                this.setFlagRecursive(33554432, false);
            }
        }
        if ((this.flags & 0x400000) != 0x0) {
            this.flags &= 0xFFBFFFFF;
            if ((this.flags & 0x800000) == 0x0) {
                this.setFlagRecursive(8388608, false);
            }
        }
    }
    
    public final void setFlagRecursive(final int n, final boolean b) {
        // Applies flag n through propagateFlag first to each child, then to each node from
        // getChildList, and propagateFlag recurses from there.
        for (Node firstChild = this.getFirstChild(); firstChild != null; firstChild = firstChild.getNext()) {
            propagateFlag(firstChild, n, b);
        }
        for (Node next = this.getChildList(); next != null; next = next.getNext()) {
            propagateFlag(next, n, b);
        }
    }
    
    public static void propagateFlag(final Node node, final int n, final boolean b) {
        if (b) {
            // When setting, only a node that lacks n is changed and recursed into, so the walk
            // stops at a subtree that is already marked.
            if ((node.flags & n) == 0x0) {
                node.flags |= n;
                ((XmlNode)node).setFlagRecursive(n, true);
            }
            return;
        }
        // Example: when clearing n = 0x2000000, the test on n >> 1 checks 0x1000000, so a node
        // that turned itself off keeps its subtree marked.
        if ((node.flags & n) != 0x0) {
            node.flags &= ~n;
            // the flag stays set below while the node still carries its own (next lower) bit
            if ((node.flags & n >> 1) == 0x0) {
                ((XmlNode)node).setFlagRecursive(n, false);
            }
        }
    }
    
    public final Node getNext() {
        return this.nextSibling;
    }
    
    public Node getFirstChild() {
        // Only types 0 and 1073741824 keep children in data; while isDirty is true data holds a
        // String instead, as getText shows, so no child is returned.
        switch (typeMask(this.flags)) {
            case 0:
            case 1073741824: {
                return this.isDirty() ? null : ((Node)this.data);
            }
            default: {
                return null;
            }
        }
    }
    
    public final Node getLastChild() {
        Node node;
        // Walks the whole sibling chain, so cost grows with the number of children.
        if ((node = this.getFirstChild()) != null) {
            while (node.getNext() != null) {
                node = node.getNext();
            }
        }
        return node;
    }
    
    public Node getTail() {
        return this.parent;
    }
    
    public Document getDocument() {
        // Resolved recursively through parent, so a node with no parent reports no document here.
        return (this.parent != null) ? this.parent.getDocument() : null;
    }
    
    public final String getDescription() {
        // Types 1073741824, 536870912 and -1073741824 are named by ConstantPool.intToString on the
        // full flags, type -1610612736 keeps its name in data, and unknown types give an empty
        // string.
        switch (typeMask(this.flags)) {
            case 0: {
                return "#document";
            }
            case 1073741824:
            case 536870912: {
                return ConstantPool.intToString(this.flags);
            }
            case -1073741824: {
                return ConstantPool.intToString(this.flags);
            }
            case -536870912: {
                return "#comment";
            }
            case 1610612736: {
                return "#text";
            }
            case -1610612736: {
                return (String)this.data;
            }
            case -2147483648: {
                return "#cdata";
            }
            default: {
                return "";
            }
        }
    }
    
    public final String getLabel() {
        // Like getDescription, except that types 1073741824 and 536870912 take their name from the
        // owning document's factory, so they need a document, and -1073741824 maps to "#comment".
        switch (typeMask(this.flags)) {
            case 0: {
                return "#document";
            }
            case 1073741824:
            case 536870912: {
                return this.getDocument().factory.getString(this.flags);
            }
            case -1073741824:
            case -536870912: {
                return "#comment";
            }
            case 1610612736: {
                return "#text";
            }
            case -1610612736: {
                return (String)this.data;
            }
            case -2147483648: {
                return "#cdata";
            }
            default: {
                return "";
            }
        }
    }
    
    public String getText() {
        switch (typeMask(this.flags)) {
            case -2147483648:
            case -1073741824:
            case -536870912:
            case 536870912:
            case 1610612736: {
                // Content may be stored as char[] or as String, and a char[] is turned into a new
                // String on each call.
                return (this.data instanceof char[]) ? new String((char[])this.data) : ((String)this.data);
            }
            case 1073741824: {
                // For this type, text exists only while isDirty is true, when data holds a String
                // rather than children.
                return this.isDirty() ? ((String)this.data) : "";
            }
            default: {
                return "";
            }
        }
    }
    
    public final void setText(final String s) {
        // Type 1610612736 nodes with bit 0x1 keep char[] content: new text is
        // whitespace-normalized and stored, with applyAttribute code 0, only when regionMatches
        // reports a difference.
        if (this.getType() == 1610612736 && (0x1 & this.flags) != 0x0) {
            if (!TextUtil.regionMatches(s, (char[])this.data, 0, ((char[])this.data).length)) {
                this.data = TextUtil.normalizeWhitespace(s, false).toCharArray();
                this.getDocument().applyAttribute((short)0, this);
            }
            return;
        }
        // Other content types fall through, and type 1073741824 does so only while dirty, since
        // otherwise data holds children; every other type ignores the call.
        switch (typeMask(this.flags)) {
            case -2147483648:
            case -1073741824:
            case -536870912:
            case 536870912:
            case 1610612736: {
                break;
            }
            case 1073741824: {
                if (!this.isDirty()) {
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        // The same string causes no change and no notification.
        if (s.equals(this.data)) {
            return;
        }
        // For an attached type 536870912 node whose ConstantPool.lowBits13 of its id is 2, the
        // document's name index moves from the old value to the new one; removeNamed must run
        // before data is overwritten.
        if (this.getTail() != null && this.getType() == 536870912 && ConstantPool.lowBits13(this.getId()) == 2 && this.isAttached()) {
            this.getDocument().removeNamed((TreeNode)this.getTail(), (String)this.data);
            this.getDocument().putNamed((TreeNode)this.getTail(), s);
        }
        this.data = s;
        // The notification code depends on the type: 0 for most types, 1 for -1073741824 and 2 for
        // -536870912.
        switch (typeMask(this.flags)) {
            case -2147483648:
            case 536870912:
            case 1073741824:
            case 1610612736: {
                this.getDocument().applyAttribute((short)0, this);
                break;
            }
            case -1073741824: {
                this.getDocument().applyAttribute((short)1, this);
                break;
            }
            case -536870912: {
                this.getDocument().applyAttribute((short)2, this);
                break;
            }
        }
    }
    
    public final Node copy() {
        // Returns this same instance; deepCopy builds a separate node.
        return this;
    }
    
    public final boolean isAttached() {
        Node node;
        // Climbs parents until a type 0 node; a detached subtree ends in null, so the result is
        // false.
        for (node = this; node != null && node.getType() != 0; node = node.getTail()) {}
        return node != null;
    }
    
    public final Node attachChild(final Node node) {
        // A node that already has a parent is detached first, so it is never in two child lists at
        // once.
        final XmlNode nextSibling = (XmlNode)node;
        if (nextSibling.parent != null) {
            node.getTail().removeChild(node);
        }
        nextSibling.parent = this;
        nextSibling.nextSibling = null;
        XmlNode nextSibling2;
        // With no children, data is either null or holds String content; otherwise node is
        // appended after the last child found by a linear walk.
        if ((nextSibling2 = (XmlNode)this.getLastChild()) == null) {
            // plain string content is turned into a text child first
            if (this.data != null) {
                // The new text node becomes the first child and node follows it, so the old
                // content keeps its place in front.
                this.data = this.getDocument().createStringNode((String)this.data);
                ((XmlNode)this.data).parent = this;
                ((XmlNode)this.data).nextSibling = (XmlNode)node;
            }
            else {
                this.data = node;
            }
        }
        else {
            nextSibling2.nextSibling = (XmlNode)node;
        }
        // Code 4 reports an insertion; removeChild reports code 5.
        this.getDocument().applyAttribute((short)4, node);
        return node;
    }
    
    public final Node insertAfter(final Node node, final Node node2) {
        final XmlNode nextSibling = (XmlNode)node;
        final XmlNode xmlNode = (XmlNode)node2;
        // node2 is the existing child to insert after, and null appends at the end through
        // attachChild.
        if (node2 == null) {
            return this.attachChild(node);
        }
        if (node.getTail() != null) {
            node.getTail().removeChild(node);
        }
        // Splices node between node2 and node2's former successor.
        nextSibling.parent = this;
        nextSibling.nextSibling = xmlNode.nextSibling;
        xmlNode.nextSibling = (XmlNode)node;
        this.getDocument().applyAttribute((short)4, node);
        return node;
    }
    
    public final Node insertBefore(final Node node, final Node node2) {
        final XmlNode child = (XmlNode)node;
        // node2 is the child to insert before, and null appends. When node2 heads the list, node
        // becomes the new head in data; otherwise the list is scanned for node2's predecessor.
        if (node2 == null) {
            return this.attachChild(node);
        }
        if (node.getTail() != null) {
            node.getTail().removeChild(node);
        }
        child.parent = this;
        if (node2 == this.data) {
            child.nextSibling = (XmlNode)this.data;
            this.data = node;
        }
        else {
            XmlNode nextSibling;
            for (nextSibling = (XmlNode)this.data; nextSibling.nextSibling != node2; nextSibling = nextSibling.nextSibling) {}
            if (nextSibling != null) {
                nextSibling.nextSibling = child;
                child.nextSibling = (XmlNode)node2;
            }
        }
        this.getDocument().applyAttribute((short)4, node);
        return node;
    }
    
    public Node removeChild(final Node node) {
        final XmlNode xmlNode = (XmlNode)node;
        // When node is the head, data moves to its successor; otherwise the predecessor is found
        // by a scan and bypasses it. If node is not found, the list stays as it was, but node's
        // links are still cleared and code 5 is still sent.
        if (this.data == node) {
            this.data = xmlNode.nextSibling;
        }
        else {
            XmlNode nextSibling;
            for (nextSibling = (XmlNode)this.data; nextSibling != null && nextSibling.nextSibling != node; nextSibling = nextSibling.nextSibling) {}
            if (nextSibling != null) {
                nextSibling.nextSibling = xmlNode.nextSibling;
            }
        }
        xmlNode.nextSibling = null;
        xmlNode.parent = null;
        this.getDocument().applyAttribute((short)5, node);
        return node;
    }
    
    public Node addAttribute(final Node node) {
        // The base node has no attribute storage: both attribute methods throw RuntimeException,
        // and getChildList returns null.
        throw new RuntimeException();
    }
    
    public String removeAttribute(final int n) {
        throw new RuntimeException();
    }
    
    public Node getChildList() {
        return null;
    }
    
    public final String getChildText(final int n) {
        Node child;
        // Text of the first child-list node with id n, or null when none; findChildById searches
        // only on type 1073741824.
        if ((child = this.findChildById(n)) != null) {
            return child.getText();
        }
        return null;
    }
    
    public final Node findChildById(final int n) {
        if (typeMask(this.flags) == 1073741824) {
            Node child;
            for (child = this.getChildList(); child != null && child.getId() != n; child = child.getNext()) {}
            return child;
        }
        return null;
    }
    
    public final boolean dispatchEvent(final XFormsEvent xFormsEvent) {
        // Marks this node as the target and hands the event to the document, cast to PageContext;
        // the result is false when a handler set prevented.
        xFormsEvent.target = this;
        ((PageContext)this.getDocument()).deliverEvent(xFormsEvent);
        return !xFormsEvent.prevented;
    }
    
    public final Node deepCopy(final boolean b) {
        Node node = null;
        // Content types return a new node at once, so b matters only for types 0 and 1073741824.
        // An element copy also shallow-copies each getChildList node, and when b is true it
        // deep-copies every child; copyFieldsTo runs last.
        switch (this.getType()) {
            case 0: {
                node = new Document(this.getDocument().factory);
                break;
            }
            case 1073741824: {
                node = this.getDocument().createElement(this.getId());
                for (Node next = this.getChildList(); next != null; next = next.getNext()) {
                    node.addAttribute(next.deepCopy(false));
                }
                break;
            }
            case -2147483648: {
                return this.getDocument().createStringNode(this.getText());
            }
            case 1610612736: {
                return this.getDocument().createStringNode(this.getText());
            }
            case 536870912: {
                return Document.createNamed(this.getId(), this.getText());
            }
            case -1073741824: {
                return Document.createTextAt(this.getId(), this.getText());
            }
            case -536870912: {
                return Document.createText(this.getText());
            }
        }
        if (b) {
            for (Node next2 = this.getFirstChild(); next2 != null; next2 = next2.getNext()) {
                node.attachChild(next2.deepCopy(true));
            }
        }
        this.copyFieldsTo(node);
        return node;
    }
    
    public void publishState() {
        // An AttributeBinding is created and bound only when the child-list entry with id 65845
        // has text.
        if (this.getChildText(65845) != null) {
            final AttributeBinding attributeBinding = new AttributeBinding();
            this.setBinding(attributeBinding);
            attributeBinding.bind(this);
        }
    }
    
    // per-node value kept by the owning document
    public void setHandle(int extra) {
        // The value lives only in the document, through addScoped, so a detached node keeps
        // nothing.
        Document document;
        if ((document = this.getDocument()) != null) {
            document.addScoped(this, extra);
        }
    }
    
    public int getHandle() {
        Document document;
        // 0 when the node is detached or when indexOfScoped returns -1.
        if ((document = this.getDocument()) != null) {
            int extra;
            if ((extra = document.indexOfScoped(this)) != -1) {
                return extra;
            }
            return 0;
        }
        else {
            return 0;
        }
    }
    
    public boolean equals(final Object o) {
        // Identity comparison: two nodes with equal content still differ.
        return this == o;
    }
}
