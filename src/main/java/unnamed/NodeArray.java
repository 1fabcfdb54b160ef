/*
 * Copies the nodes a NodeSet yields into a growable array with bounds-checked access. EMPTY has no
 * array and a count of 0, so get returns null for every index.
 */
package unnamed;

public final class NodeArray
{
	/** Элементы списка */
	public Node[] items;
	// Количество элементов
	public int count;

	public static final NodeArray EMPTY = new NodeArray();

	private NodeArray()
	{
		// Пустое множество
	}

	/**
	 * Создает упорядоченную коллекцию элементов.
	 * @param nodes source
	 */
	public NodeArray(NodeSet nodes)
	{
		// Точное количество неизвестно
		items = new Node[10];
		Node node;
		while ((node = nodes.next()) != null)
		{
			// Grows by half when one slot is left, e.g. 10 to 15 to 22, keeping at least one free
			// slot.
			if (count + 1 == items.length)
			{
				Node[] nl = items;
				items = new Node[items.length + items.length / 2];
				System.arraycopy(nl, 0, items, 0, nl.length);
			}
			items[count++] = node;
		}
	}

	public final Node get(int index)
	{
		if (index >= count || index < 0)
			return null;
		return items[index];
	}

	public final void swap(int idx1, int idx2)
	{
		if (idx1 >= count || idx1 < 0 || idx2 >= count || idx2 < 0)
			return;
		Node x = items[idx1];
		items[idx1] = items[idx2];
		items[idx2] = x;
	}
}
