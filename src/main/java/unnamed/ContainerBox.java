/*
 * Wraps a single ScrollableList, takes BackButton children as slots, and paints only the list
 * lines in the range the list scrolls to, followed by a scrollbar. ensureInitialized looks up the
 * scrollbar colours once from a screen element in the document. Hover state is passed down to the
 * list.
 */
package unnamed;

public abstract class ContainerBox extends Box
{
	public int policy;
	public ScrollableList child;
	public int trackColor;
	public int thumbColor;
	public int barColor;

	public ContainerBox(PageContext pagecontext, int i, int j)
	{
		super(pagecontext, i, 2);
		policy = j;
	}

	public boolean acceptsValue(int i)
	{
		if(child != null)
			return child.acceptsValue(i);
		else
			return false;
	}

	public void setHovered()
	{
		setHoverFlag(true);
		if(child != null)
			child.setHovered();
		refreshSlots();
	}

	public void clearHovered()
	{
		setHoverFlag(false);
		if(child != null)
			child.clearHovered();
		clearSlots();
	}

	public void ensureInitialized()
	{
		super.ensureInitialized();
		// Bit 0x400 records that the colours were looked up, so the style search runs only once
		// per box.
		if((stateFlags & 0x400) != 1024)
		{
			Screen screen = (Screen)document.findFirstElement().findChildByNameIndex(32800);
			barColor = lookupStyleInt(screen, 32847);
			trackColor = lookupStyleInt(screen, 32845);
			thumbColor = lookupStyleInt(screen, 32846);
			stateFlags |= 0x400;
		}
	}

	public void buildChildren()
	{
		// A child with id 32799 becomes a slot. Every ScrollableList is added, and the child field
		// ends on the last one.
		for(Node n = getFirstChild(); n != null; n = n.getNext())
		{
			if(n.getId() == 32799)
				addSlot((BackButton)n);
			else
			if(acceptsChild(n))
			{
				child = (ScrollableList)n;
				addChild(child, 0);
			}
		}
	}

	public void paint(GraphicsWrapper graphicscontext)
	{
		super.paint(graphicscontext);
		paintLines(graphicscontext);
	}

	public final void paintLines(GraphicsWrapper graphicscontext)
	{
		if(child == null)
			return;
		short top = child.y;
		int contentHeight = getContentHeight();
		child.getSize();
		int cursor = child.getCursor();
		int range;
		// the line range packs the last index in the high half and the first in the low half
		int last = (range = getLineRange(contentHeight)) >> 16;
		int first;
		for(int i = first = range & 0xffff; i <= last; i++)
		{
			child.setItemSelected(i, cursor == i && child.isHovered());
			top += paintChild(graphicscontext, top, i);
		}

		// l is the total painted height; the scrollbar is drawn only when the list has an offset
		// and something was painted.
		int l = top - child.y;
		if(child.hasOffset() && l > 0)
			paintDecorations(graphicscontext, first, last, l);
	}

	public void paintDecorations(GraphicsWrapper graphicscontext, int i, int j, int k)
	{
		int l = child.getSize();
		Widget.drawItemScrollBar(graphicscontext, child.x + child.width + child.getMarkWidth(), child.y, k, l, i, j, child.getCursor(), child.getCount() > 1, trackColor, thumbColor, barColor);
	}

	/**
	 * Shifts drawing by the gap between the running top and the item's own y, plus the border
	 * value at 1, so items stack without being laid out again. Returns the item height plus the
	 * border values at 1 and 3 as the step to the next line.
	 */
	public final int paintChild(GraphicsWrapper graphicscontext, short current, int i)
	{
		Widget widget = child.lookupItem(i);
		int k = current - widget.y;
		k += TextUtil.extractByte(widget.borderFlags, 1);
		graphicscontext.translate(0, k);
		paintItem(graphicscontext, i, (GuardedElement)widget);
		graphicscontext.translate(0, -k);
		return widget.height + TextUtil.extractByte(widget.borderFlags, 1) + TextUtil.extractByte(widget.borderFlags, 3);
	}

	public void paintItem(GraphicsWrapper graphicscontext, int i, GuardedElement guardedelement)
	{
		guardedelement.paint(graphicscontext);
	}

	public boolean hasContent()
	{
		return true;
	}

	public final int childCount()
	{
		if(child == null)
			return 0;
		else
			return child.getSize();
	}

	public int getContentHeight()
	{
		return child.getHeight();
	}

	public final int getLineRange(int i)
	{
		return child.scrollToIndex(i);
	}

	public final boolean acceptsChild(Node node)
	{
		return node instanceof ScrollableList;
	}
}
