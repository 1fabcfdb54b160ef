/*
 * A screen that shows content as a popup: refresh sizes and places it once through placePopup, and
 * paint draws it shifted by offsetX and offsetY. When built around a widget, it takes that
 * widget's place in the tree and is pinned, so activation and layout then act on the wrapped
 * widget instead of on itself.
 */
package unnamed;

public final class PopupContainer extends Screen
{
	/**
	 * Bit 0x1 marks pinned, bit 0x2 modal.
	 */
	private byte flags;
	public int offsetX;
	public int offsetY;

	public PopupContainer( final PageContext pageContext , final int id )
	{
		super( pageContext , id );
		this.offsetX = 0;
		this.offsetY = 0;
		this.setPinned( false );
		this.setModal( false );
		this.borderFlags = 0;
	}

	public PopupContainer( final PageContext pageContext , final Widget widget )
	{
		// Inserts itself before the widget in the node from getTail, detaches the widget there and
		// adopts it, also adding it to children so that elementAt(0) finds it.
		this( pageContext , 32776 );
		final TreeNode tail;
		( tail = (Widget) widget.getTail() ).insertBefore( this , widget );
		tail.removeChild( widget );
		this.attachChild( widget );
		this.onLayout();
		this.children.addElement( widget );
		this.setPinned( true );
		this.borderFlags = 0;
	}

	public final void activate()
	{
		super.activate();
		final Box box = (Box) ( this.isPinned() ? this.children.elementAt( 0 ) : this );
		if ( box instanceof LimitedSelectionList ) {
			( (LimitedSelectionList) box ).activate();
		}
	}

	public final void deactivate()
	{
		super.deactivate();
		final Box box = (Box) ( this.isPinned() ? this.children.elementAt( 0 ) : this );
		if ( box instanceof LimitedSelectionList ) {
			( (LimitedSelectionList) box ).deactivate();
		}
		if ( this.isModal() ) {
			Screen.setOverlay( this );
		}
	}

	public final void refresh()
	{
		final Box box = (Box) ( this.isPinned() ? this.children.elementAt( 0 ) : this );
		if ( !this.isLaidOut() ) {
			final boolean placePopup = this.placePopup( box );
			// Recenters vertically only for box id 32797 when reserveSideSpace returns true and no
			// style position was applied.
			if ( box.getId() == 32797 && ( (LimitedSelectionList) box ).reserveSideSpace( this ) && placePopup ) {
				this.offsetY = Screen.getPreferredHeight() - box.height >> 1;
			}
		}
		super.refresh();
	}

	public final void paint( final GraphicsWrapper graphicsWrapper )
	{
		// The shift is undone after painting so later drawing is unaffected.
		graphicsWrapper.translate( this.offsetX , this.offsetY );
		super.paint( graphicsWrapper );
		graphicsWrapper.translate( -this.offsetX , -this.offsetY );
	}

	private boolean placePopup( final Box box )
	{
		final int preferredWidth = Screen.getPreferredWidth();
		final int preferredHeight = Screen.getPreferredHeight();
		// A size request that is non-positive or larger than the screen less 5 pixels per side
		// falls back to that limit: on a 240-wide screen a request of 300 becomes 230.
		final int maxWidth = preferredWidth - 5 - 5;
		final int maxHeight = preferredHeight - 5 - 5;
		int popupWidth;
		if ( ( popupWidth = box.resolveScaled( 32828 , 8 , preferredWidth ) ) <= 0 || popupWidth > maxWidth ) {
			popupWidth = maxWidth;
		}
		int popupHeight;
		if ( ( popupHeight = box.resolveScaled( 32829 , 21 , preferredHeight ) ) <= 0 || popupHeight > maxHeight ) {
			popupHeight = maxHeight;
		}
		// Content is laid out inset by 2 on each side, then the box bounds grow by 4 to hold that
		// inset.
		box.layoutChildren( popupWidth , popupHeight );
		box.layoutAt( 2 , 2 , popupWidth - 4 , popupHeight - 4 );
		box.setBounds( 0 , 0 , box.width + 4 , box.height + 4 );
		final short width = box.width;
		final short height = box.height;
		if ( this != box ) {
			this.setBounds( box.x , box.y , box.width , box.height );
			this.setLaidOut( true );
		}
		this.offsetX = ( this.offsetY = 0 );
		final int styleInt;
		// A positive style value packs bytes 0 to 3 as left, top, right and bottom: a non-zero
		// right byte places the popup that far from the right edge (screen 240, width 100, right
		// 10 gives 130); otherwise the left byte is used. Off-screen positions reset to 0, and a 0
		// offset is then centered.
		if ( ( styleInt = box.getStyleInt( 32834 , (short) 0 ) ) > 0 ) {
			byte right;
			if ( ( right = TextUtil.extractByte( styleInt , 2 ) ) == 0 ) {
				this.offsetX = TextUtil.extractByte( styleInt , 0 );
			}
			else {
				this.offsetX = preferredWidth - width - right;
			}
			if ( this.offsetX < 0 || this.offsetX + width >= preferredWidth ) {
				this.offsetX = 0;
			}
			byte bottom;
			if ( ( bottom = TextUtil.extractByte( styleInt , 3 ) ) == 0 ) {
				this.offsetY = TextUtil.extractByte( styleInt , 1 );
			}
			else {
				this.offsetY = preferredHeight - height - bottom;
			}
			if ( this.offsetY < 0 || this.offsetY + height >= preferredHeight ) {
				this.offsetY = 0;
			}
		}
		if ( this.offsetX == 0 ) {
			this.offsetX = preferredWidth - width >> 1;
		}
		if ( this.offsetY == 0 ) {
			this.offsetY = preferredHeight - height >> 1;
		}
		// True when no style position applied, which refresh requires before recentering.
		return styleInt <= 0;
	}

	public final void setModal( final boolean modal )
	{
		if ( modal ) {
			this.flags |= 0x2;
			return;
		}
		this.flags &= 0xFFFFFFFD;
	}

	public final boolean isPinned()
	{
		return ( this.flags & 0x1 ) == 0x1;
	}

	private void setPinned( final boolean pinned )
	{
		if ( pinned ) {
			this.flags |= 0x1;
			return;
		}
		this.flags &= 0xFFFFFFFE;
	}

	private boolean isModal()
	{
		return ( this.flags & 0x2 ) == 0x2;
	}
}
