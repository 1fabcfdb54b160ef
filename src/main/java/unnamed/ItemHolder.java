package unnamed;

/**
 * Holder of an item node.
 */
public interface ItemHolder {
	/**
	 * Gets the item object this holds.
	 * @return item as a <code>Node</code>.
	 */
	public Node getItem();

	/**
	 * Returns the context position.
	 * @return context position.
	 */
	public int getPosition();

	/**
	 * Returns the context size.
	 * @return context size.
	 */
	public int getSize();

	/**
	 * Returns the holder that this object is a part of.
	 * @return parent holder of this object.
	 */
	public ItemHolder getParent();

	/**
	 * Records a node the evaluation has read.
	 * @param item node read.
	 */
	public void addDependency(final Node item);

	/**
	 * Records a repeat whose index the evaluation has read.
	 * @param value id of the repeat.
	 */
	public void addIndexDependency(final String value);

	/**
	 * Tells whether every node read is collected, so evaluation must not stop early.
	 * @return true if the nodes read are collected, false otherwise.
	 */
	public boolean collectsDependencies();
}
