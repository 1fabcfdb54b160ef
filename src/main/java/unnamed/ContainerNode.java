package unnamed;

public class ContainerNode extends TreeNode
{
	/**
	 * Документ, которому принадлежит узел
	 */
	public Document document;
	/** <p>Первый атрибут узла</p>
	 */
	public Node attributes;
	public int handle;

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
	 * Устанавливает первый атрибут узла
	 * @param first Первый атрибут
	 */
	public final void setAttributes(Node first)
	{
		attributes = first;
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
		// Only nodes of type 1073741824 expose their attribute list here; all others return null.
		if (getType() == 1073741824)
			return attributes;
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
		this.handle = handle;
	}

	public final int getHandle()
	{
		return handle;
	}
}
