/*
 * Scrollable list of widget children whose model length is kept equal to the child count. Keys 1
 * and 6 move the selection backward or forward over hidden children, but only after the selected
 * child declines the key. It also works out how many items fit into a given height.
 */
package unnamed;

public final class IndexedItemList extends ScrollableList {

	/**
	 * Result of the last scan in getVisibleSpan. It is reused while the focus stays between
	 * topIndex and bottomIndex.
	 */
	private int lastFound = -1;

	public IndexedItemList(PageContext ctx, int id) {
		super(ctx, id, 2);
	}

	public final Widget lookupItem(int index) {
		return index >= 0 && index < children.size() ? (Widget) children
				.elementAt(index) : null;
	}

	/**
	 * Only GuardedElement children are added as items.
	 */
	public final void buildChildren() {
		for (Node node = getFirstChild(); node != null; node = node.getNext()) {
			if (node instanceof GuardedElement) {
				addChild((Widget) node, 0);
			}
		}

		model.setLength(children.size());
	}

	public final void addChild(Widget item, int flags) {
		super.addChild(item, flags);
		model.setLength(children.size());
	}

	public final int getSize() {
		return children.size();
	}

	public final boolean isItemSelectable(int index) {
		return ((Widget) children.elementAt(index)).isVisible();
	}

	public final boolean acceptsValue(int value) {
		boolean handled = false;
		Widget item;
		if (children != null && (item = getSelectedChild()) != null) {
			handled = item.acceptsValue(value);
		}

		if (!handled) {
			switch (value) {
			case 1:
				handled = selectPrevious(model.index);
				break;
			case 6:
				handled = selectNext(model.index);
			}
		}

		return handled;
	}

	/**
	 * Example: from index 3, with item 2 hidden and item 1 visible, pos becomes 1. If every
	 * earlier item is hidden, pos is -1 and model.select decides.
	 */
	private boolean selectPrevious(int currentIndex) {
		GuardedElement current = (GuardedElement) lookupItem(currentIndex);
		int pos;
		// step back over hidden entries
		for (pos = currentIndex - 1; pos >= 0
				&& !((Widget) children.elementAt(pos)).isVisible(); --pos) {
			;
		}

		boolean selected;
		if (selected = model.select(pos)) {
			current.clearHovered();
			lookupItem(model.index).setHovered();
			selectedIndex = pos;
		}

		return selected;
	}

	private boolean selectNext(int currentIndex) {
		GuardedElement current = (GuardedElement) lookupItem(currentIndex);
		int len = model.length;

		int pos;
		// step forward over hidden entries
		for (pos = currentIndex + 1; pos < len
				&& !((Widget) children.elementAt(pos)).isVisible(); ++pos) {
			;
		}

		boolean selected;
		if (selected = model.select(pos)) {
			if (current != null) {
				current.clearHovered();
			}

			lookupItem(model.index).setHovered();
			selectedIndex = pos;
		}

		return selected;
	}

	public final void onLayoutChanged() {
		// selectNext(-1) starts scanning at 0, so the first visible item becomes selected.
		model.select(0);
		selectNext(-1);
	}

	/**
	 * Counts the items from start that fit into the available height, counting each item's height
	 * and two border bytes. It returns the count minus one. For example, with 30 available and
	 * three borderless items of height 10, the space left runs 20, 10, 0, giving 2.
	 */
	public final int getVisibleSpan(int available) {
		int focus = model.index;
		int start = 0;
		if (bottomIndex < 0) {
			start = topIndex;
		} else if (focus > bottomIndex) {
			start = topIndex + 1;
		} else {
			if (focus >= topIndex) {
				return lastFound;
			}

			start = topIndex - 1;
		}

		lastFound = -1;
		Widget item = null;

		for (int size = getSize(); start < size; ++start) {
			item = (Widget) children.elementAt(start);
			if ((available -= item.height + TextUtil.extractByte(item.borderFlags, 1)
					+ TextUtil.extractByte(item.borderFlags, 3)) < 0) {
				break;
			}

			++lastFound;
		}

		return lastFound;
	}

	public final void swapItems(int from, int to) {
		int size;
		if (from >= 0
				&& from < (size = getSize()) && to >= 0 && to < size) {
			Object moved = children.elementAt(from);
			children.setElementAt(children.elementAt(to), from);
			children.setElementAt(moved, to);
		}
	}

	/**
	 * A child bound to the model gives its value, an unbound one gives its text, and a missing
	 * child gives an empty string.
	 */
	public final String getLabel(int index, int childId) {
		String label = "";
		Widget item = (Widget) children.elementAt(index);
		FormElement src;
		if ((src = (FormElement) item.findChildByNameIndex(childId)) != null) {
			if (src.hasBinding()) {
				label = src.getValue();
			} else {
				label = TextUtil.getText(src);
			}
		}

		return label;
	}
}
