package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ReferenceBinder extends FormElement
{
    public Object target = null;
    public String altName = null;
    public String name = null;

    public ReferenceBinder(PageContext doc, int tagId)
    {
        super(doc, tagId, 2);
    }

    public final void init()
    {
        // The names are read only as fallbacks: name when handler is null, altName when no target
        // was read.
        if (handler == null)
        {
            name = getChildText(101);
        }
        if (target == null)
        {
            altName = getChildText(105);
        }
    }

    public final void readFrom(StreamTreeReader in) throws IOException
    {
        super.readFrom(in);
        int offs = in.readShort();
        target = in.getObject(offs);
        // An expression or node-set target sets 0x800 plus the flags stored for the same offset.
        if (target instanceof EvalHandle ||
                target instanceof NodeSet)
        {
            formFlags |= 0x800 | in.getFlags(offs);
        }
    }

    public final void writeTo(Serializer s) throws IOException
    {
        super.writeTo(s);
    }

    /**
     * Places the resolved node relative to this element's value node according to the tag id.
     * Returns false when either node is missing or the id is unknown; on success the affected root
     * screen is added to groups.
     */
    public final boolean apply(Document doc, Hashtable groups)
    {
        Node _this = value;
        if (_this == null && name != null)
        {
            _this = document.getNamed(name);
        }
        if (_this == null)
        {
            return false;
        }
        Document proxy = doc;
        // When the value node belongs to a document other than a page, the target is looked up in
        // the importer's model instead.
        if (doc instanceof PageContext &&
                !(_this.getDocument() instanceof PageContext))
        {
            XmlNode controller = ((PageContext)doc).getController();
            if (controller != null)
            {
                ContactsImporter importer = (ContactsImporter)controller.findChildByNameIndex(0xa07d);
                if (importer != null)
                {
                    proxy = importer.model;
                }
            }
        }
        Node node = findTarget(proxy, doc);
        if (node == null && altName != null)
        {
            node = proxy.getNamed(altName);
        }
        if (node == null)
        {
            return false;
        }
        // The whole container subtree is moved to the document of the value node.
        if (node instanceof ContainerNode)
        {
            bindChildren((ContainerNode)node, _this.getDocument());
        }
        Node box = _this.getTail();
        // The parent's widget list is mirrored only when the parent is a Box and both nodes are
        // widgets.
        boolean wasVisible = (box instanceof Box) &&
                (node instanceof Widget) && (_this instanceof Widget);
        if (wasVisible)
        {
            ((Box)box).clearHovered();
        }
        switch (getId())
        {
            // Replace: the new node goes after the old one, and then the old one is removed.
            case 0x8050:
                box.insertAfter(node, _this);
                if (wasVisible)
                {
                    replaceChild((Box)box, (Widget)node, (Widget)_this);
                }
                box.removeChild(_this);
                break;
            case 0x8052:
                box.insertAfter(node, _this);
                if (wasVisible)
                {
                    insertChild((Box)box, (Widget)node, (Widget)_this, true);
                }
                break;
            case 0x8051:
                box.insertBefore(node, _this);
                if (wasVisible)
                {
                    insertChild((Box)box, (Widget)node, (Widget)_this, false);
                }
                break;
            default:
                return false;
        }
        if (wasVisible)
        {
            Screen screen = Screen.findRootScreen((Widget)node);
            if (screen != null)
            {
                groups.put(screen, screen);
            }
        }
        return true;
    }

    private Node findTarget(Document subDoc, Document proxy)
    {
        Node node = null;
        if (target != null && target instanceof EvalHandle)
        {
            ViewState state = new ViewState();
            if (subDoc == proxy)
            {
                new PageContext(subDoc);
            }
            // Evaluates with the first element as context, then evaluates once more with the state
            // cleared.
            state.setNode(subDoc.findFirstChildElement(), 1, 1);
            node = ((EvalHandle)target).evaluate(state);
            state.setNode(null, 0, 0);
            ((EvalHandle)target).evaluate(state);
        }
        return node;
    }

    private void bindChildren(ContainerNode node, Document doc)
    {
        node.setDocument(doc);
        for (Node child = node.getFirstChild(); child != null; child = child.getNext())
        {
            if (child instanceof ContainerNode)
            {
                bindChildren((ContainerNode)child, doc);
            }
        }
    }

    private static void replaceChild(Box parent, Widget newChild, Widget oldChild)
    {
        Vector children = parent.children;
        int i = children.indexOf(oldChild);
        // Inserting at i shifts the old child to i + 1, which is then removed.
        children.insertElementAt(newChild, i);
        children.removeElementAt(i + 1);
    }

    private static void insertChild(Box parent, Widget newChild, Widget precedingChild, boolean after)
    {
        Vector children = parent.children;
        int i = children.indexOf(precedingChild);
        if (after)
        {
            // One past the last index appends instead of inserting.
            i++;
            if (i == children.size())
            {
                children.addElement(newChild);
                return;
            }
        }
        children.insertElementAt(newChild, i);
    }
}
