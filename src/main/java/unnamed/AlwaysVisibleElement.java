/*
 * A guarded element with a fixed id that always reports content and always accepts children.
 */
package unnamed;

public final class AlwaysVisibleElement extends GuardedElement
{
	public AlwaysVisibleElement( final PageContext pageContext )
	{
		super( pageContext , 32778 );
	}

	public final boolean hasContent()
	{
		return true;
	}

	public final boolean canHaveChildren()
	{
		return true;
	}
}
