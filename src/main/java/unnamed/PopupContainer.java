package unnamed;

public final class PopupContainer extends Screen
{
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
		this( pageContext , 32776 );
		final TreeNode tail;
		( tail = (Widget) widget.getTail() ).insertBefore( this , widget );
		tail.removeChild( widget );
		this.attachChild( (Node) widget );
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
		if ( !this.isPressed() ) {
			final boolean placePopup = this.placePopup( box );
			if ( box.getId() == 32797 && ( (LimitedSelectionList) box ).reserveSideSpace( this ) && placePopup ) {
				this.offsetY = Screen.getPreferredHeight() - box.height >> 1;
			}
		}
		super.refresh();
	}

	public final void paint( final GraphicsWrapper graphicsWrapper )
	{
		graphicsWrapper.translate( this.offsetX , this.offsetY );
		super.paint( graphicsWrapper );
		graphicsWrapper.translate( -this.offsetX , -this.offsetY );
	}

	private boolean placePopup( final Box box )
	{
		final int preferredWidth = Screen.getPreferredWidth();
		final int preferredHeight = Screen.getPreferredHeight();
		final int maxWidth = preferredWidth - 5 - 5;
		final int maxHeight = preferredHeight - 5 - 5;
		int resolveSize;
		if ( ( resolveSize = box.resolveScaled( 32828 , (byte) 8 , preferredWidth ) ) <= 0 || resolveSize > maxWidth ) {
			resolveSize = maxWidth;
		}
		int resolveSize2;
		if ( ( resolveSize2 = box.resolveScaled( 32829 , (byte) 21 , preferredHeight ) ) <= 0 || resolveSize2 > maxHeight ) {
			resolveSize2 = maxHeight;
		}
		box.layoutChildren( resolveSize , resolveSize2 );
		box.setBounds2( 2 , 2 , resolveSize - 4 , resolveSize2 - 4 );
		box.setBounds( 0 , 0 , box.width + 4 , box.height + 4 );
		final short width = box.width;
		final short height = box.height;
		if ( this != box ) {
			this.setBounds( box.x , box.y , box.width , box.height );
			this.setPressedFlag( true );
		}
		this.offsetX = ( this.offsetY = 0 );
		final int styleInt;
		if ( ( styleInt = box.getStyleInt( 32834 , (short) 0 ) ) > 0 ) {
			byte extractByte;
			if ( ( extractByte = TextUtil.extractByte( styleInt , 2 ) ) == 0 ) {
				this.offsetX = TextUtil.extractByte( styleInt , 0 );
			}
			else {
				this.offsetX = preferredWidth - width - extractByte;
			}
			if ( this.offsetX < 0 || this.offsetX + width >= preferredWidth ) {
				this.offsetX = 0;
			}
			byte extractByte2;
			if ( ( extractByte2 = TextUtil.extractByte( styleInt , 3 ) ) == 0 ) {
				this.offsetY = TextUtil.extractByte( styleInt , 1 );
			}
			else {
				this.offsetY = preferredHeight - height - extractByte2;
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
