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
	 * Returns the item id.
	 * @return item id.
	 */
	public int getId();

	/**
	 * Returns the item index.
	 * @return item index.
	 */
	public int getIndex();

	/**
	 * Returns the holder that this object is a part of.
	 * @return parent holder of this object.
	 */
	public ItemHolder getParent();

	/**
	 * Sets the item of this object.
	 * @param item to set.
	 */
	public void setItem(final Node item);

	/**
	 * Sets the label caption text.
	 * @param value caption text.
	 */
	public void setLabel(final String value);

	/**
	 * Returns the visibility status of this object.
	 * @return true if this object is visible, false otherwise.
	 */
	public boolean isVisible();
}
