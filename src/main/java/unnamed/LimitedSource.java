/*
 * Wraps a NodeCursor and counts peeks, closing the source and returning null once
 * FixedPoint.fromLong of the count reaches limit; resetTo restarts the count at zero.
 */
package unnamed;

public final class LimitedSource implements NodeCursor
{
	public NodeCursor source;
	public long limit;
	public long count;

	public LimitedSource(NodeCursor nodelist, long l)
	{
		limit = l;
		source = nodelist;
		count = 0L;
	}

	public final void resetTo(ItemHolder nodevisitor)
	{
		source.resetTo(nodevisitor);
		count = 0L;
	}

	public final void close()
	{
		source.close();
	}

	public final Node next()
	{
		Node node;

		while((node = peek()) == null) 
		{
			node = source.next();
			count = 1L;
			if(node == null || FixedPoint.fromLong(count) < limit)
				break;
		}
		if(FixedPoint.fromLong(count) >= limit)
			close();
		return node;
	}

	/**
	 * Each call advances the count, so the call that reaches the limit returns null.
	 */
	public final Node peek()
	{
		if(FixedPoint.fromLong(count) < limit)
		{
			Node node = source.peek();
			count++;
			if(FixedPoint.fromLong(count) >= limit)
			{
				close();
				node = null;
			}
			return node;
		}
		else
			return null;
	}
}
