/*
 * Looks up event attributes by name in a Hashtable that starts empty.
 */
package unnamed;

import java.util.Hashtable;

public final class EventAttributes
{
	private Hashtable table;

	public EventAttributes()
	{
		this.table = new Hashtable();
	}

	public final Object get( final String key )
	{
		return this.table.get( key );
	}
}
