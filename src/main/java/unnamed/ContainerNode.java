package unnamed;

public class ContainerNode extends TreeNode
{
	/**
	 * Документ, которому принадлежит узел
	 */
	public Document document;
	/** <p>Родительский узел</p>
	 */
	public Node parentNode;
	public int depth;

	/**
	 * @param document Документ
	 * @param type Тип узла
	 */
	public ContainerNode(Document document, int type)
	{
		super(type);
		this.document = document;
	}

	public final Document getDocument()
	{
		return document;
	}

	/**
	 * Устанавливает родительский узел для этого списка
	 * @param parent Родительский узел (элемент)
	 */
	public final void addToDocument(Node parent)
	{
		parentNode = parent;
	}

	/** Устанавливает документ для узла и всех его дочерних узлов. */
	public final void setDocument(Document doc)
	{
		document = doc;
		Node child = getFirstChild();
		while (child != null)
		{
			if (child instanceof ContainerNode)
				((ContainerNode) child).setDocument(doc);
			child = child.getNext();
		}
	}

	public final Node getChildList()
	{
		if (getType() == 1073741824)
			return parentNode;
		return null;
	}

	/**
	 * @return <code>true</code>, если значение узла - строка
	 */
	public final boolean isDirty()
	{
		return data instanceof String;
	}

	/**
	 * Устанавливает дескриптор узла
	 * @param handle
	 */
	public final void setHandle(int handle)
	{
		depth = handle;
	}

	public final int getHandle()
	{
		return depth;
	}
}
