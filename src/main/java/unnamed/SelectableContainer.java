/*
 * Box that shows one TooltipItem child at a time. Keys go to the selected child. Selecting another
 * item deactivates the current one and activates the new one. Layout sizes and places only the
 * selected item.
 */
package unnamed;

public class SelectableContainer extends Box {

	public SelectableContainer(PageContext ctx, int id) {
		super(ctx, id, 0, (short) 2);
	}

	public boolean acceptsValue(int key) {
		return getSelectedChild() != null ? getSelectedChild().acceptsValue(
				key) : false;
	}

	public void select(TooltipItem item) {
		// When the given item differs from the current one, a current item is needed, because it
		// is deactivated.
		TooltipItem current = getSelected();
		if (item != null && item != current) {
			current.deactivate();
			selectedIndex = children.indexOf(item);
			item.activate();
			resetVisibleCache();
		}
	}

	public final void buildChildren() {
		super.buildChildren();
		ActivatableBox selected;
		if ((selected = getSelected()) != null) {
			selected.active = true;
		}

	}

	/**
	 * With nothing selected, falls back to the first TooltipItem child, or null if there is none.
	 */
	public final TooltipItem getSelected() {
		TooltipItem selected;
		if ((selected = (TooltipItem) getSelectedChild()) == null) {
			int count = children.size();

			for (int i = 0; i < count; ++i) {
				Object child;
				if ((child = children.elementAt(i)) instanceof TooltipItem) {
					return (TooltipItem) child;
				}
			}
		}

		return selected;
	}

	/**
	 * The selected item fills w by h unless its size is fixed. A container with auto size takes
	 * the item's size once and then clears its auto flag.
	 */
	public void sizeVertical(int w, int h) {
		TooltipItem item;
		if ((item = getSelected()) != null) {
			item.layoutChildren(w, h);
			if (!item.hasFixedHeight()) {
				item.contentHeight = item.height = (short) h;
			}

			if (!item.hasFixedWidth()) {
				item.contentWidth = item.width = (short) w;
			}

			item.sizeVertical(w, h);
			if (hasAutoHeight()) {
				contentHeight = item.contentHeight;
				height = item.height;
				clearAutoHeight();
			}

			if (hasAutoWidth()) {
				contentWidth = item.contentWidth;
				width = item.width;
				clearAutoWidth();
			}
		}

	}

	public void placeVertical(int x, int y) {
		Box box;
		if ((box = getSelected()) != null) {
			box.setPosition(x, y);
		}

	}
}
