package unnamed;

/**
 * Action that enables or disables a named element.
 */
public final class SwitchAction extends NavigationItem
{
	/**
	 * The widget will be enabled (true) or disabled (false).
	 */
	private boolean enabled = true;

	public SwitchAction(PageContext ctx, int spatialBand, boolean enabled)
	{
		// Public instances always use visual flags 2.
		this(ctx, spatialBand, 2, enabled);
	}

	private SwitchAction(PageContext ctx, int spatialBand, int visualFlags, boolean enabled)
	{
		super(ctx, spatialBand, visualFlags);

		this.enabled = enabled;
	}

	public final void runChildren()
	{
		Document ui = this.document;
		String id = this.getChildText(101);

		setNamedState(ui, id, this.enabled);
	}

	public static void setNamedState(Document ui, String id, boolean enabled)
	{
		// A null id or an unknown name changes nothing, and no repaint is dispatched.
		if (id == null)
		{
			return;
		}

		Widget dependant = null;
		
		if ((dependant = (Widget)ui.getNamed(id)) == null)
		{
			/* Element not found. */
			return;
		}

		// A PopupContainer is switched directly; any other widget goes through a toggle.
		PopupContainer node = dependant instanceof PopupContainer ? (PopupContainer)dependant : asToggle(dependant);
		
		setState(node, enabled);
	}
	
	public static void setState(PopupContainer node, boolean enabled) {
		if (enabled)
		{
			node.activate();
		}
		else
		{
			node.deactivate();
		}
		
		/* Render the screen. */
		Screen.dispatchEvent();
	}
	
	public static void enable(Widget list)
	{
		if (list == null)
		{
			return;
		}

		PopupContainer node = list instanceof PopupContainer ? (PopupContainer)list : asToggle(list);
		
		// Unlike setState, this does not dispatch a screen event.
		node.activate();
	}
	
	private static PopupContainer asToggle(Widget n) {
		PopupContainer dependant = null;
		
		/* Look for an existing toggle property. */
		Node mark = n.getTail();
		// Reuse a pinned toggle already attached at the tail. Otherwise every call creates a new
		// PopupContainer.
		if (mark instanceof PopupContainer && ((PopupContainer)mark).isPinned())
		{
			return (PopupContainer)mark;
		}

		/* Wrap the item in a new toggle. */
		PageContext ui = (PageContext)n.document;
		dependant = new PopupContainer(ui, n);
		
		return dependant;
	}
}
