package unnamed;

/**
 *  Base class for scrollable lists of items.
 */
public abstract class ScrollableList extends Box
{
	public int topIndex;
	public Selection model;
	public int bottomIndex;

	/**
	 * Mark width. this is the color width, set by this.setMarked(true)
	 */
	public byte markWidth = 6;

	public byte markOffset = 0;
	public LimitedSelectionList renderer;

	public ScrollableList(PageContext ctx, int id, int type)
	{
		this(ctx, id, type, (short) 2);
	}

	public ScrollableList(PageContext ctx, int id, int type, short layoutMode)
	{
		super(ctx, id, type, layoutMode);
		this.model = new Selection();
		this.resetScroll();
	}

	public final void resetScroll()
	{
		this.topIndex = 0;
		// -1 means no visible range has been worked out yet.
		this.bottomIndex = -1;
	}

	public final void paint(GraphicsWrapper g)
	{
	}

	public final int scrollToIndex(int available)
	{
		/* Number of items that fit into the visible area. */
		int spread = this.getVisibleSpan(available);

		/* Keep the cursor inside the visible range. */
		if (this.model.index <= this.topIndex)
		{
			this.topIndex = this.model.index;
		}
		else if (this.model.index >= this.topIndex + spread)
		{
			// Puts the cursor on the last visible row. With spread 5 and index 12, top is 7 and
			// bottom is 12.
			this.topIndex = this.model.index - spread;
		}

		/* Calculate the index bounds. */
		this.bottomIndex = this.topIndex + spread;
		int childCount = this.getSize();
		if (this.bottomIndex >= childCount)
		{
			// An empty list leaves bottomIndex at -1.
			this.bottomIndex = childCount - 1;
		}

		// Bottom in the high 16 bits, top in the low. Top 3 with bottom 9 gives 0x00090003.
		return this.bottomIndex << 16 | this.topIndex;
	}

	public final int getCursor()
	{
		return this.model.index;
	}

	public final int getCount()
	{
		return this.model.length;
	}

	public abstract int getSize();

	public final Widget getItem(int id)
	{
		return this.lookupItem(id);
	}

	public final void setCursor(int id)
	{
		this.model.select(id);
	}

	public abstract boolean isItemSelectable(int id);

	public abstract int getVisibleSpan(int available);

	/**
	 * Computes the border flags, adding the mark width and the mark offset.
	 */
	public final int getBorderFlags()
	{
		this.borderFlags = Integer.MIN_VALUE;

		int wordWrap = super.getBorderFlags();

		if (this.markWidth > 0)
		{
			// The mark width is added to the base value; the byte cast wraps sums above 127.
			byte margin = (byte)(TextUtil.extractByte(wordWrap, 2) + this.markWidth);
			this.borderFlags &= ~0xFF00;
			this.borderFlags |= margin << 8;
		}

		if (this.markOffset > 0)
		{
			// The mark offset is stored in the top byte.
			byte padding = (byte)(TextUtil.extractByte(wordWrap, 0) + this.markOffset);
			this.borderFlags &= 0x00FFFFFF;
			this.borderFlags |= padding << 24;
		}

		return this.borderFlags;
	}
	
	public final void setItemSelected(int id, boolean focus)
	{
		Widget choice = this.lookupItem(id);
		
		if (focus)
		{
			choice.setHovered();
		}
		else
		{
			choice.clearHovered();
		}
	}
	
	public abstract void swapItems(int from, int to);

	public void onLayoutChanged() {}
	
	public void setTopIndex(int id) 
	{
		// Reset to 0 so the next scrollToIndex moves the window to the selected item.
		this.topIndex = 0;
		this.model.select(id);
	}

	public abstract Widget lookupItem(int id);
	
	
	/**
	 * Puts a left margin next to the text.
	 */
	public final void setMarked(boolean enabled)
	{
		if (enabled)
		{
			// Gives 6 or 8, since getMarkWidth() returns 1 or 3.
			this.markWidth = (byte)(5 + this.getMarkWidth());
		}
		else
		{
			this.markWidth = 0;
		}
	}
	
	public final byte getMarkWidth() 
	{
		byte markWidth = 1;
		Node any = this.getTail();
		
		/* Leave space for the mark if the label needs it. */
		switch (any.getId())
		{
			// These tail ids get 3 instead of 1.
			case 32772:
			case 32805:
			{
				markWidth = 3;
				break;
			}
		}
		
		return markWidth;
	}

	/**
	 * Adds to the mark width, or sets it if there is no mark yet.
	 * @param offset
	 */
	public final void addOffset(byte offset)
	{
		if (this.hasOffset())
		{
			this.markWidth += offset;
		}
		else
		{
			this.markWidth = offset;
		}
	}

	public final boolean hasOffset()
	{
		return this.markWidth > 0;
	}

	public abstract String getLabel(int i, int oid);

	public final int getHeight() {
		return this.height;
	}
	
	public final void setPayload(Object payload) {
		this.handler = payload;
	}
}
