/*
 * An XML node whose attribute list is kept in its owning Document, keyed by the node, rather than
 * in the node itself. getDocument finds that Document by following getTail links up to a node of
 * type 0. addAttribute detaches an attribute from any previous parent, prepends it to the list and
 * notifies the document. An attribute with id 2 also registers the node under that attribute's
 * text. removeAttribute unlinks the first attribute with a given id.
 */
package unnamed;

public class TreeNode extends XmlNode
{

  //////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  ////////////////////////////////////////////////////////////////////////////// 
  public TreeNode(final int id)
  {
    // Fixed type; getChildList only finds the stored list for nodes of this type.
    super(1073741824, id);
  }

  //////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS  
  ////////////////////////////////////////////////////////////////////////////// 
  public Document getDocument()
  {
    Node context = this.getTail();
    while (context != null && context.getType() != 0)
    {
      context = context.getTail();
    }
    // Returns null when no type-0 node is reached.
    return (Document) context;
  }

  public final Node addAttribute(final Node node)
  {
    XmlNode targetNode = (XmlNode) node;
    if (targetNode.parent != null)
    {
      // Detaching first keeps the node from sitting in two lists at once.
      targetNode.parent.removeChild(node);
    }
    final XmlNode child = (XmlNode) this.getChildList();
    
    // PREPEND TO THE CURRENT CHILD LIST
    targetNode.nextSibling = child;
    
    // STORE THE NEW LIST HEAD IN THE DOCUMENT
    this.setAttributes(node);

    // UPDATE PARENT
    targetNode.parent = this;

    // The text of an attribute with id 2 becomes this node's name in the document registry, but
    // only for attached nodes.
    if (node.getId() == 2 && this.isAttached())
    {
      this.getDocument().putNamed(this, node.getText());
    }

    this.getDocument().applyAttribute((short) 4, node);
    return node;
  }
  
  public void setAttributes(final Node node)
  {
    final Document document = this.getDocument();

    // STORE THE LIST HEAD FOR THIS NODE
    document.setProperty(this, node);
  }

  public Node getChildList()
  {
    if (this.getType() == 1073741824)
    {
      // CHILDREN OF THIS NODE TYPE ARE KEPT IN THE DOCUMENT
      final Document document = this.getDocument();
      if (document != null)
      {
        return document.getProperty(this);
      }
    }
    // Null for other node types or when there is no owning document.
    return null;
  }

  public boolean isDirty()
  {
    return this.data instanceof String;
  }

  public void copyFieldsTo(final Node target)
  {
    super.copyFieldsTo(target);
    // Data is copied only when it is a String, and the target must then be a TreeNode.
    if (this.isDirty())
    {
      ((TreeNode) target).data = this.data;
    }
  }

  public final String removeAttribute(final int idx)
  {
    final XmlNode first = (XmlNode) this.getChildList();
    if (first != null)
    {
      // Removing the head rewrites the list head stored in the document; other matches are
      // unlinked through prev. The removed text is returned, or null when no id matches.
      if (first.getId() == idx)
      {
        this.setAttributes(first.nextSibling);
        first.nextSibling = null;
        first.parent = null;
        return first.getText();
      }
      XmlNode prev = first;
      XmlNode node;
      for (; (node = prev.nextSibling) != null && node.getId() != idx; prev = node)
      {
      }
      if (node != null)
      {
        prev.nextSibling = node.nextSibling;
        node.nextSibling = null;
        node.parent = null;
        return node.getText();
      }
    }
    return null;
  }

  public void onDetach()
  {
  }

}
