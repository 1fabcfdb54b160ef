/*
 * Base tree node whose accessors mostly return null, 0, true or false, or throw, for subclasses to
 * override. The concrete methods here build on those accessors. The node type sits in the top
 * three bits of flags. compareOrder orders nodes by owner element across documents and by flags
 * within one. findChild walks an element's child list by id, and deepCopy rebuilds a node through
 * its Document's factory methods according to getType. dispatchEvent hands events to the owning
 * document, which must be a PageContext, while copy and equals look only at flags and data.
 */
package unnamed;

import java.io.IOException;

public class Node
{
    /**
     * Besides the type bits read by typeMask, compareOrder and equals compare the whole value.
     */
    public int		flags;
    /**
     * Payload compared by identity in compareOrder and equals; clearData resets it to an empty
     * string.
     */
    public Object	data;



    public int getType()
    {
        return 0;
    }

    // The upper three bits of the flags hold the node type.
    public static final int typeMask(int i)
    {
        // For example 0x40000005 masks to 0x40000000, the element value findChild checks for.
        return i & 0xe0000000;
    }

    public int getId()
    {
        return 0;
    }

    public void setId(int i)
    {
    }

    
    public int getExtra()
    {
        return 0;
    }

    /**
     * Nodes in different documents compare by their documents' owner elements, and a missing owner
     * on this side gives -1 before the other side is checked. Within one document the flags
     * decide. When flags are equal and data differ, the result is -1 only if this node's data is a
     * Document, else 0.
     */
    public int compareOrder(Node node)
    {
        if (getDocument() != node.getDocument())
        {
            Document document = getDocument();
            ContactsImporter ownderElement = document.getOwnerElement();
            document = node.getDocument();
            ContactsImporter otherOwner = document.getOwnerElement();
            if (ownderElement == null)
                return -1;
            if (otherOwner == null)
                return 1;
            else
                return ownderElement.compareOrder(otherOwner);
        }
        if (flags < node.flags)
            return -1;
        if (flags > node.flags)
            return 1;
        if (data == node.data)
            return 0;
        return !(data instanceof Document) ? 0 : -1;
    }

    public Node getPrevious()
    {
        return null;
    }

    public Node findNextSibling(int i)
    {
        return null;
    }

    public Node getNext()
    {
        return null;
    }

    public Node getFirstChild()
    {
        return null;
    }

    public Node getLastChild()
    {
        return null;
    }

    public Node getTail()
    {
        return null;
    }

    public Document getDocument()
    {
        return null;
    }

    public int getFlagMask()
    {
        return 0;
    }

    public boolean isReadonly()
    {
        return false;
    }

    public void setReadonly(boolean flag)
    {
    }

    public boolean isVisible()
    {
        return true;
    }

    public void setRelevant(boolean flag)
    {
    }

    public boolean isRequired()
    {
        return false;
    }

    public void setRequired(boolean flag)
    {
    }

    public boolean isValid()
    {
        return true;
    }

    public void setValid(boolean flag)
    {
    }

    public void clearModelProperties()
    {
    }

    public String getDescription()
    {
        return null;
    }

    public String getLabel()
    {
        return null;
    }

    public String getText()
    {
        return null;
    }

    public void setText(String s)
    {
    }

    public boolean isAttached()
    {
        return true;
    }

    public Node attachChild(Node node)
    {
        return null;
    }

    public Node insertAfter(Node node, Node node1)
    {
        return null;
    }

    public Node insertBefore(Node node, Node node1)
    {
        return null;
    }

    public Node removeChild(Node node)
    {
        return null;
    }

    /**
     * Base nodes take no attributes; deepCopy of an element relies on the element subclass
     * overriding this.
     */
    public Node addAttribute(Node movableNode)
    {
        throw new RuntimeException();
    }

    public Node getChildList()
    {
        return null;
    }

    /**
     * Returns null both when no child has that id and when the matching child's text is null.
     */
    public String getChildText(int i)
    {
        Node child;
        if ((child = findChild(i)) != null)
            return child.getText();
        return null;
    }

    // Only element nodes are searched for a child with the given id.
    public Node findChild(int i)
    {
        if (typeMask(flags) == 1073741824)
        {
            Node node;
            // Stops at the first child whose id matches, leaving node null when the list runs out.
            for (node = getChildList(); node != null && node.getId() != i; node = node.getNext())
            {
            }
            return node;
        }
        return null;
    }

    public boolean isDirty()
    {
        return false;
    }

    /**
     * The plain Node returned shares the same data reference and flags, so equals reports it equal
     * to this node.
     */
    public Node copy()
    {
        Node node = new Node();
        node.data = data;
        node.flags = flags;
        return node;
    }

    public String toString()
    {
        // Type 0x60000000 prints as "#TEXT " plus its text, any other type prints its description;
        // both end with Object.toString, i.e. class name and hash.
        if (getType() == 0x60000000)
            return (new StringBuffer()).append("#TEXT ").append(getText()).append(".").append(super.toString()).toString();
        else
            return (new StringBuffer()).append(getDescription()).append(".").append(super.toString()).toString();
    }

    public Object[] getListeners()
    {
        return null;
    }

    public void addEventListener(String s, Visitor visitor, boolean flag)
    {
        throw new RuntimeException();
    }

    public void removeEventListener(String s, Visitor visitor, boolean flag)
    {
        throw new RuntimeException();
    }

    /**
     * Marks this node as target before delivery so handlers can see it; the cast throws
     * ClassCastException unless the document is a PageContext. Returns true unless a handler set
     * prevented.
     */
    public boolean dispatchEvent(XFormsEvent xformsevent)
    {
        xformsevent.target = this;
        ((PageContext)getDocument()).deliverEvent(xformsevent);
        if (!xformsevent.prevented)
            return true;
        else
            return false;

    }

    /**
     * Text-like types are rebuilt by one factory call and returned at once, whatever flag is. Only
     * type 0 (a new Document with the same factory) and element type 0x40000000 fall through to
     * the child copy below.
     */
    public Node deepCopy(boolean flag)
    {
        Node node = null;
        switch (getType())
        {
            case -2147483648: 
                return getDocument().createStringNode(getText());

            case -1073741824: 
                return Document.createTextAt(getId(), getText());

            case -536870912: 
                return Document.createText(getText());

            case 0:
                node = new Document(getDocument().factory);
                break;

            case 536870912: 
                return Document.createNamed(getId(), getText());

            case 1073741824: 
                node = getDocument().createElement(getId());
                // Child-list entries are copied with flag false, so they do not bring their own
                // children.
                for (Node node1 = getChildList(); node1 != null; node1 = node1.getNext())
                    node.addAttribute(node1.deepCopy(false));
                copyFieldsTo(node);
                break;

            case 0x60000000: 
                return getDocument().createStringNode(getText());

            default:
                break;
        }

        // Only document and element nodes reach this point, since every other handled type has
        // already returned.
        if (flag)
        {
            for (Node node2 = getFirstChild(); node2 != null; node2 = node2.getNext())
                node.attachChild(node2.deepCopy(true));

        }
        return node;
    }

    public void copyFieldsTo(Node node)
    {
    }

    public void init()
    {
    }

    public void update()
    {
    }

    public void setBinding(AttributeBinding binding)
    {
        throw new RuntimeException();
    }

    /**
     * A binding is created only when the child with id 65845 has non-null text; setBinding must be
     * overridden because the base version throws.
     */
    public void publishState()
    {
        if (getChildText(65845) != null)
        {
            AttributeBinding binding = new AttributeBinding();
            setBinding(binding);
            binding.bind(this);
        }
    }

    public boolean isInteractive()
    {
        return false;
    }

    public void writeTo(Serializer serializer)
        throws IOException
    {
    }

    public void readFrom(StreamTreeReader streamtreereader)
        throws IOException
    {
    }

    public void handleEvent(XFormsEvent xformsevent)
    {
    }

   
    /**
     * Two nodes are equal when their data is the same reference and their flags match exactly.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof Node)
        {
            Node node = (Node)obj;
            if (node.data == data && node.flags == flags)
                return true;
        }
        return false;
    }

    public final void clearData()
    {
	data = "";
    }

}
