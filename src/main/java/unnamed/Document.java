/*
 * Holds the root of a parsed tree plus the document-wide tables built over it: a name index from
 * id text to elements, per-element property values, scope indices and a list of style sheets.
 * Factory methods create elements and leaf nodes with fixed type codes. The mode word selects
 * which element class is built and whether change handling runs. applyAttribute keeps the name
 * index in step with the tree as nodes are attached or detached, and getNamed answers the lookups
 * made by bindings and form controls.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class Document extends XmlNode
{
    /**
     * Bit field. The low byte is set from the strictMode constructor argument and picks the
     * element class, bit 0x20000 silences change handling, and bit 0x40000 is the flag read by
     * isStrict.
     */
    private int mode;
    /**
     * Maps a name either to a single TreeNode or, once several nodes share that name, to a
     * TreeNode array in registration order. It is created lazily on the first putNamed.
     */
    public Hashtable namedNodes;
    public Hashtable propertyValues;
    private CompactHashMap scopeRanges;
    public Uri schema;
    public ConstantPool factory;
    public Vector styleSheets;

    public Document(ConstantPool nodeFactory)
    {
        super(0, 0);
        namedNodes = null;
        styleSheets = new Vector();
        factory = nodeFactory;
    }

    public Document(ConstantPool nodeFactory, boolean strictMode)
    {
        super(0, 0);
        namedNodes = null;
        styleSheets = new Vector();
        factory = nodeFactory;
        // Only ORs in 1, so the low byte becomes 1 when strictMode is true and stays 0 otherwise.
        mode |= strictMode ? 1 : 0;
    }

    public final boolean isModeDefault()
    {
        return (mode & 0xff) == 0;
    }

    public final Node getTail()
    {
        return null;
    }

    public final Document getDocument()
    {
        return this;
    }

    public final void clearStyleSheets()
    {
        styleSheets.removeAllElements();
    }

    public final void addStyleSheets(Vector sheets)
    {
        int count = sheets.size();
        for(int i = 0; i < count; i++)
            styleSheets.addElement(sheets.elementAt(i));

    }

    public final void addStyleSheet(StyleSheet sheet)
    {
        styleSheets.addElement(sheet);
    }

    public final TreeNode findFirstElement()
    {
        Object obj;
        // Scans only the top-level children and stops at the first one of type 0x40000000; it
        // returns null if there is none.
        for(obj = getFirstChild(); obj != null && ((Node) (obj)).getType() != 0x40000000; obj = ((Node) (obj)).getNext());
        return (TreeNode)obj;
    }

    public TreeNode createElement(int flags)
    {
        // One flag value always gets its own element class. Otherwise the low byte of the mode
        // decides: 1 gives a plain TreeNode, and any other value gives a ContainerNode bound to
        // this document.
        if(flags == 32825)
            return new UrlLinkItem(this, flags);
        if((mode & 0xff) == 1)
            return new TreeNode(flags);
        else
            return new ContainerNode(this, flags);
    }

    public static Node createNamed(int keyId, String name)
    {
        XmlNode xmlNode = new XmlNode(0x20000000, keyId);
        xmlNode.data = name;
        return xmlNode;
    }

    public static Node createText(String text)
    {
        XmlNode xmlNode = new XmlNode(-536870912, 0);
        xmlNode.data = text;
        return xmlNode;
    }

    public static Node createTextAt(int index, String data)
    {
        XmlNode xmlNode = new XmlNode(-1073741824, index);
        xmlNode.data = data;
        return xmlNode;
    }

    public Node createStringNode(String text)
    {
        XmlNode xmlNode = new XmlNode(0x60000000, 0);
        xmlNode.data = text;
        return xmlNode;
    }

    public Node createCharNode(char chars[])
    {
        XmlNode xmlNode = new XmlNode(0x60000000, 0);
        xmlNode.data = chars;
        return xmlNode;
    }

    public static XFormsEvent createGroup(int eventGroup)
    {
        return new XFormsEvent(eventGroup);
    }

    public final XFormsEvent lookupGroup(String groupName)
    {
        int index;
        // codeOf reports 999 for a name it does not know. Unknown names therefore get an event
        // built from the string, while known names get one built from their code.
        if((index = XFormsEvent.codeOf(groupName)) == 999)
            return new XFormsEvent(groupName);
        else
            return createGroup(index);
    }

    public final void setOwner(TreeNode owner)
    {
        super.parent =  owner;
    }

    public final ContactsImporter getOwnerElement()
    {
        return (ContactsImporter) super.parent;
    }

    /**
     * When several nodes share a name, the first one registered is returned.
     */
    public TreeNode getNamed(String name)
    {
        Object obj;
        if(namedNodes != null && (obj = namedNodes.get(name)) != null)
            if(obj instanceof Node)
                return (TreeNode)obj;
            else
                return ((TreeNode[])obj)[0];
        else
            return null;
    }

    /**
     * Storage grows from a bare node to arrays. Putting a, b and c under the same name stores a,
     * then [a, b], then [a, b, c], each time copying into a new array.
     */
    public final void putNamed(TreeNode value, String name)
    {
        if(namedNodes == null)
            namedNodes = new Hashtable();
        Object obj;
        if((obj = namedNodes.get(name)) == null)
            namedNodes.put(name, value);
        else
        if(obj instanceof TreeNode)
        {
            TreeNode aelement[] = new TreeNode[2];
            aelement[0] = (TreeNode)obj;
            aelement[1] = value;
            namedNodes.put(name, aelement);
        } else
        {
            TreeNode aelement1[] = (TreeNode[])obj;
            TreeNode aelement2[] = new TreeNode[aelement1.length + 1];
            System.arraycopy(aelement1, 0, aelement2, 0, aelement1.length);
            aelement2[aelement1.length] = value;
            namedNodes.put(name, aelement2);
        }
    }

    public final void removeNamed(TreeNode value, String name)
    {
        if(namedNodes == null)
            return;
        Object obj;
        if((obj = namedNodes.get(name)) == null)
            return;
        if(obj instanceof TreeNode)
        {
            if(obj == value)
                namedNodes.remove(name);
        } else
        {
            TreeNode aelement[];
            // A two-entry array collapses back to the remaining single node, so getNamed sees a
            // plain node again for a lone owner.
            if((aelement = (TreeNode[])obj).length == 2)
            {
                if(aelement[0] == value || aelement[1] == value)
                    namedNodes.put(name, aelement[aelement[0] == value ? 1 : 0]);
            } else
            {
                // Copies every entry except value into an array one shorter. If value is not
                // present, j reaches the new length before the last kept entry, and the method
                // returns without changing the map.
                TreeNode aelement1[] = new TreeNode[aelement.length - 1];
                int i = 0;
                int j = 0;
                for(int k = aelement.length; i < k; i++)
                    if(aelement[i] != value)
                    {
                        if(j == aelement1.length)
                            return;
                        aelement1[j++] = aelement[i];
                    }

                namedNodes.put(name, aelement1);
            }
        }
    }

    /**
     * Operation codes below 4 only reach the owner engine's callback. Code 4 publishes state and
     * registers names for an attached node; higher codes update nodes and remove names.
     */
    public final void applyAttribute(short operation, Node node)
    {
        // While silent, neither the owner engine nor the name index sees the change.
        if((mode & 0x20000) != 0)
            return;
        if(super.parent instanceof ContactsImporter)
            ((ContactsImporter) super.parent).getEngine().onNodeChanged(operation, node);
        // An attach of a node that is not attached is dropped, but only after the engine has been
        // told.
        if(operation == 4 && !node.isAttached())
            return;
        if(operation < 4)
            return;
        // For a single attribute-type node, only one whose id has low bits equal to 2 is a name.
        // Its text is registered or removed for its owner element.
        if(node.getType() == 0x20000000)
        {
            if(ConstantPool.lowBits13(node.getId()) == 2)
                if(operation == 4)
                {
                    putNamed((TreeNode)node.getTail(), node.getText());
                } else
                {
                    removeNamed((TreeNode)node.getTail(), node.getText());
                    return;
                }
            return;
        }
        Node node1 = node;
        do
        {
            if(operation == 4)
                node1.publishState();
            else
                node1.update();
            Node node2;
            boolean flag = false;
            // An attribute-type node with no child list is checked as its own single name
            // candidate; flag stops the inner loop after that one check.
            if((node2 = node1.getChildList()) == null && node1.getType() == 0x20000000)
            {
                flag = true;
                node2 = node1;
            }
            for(; node2 != null; node2 = flag ? null : node2.getNext())
                if(ConstantPool.lowBits13(node2.getId()) == 2)
                    if(operation == 4)
                        putNamed((TreeNode)node1, node2.getText());
                    else
                        removeNamed((TreeNode)node1, node2.getText());

        } while((node1 = AxesWalker.findNext(node, (node1 != node) ? node1 : null)) != null);
    }

    public final Uri createBinding(String nsUri)
    {
        // Resolves nsUri against the document's schema; a syntax error yields null instead of an
        // exception.
        Uri result = null;
        try {
            result = new Uri(this.schema, nsUri);
        } catch (UriSyntaxException ex) {
        }
        return result;
    }

    public final boolean isStrict()
    {
        return (mode & 0x40000) != 0;
    }

    /**
     * -262145 is ~0x40000, so only the strict bit changes.
     */
    public final void setStrict(boolean strict)
    {
        if(strict)
            mode |= 0x40000;
        else
            mode &= -262145;
    }

    public final void setProperty(TreeNode target, Node value)
    {
        if(propertyValues == null)
            propertyValues = new Hashtable();
        // A null value removes the entry, so getProperty then returns null for that target.
        if(value == null)
            propertyValues.remove(target);
        else
            propertyValues.put(target, value);
    }

    public final Node getProperty(TreeNode target)
    {
        if(propertyValues != null)
            return (Node)propertyValues.get(target);
        else
            return null;
    }

    public final void addScoped(Node node, int index)
    {
        if(scopeRanges == null)
            scopeRanges = new CompactHashMap();
        scopeRanges.put(node, index);
    }

    public final int indexOfScoped(Node node)
    {
        // Before the first addScoped, every lookup gives 0.
        if(scopeRanges != null)
            return scopeRanges.getValue(node);
        else
            return 0;
    }

    /**
     * -131073 is ~0x20000. While this bit is set, applyAttribute returns at once.
     */
    public final void setSilent(boolean flag)
    {
        if(flag)
            mode |= 0x20000;
        else
            mode &= -131073;
    }

    public final Node getFirstChild()
    {
        return super.getFirstChild();
    }

    public final Node findFirstChildElement()
    {
        Object obj;
        for(obj = getFirstChild(); obj != null && ((Node) (obj)).getType() != 0x40000000; obj = ((Node) (obj)).getNext());
        return (Node)obj;
    }
}
