package unnamed;

/**
 * List whose optional header child (32778) sits at index 0. Its items are either the remaining
 * children or, when a handler exists, entries of layout shown through one shared 32783 template
 * child.
 */
public final class ListControl extends GuardedElement
{
	/**
	 * Whether the list is expanded.
	 */
	private boolean expanded = false;

	/**
	 * Model of the current list
	 */
	public ViewState context = new ViewState();
	
	/**
	 * Layout of the current child.
	 */
	public NodeArray layout;

	/**
	 * Element id of the child used as the item template.
	 */
	private int childType;

	/**
	 * Whether the list has a trigger child used as its header.
	 */
	public boolean hasHeader;

	/**
	 * Number of visible items.
	 */
	public int visibleCount = 0;
	
	/**
	 * Scroller.
	 */
	public Selection scroller;
	
	public ListControl(PageContext context)
	{
		super(context, 32806, (short) 2);
		this.scroller = new Selection();
		this.childType = 32783;
	}
	
	/**
	 * Whether the items are generated through a handler.
	 */
	private boolean hasLayoutInfo()
	{
		return handler != null;
	}
	
	/**
	 * Returns the actual item count. If it is dynamic, note, that the layout
	 * info must be processed or otherwise zero is returned.
	 */
	public final int itemCount()
	{
		// A collapsed list counts as one item. A dynamic list counts layout entries plus the
		// header.
		if(expanded)
		{
			if(hasLayoutInfo())
			{
				if(layout == null) return 0;
				return layout.count + (hasHeader ? 1 : 0);
			}
			
			return children.size();
		}
		
		return 1;
	}
	
	/**
	 * Attachable elements
	 */
	public final boolean acceptsChild(Node child)
	{
		switch(child.getId())
		{
		case 32778:
		case 32783:
			return true;
		default: 
			return false;
		}
	}

	public final void collapse()
	{
		setExpansion(false);
	}

	private void setExpansion(boolean expanded)
	{
		this.expanded = expanded;
		setLocked(expanded);
		// Child 0 is never touched, whether or not it is a header.
		propagateToChildren(!expanded);
		selectedIndex = 0;
	}
	
	public final void expand()
	{
		setExpansion(true);
	}
	
	/** 
	 * Called when the expansion of the list is altered. 
	 */
	private void propagateToChildren(boolean collapsed)
	{
		if(children != null && children.size() > 1)
		{
			Widget widget;
			int i = 1, e = children.size();
			for(;i<e; ++i)
			{
				widget = (Widget) children.elementAt(i);
				widget.collapsed = collapsed;
			}
		}
	}	
	
	public final void setLocked(boolean locked)
	{
		// The XOR below only lands on the wanted state because it runs only when the state
		// differs.
		if(isLocked() != locked)
		{
			// the list's own locked bit (FormElement.isLocked), without locking its items
			handle ^= 0x100000;
            // Assumes the header is child 0.
            if(hasHeader)
            {
            	((GuardedElement)children.
            				elementAt(0)).setLocked(locked);
            }
		}
	}
			
	public final void buildChildren()
	{
		super.buildChildren();
		this.visibleCount = children.size();
		hasHeader = (findChildByNameIndex(32778) != null);
		// Lists without a header start expanded; lists with one start collapsed.
		expanded = !hasHeader;
		propagateToChildren(!expanded);
	}
	
	public final void process(FormElement doc, ViewState context, CompactHashMap names, int index)
	{
		if(hasLayoutInfo())
		{
			NodeArray oldLayout;
			
			oldLayout = layout;
			this.layout = evaluate(doc, context, 
					names, index, layout, false);

			// The scroller length excludes the header, while visibleCount includes it.
			scroller.setLength(layout.count);

			if(hasHeader)
			{
				((GuardedElement) findChildByNameIndex(
					32778)).process(doc, context, names, index);
			}
			
			this.visibleCount = layout.count + (hasHeader ? 1 : 0);
			
			// Compared by identity: the event fires only when evaluate returned a different
			// NodeArray.
			if(layout == oldLayout)
				return;
			dispatchEvent(new XFormsEvent("ralvenia-list-size-changed"));
		}
		else
		{	
			super.process(doc, context, names, index);
			scroller.setLength(children.size());
		}
	}
	
	public final GuardedElement getChildAt(int index)
	{
		GuardedElement found = null;
		if (index < 0) return null;
		else if (index >= this.visibleCount) return null;
		else
		{
			if(!hasLayoutInfo())
			{
				found = (GuardedElement) children.elementAt(index);
			}
			else if(hasHeader && index == 0)
			{
				found = (GuardedElement) children.elementAt(0);
			}
			else if (expanded && (layout != null))
			{
				// With a header, index 3 maps to layout entry 2.
				int correctedIndex = (hasHeader) ? (index - 1) : index;
				GuardedElement child;
				(child = (GuardedElement) findChildByNameIndex(childType)).
										setParent(layout.get(correctedIndex), 0);
				child.writeFrom(context, 4);
				child.lockPermanently();
				found = child;
			}
		}
		return found;
	}
	
	public final void writeFrom(ViewState context, int mode)
	{
		NodeArray oldLayout = layout;
		this.layout = evaluate(this, context, null, mode, layout);
		this.visibleCount = layout.count;
		this.visibleCount += (hasHeader) ? 1 : 0;
		super.writeFrom(context, mode);
		// Identity comparison, as in process.
		if(layout == oldLayout) return;
		dispatchEvent(new XFormsEvent("ralvenia-list-size-changed"));
	}	
	
	public final void scrollTo(int position)
	{
		scroller.select(position);
	}
}
