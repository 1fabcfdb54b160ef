/*
 * Abstract editable text buffer whose subclasses supply storage, measurement and drawing; its only
 * concrete method draws the caret.
 */
package unnamed;

public abstract class EditableTextBase
{
	public abstract char charAt( final int index );

	public abstract int charWidth( final int index );

	public abstract int length();

	public abstract void setLength( final int length );

	public abstract void drawText( final int offset , final int length , final int x , final int y , final GraphicsWrapper graphics );

	public abstract void insertChar( final char c , final int index );

	public abstract void removeAt( final int index );

	/**
	 * When selected, fills a box in a fixed color, one pixel wider on each side than the character
	 * at index and getHeight tall; otherwise draws a '|' one pixel left of x through the host.
	 */
	public final void paintCaret( final int index , final int x , final int y , final boolean selected , final GraphicsWrapper graphicsWrapper )
	{
		if ( selected ) {
			graphicsWrapper.setColor( 13421772 );
			graphicsWrapper.fillRect( x - 1 , y + 1 , this.charWidth( index ) + 2 , this.getHeight() );
		}
		else {
			PageEngine.getHost().drawChar( graphicsWrapper , '|' , x - 1 , y , 20 , 16777215 );
		}
	}

	public abstract int getHeight();

	public abstract int offsetAt( final int offset , final int length );

	public abstract void setText( final String text );

	public abstract String toString();

	public abstract void select( final int start , final int end );

	public abstract void setFont( final BaseFont font );
}
