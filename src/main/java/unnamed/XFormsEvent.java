/*
 * An event with an integer code: codes 1 to 46 index a fixed name table and a flag table, while
 * 999 marks an event known only by its type name. The static block maps each table name to its
 * code for codeOf and marks which built-in events bubble (flagOne) and which are cancelable
 * (flagTwo). For code 999 or codes above 46, bubbling and cancelability come from the fields set
 * by init.
 */
package unnamed;

public final class XFormsEvent
{
	private static CompactHashMap symbolTable;
	private static String[] eventNames;
	public static byte flagOne;
	public static byte flagTwo;
	private static byte[] flags;
	public int code;
	private String typeName;
	public Node target;
	public boolean stopped;
	public boolean prevented;
	private boolean cancelable;
	private boolean bubbles;
	public EventAttributes attributes;

	static {
		XFormsEvent.symbolTable = new CompactHashMap();
		// Index 0, the empty name, is not entered in symbolTable.
		XFormsEvent.eventNames = new String[] { "" , "xforms-model-construct-done" , "xforms-ready" , "xforms-rebuild" , "xforms-recalculate" , "xforms-revalidate" , "xforms-refresh" , "xforms-reset" , "DOMActivate" , "xforms-scroll-first" , "xforms-scroll-last" , "xforms-focus" , "xforms-value-changed" , "xforms-select" , "xforms-deselect" , "xforms-insert" , "xforms-delete" , "xforms-submit" , "xforms-submit-done" , "xforms-submit-error" , "xforms-model-construct" , "xforms-out-of-range" , "xforms-in-range" , "xforms-binding-exception" , "xforms-link-exception" , "xforms-link-error" , "xforms-compute-exception" , "xforms-valid" , "xforms-invalid" , "xforms-required" , "xforms-optional" , "xforms-enabled" , "xforms-disabled" , "xforms-readonly" , "xforms-readwrite" , "xforms-help" , "xforms-hint" , "xforms-model-destruct" , "xforms-destroy" , "xforms-duplicate" , "xforms-next" , "xforms-previous" , "xforms-close-message" , "xforms-timer" , "xforms-start-timer" , "xforms-stop-timer" , "ralvenia-error" };
		for ( int i = 1 ; i < 47 ; ++i ) {
			XFormsEvent.symbolTable.put( XFormsEvent.eventNames[i] , i );
		}
		XFormsEvent.flagOne = 1;
		XFormsEvent.flagTwo = 2;
		(XFormsEvent.flags = new byte[47])[8] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[12] = XFormsEvent.flagOne;
		XFormsEvent.flags[13] = XFormsEvent.flagOne;
		XFormsEvent.flags[14] = XFormsEvent.flagOne;
		XFormsEvent.flags[15] = XFormsEvent.flagOne;
		XFormsEvent.flags[16] = XFormsEvent.flagOne;
		XFormsEvent.flags[27] = XFormsEvent.flagOne;
		XFormsEvent.flags[28] = XFormsEvent.flagOne;
		XFormsEvent.flags[33] = XFormsEvent.flagOne;
		XFormsEvent.flags[34] = XFormsEvent.flagOne;
		XFormsEvent.flags[29] = XFormsEvent.flagOne;
		XFormsEvent.flags[30] = XFormsEvent.flagOne;
		XFormsEvent.flags[31] = XFormsEvent.flagOne;
		XFormsEvent.flags[32] = XFormsEvent.flagOne;
		XFormsEvent.flags[22] = XFormsEvent.flagOne;
		XFormsEvent.flags[21] = XFormsEvent.flagOne;
		XFormsEvent.flags[18] = XFormsEvent.flagOne;
		XFormsEvent.flags[19] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[20] = XFormsEvent.flagOne;
		XFormsEvent.flags[1] = XFormsEvent.flagOne;
		XFormsEvent.flags[2] = XFormsEvent.flagOne;
		XFormsEvent.flags[11] = XFormsEvent.flagOne;
		XFormsEvent.flags[35] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[36] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[3] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[6] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[5] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[4] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[7] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[17] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[23] = XFormsEvent.flagOne;
		XFormsEvent.flags[24] = XFormsEvent.flagOne;
		XFormsEvent.flags[25] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[26] = XFormsEvent.flagOne;
		XFormsEvent.flags[38] = XFormsEvent.flagOne;
		XFormsEvent.flags[39] = XFormsEvent.flagOne;
		XFormsEvent.flags[40] = XFormsEvent.flagTwo;
		XFormsEvent.flags[41] = XFormsEvent.flagTwo;
		XFormsEvent.flags[42] = XFormsEvent.flagTwo;
		XFormsEvent.flags[43] = (byte) ( XFormsEvent.flagOne | XFormsEvent.flagTwo );
		XFormsEvent.flags[44] = XFormsEvent.flagTwo;
		XFormsEvent.flags[45] = XFormsEvent.flagTwo;
		XFormsEvent.flags[46] = XFormsEvent.flagOne;
	}

	public final Object getAttribute( final String key )
	{
		if ( this.attributes != null ) {
			return this.attributes.get( key );
		}
		return null;
	}

	private boolean cancelableAt( final int eventCode )
	{
		// Codes below 47 read the table: 17 has both bits and is cancelable, while 12 has only
		// flagOne and is not.
		if ( eventCode < 47 ) {
			return ( XFormsEvent.flags[eventCode] & XFormsEvent.flagTwo ) == XFormsEvent.flagTwo;
		}
		return this.cancelable;
	}

	private boolean bubblesAt( final int eventCode )
	{
		if ( eventCode < 47 ) {
			return ( XFormsEvent.flags[eventCode] & XFormsEvent.flagOne ) == XFormsEvent.flagOne;
		}
		return this.bubbles;
	}

	public XFormsEvent( final int code )
	{
		// Built-in events are created by code; stopped and prevented start false.
		this.stopped = false;
		this.code = code;
	}

	public XFormsEvent( final String typeName )
	{
		// Always uses code 999, even for a name in the table, so getType returns the name as given
		// and the flags come from init; until init runs, both are false.
		this( 999 );
		this.typeName = typeName;
	}

	public final String getType()
	{
		if ( this.code == 999 ) {
			return this.typeName;
		}
		return nameOf( this.code );
	}

	public final boolean isCancelable()
	{
		return this.cancelableAt( this.code );
	}

	public final boolean isBubbling()
	{
		return this.bubblesAt( this.code );
	}

	public final void stopPropagation()
	{
		this.stopped = true;
	}

	public final void preventDefault()
	{
		// Marks prevented only when the event is cancelable; otherwise the call has no effect.
		if ( !this.prevented && this.isCancelable() ) {
			this.prevented = true;
		}
	}

	public final void init( final String typeName , final boolean cancelable , final boolean bubbles )
	{
		// Sets the name and the cancelable and bubbles fields, which only events with code 999 or
		// above 46 consult; the code stays unchanged, and for any code but 999 getType ignores the
		// name.
		this.typeName = typeName;
		this.cancelable = cancelable;
		this.bubbles = bubbles;
	}

	public final String toString()
	{
		return this.getType();
	}

	public static int codeOf( final String type )
	{
		int code;
		// A name the table does not hold, reported as -1, maps to 999: "xforms-submit" gives 17,
		// while an unlisted name gives 999.
		if ( ( code = XFormsEvent.symbolTable.getValue( type ) ) == -1 ) {
			code = 999;
		}
		return code;
	}

	private static String nameOf( final int eventCode )
	{
		// Returns null for codes above 46; getType handles 999 itself, so that code does not reach
		// here from getType.
		if ( eventCode < 47 ) {
			return XFormsEvent.eventNames[eventCode];
		}
		return null;
	}
}
