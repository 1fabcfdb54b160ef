/*
 * A form element whose value comes first from a string its handler computes during process, then
 * from its binding, then from the text of the node TextUtil.findAnchor returns, and otherwise is
 * empty.
 */
package unnamed;

public final class ValueElement extends FormElement
{
	public String computedValue;

	public ValueElement( final PageContext pageContext , final int id , final int type )
	{
		super( pageContext , id , type );
		computedValue = null;
	}

	public final void process( final FormElement formElement , final ViewState viewState , final CompactHashMap nameSet , final int index )
	{
		super.process( formElement , viewState , nameSet , index );
		// Only a handler that is a ValueProvider sets computedValue; other handlers leave it
		// unchanged.
		if ( handler instanceof ValueProvider ) {
			final ValueProvider valueProvider = (ValueProvider) handler;
			computedValue = valueProvider.evaluateString( viewState );
		}
	}

	public final String getName()
	{
		return this.getChildText( 165 );
	}

	public final String getValue()
	{
		if ( computedValue != null ) {
			return computedValue;
		}
		if ( this.hasBinding() ) {
			return super.getValue();
		}
		final Node anchor = TextUtil.findAnchor( this );
		if ( anchor != null ) {
			return anchor.getText();
		}
		return "";
	}
}
