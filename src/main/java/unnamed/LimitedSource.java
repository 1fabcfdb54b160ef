package unnamed;

public final class LimitedSource implements Page
{
	public Page source;
	public long limit;
	public long count;

	public LimitedSource(Page nodelist, long l)
	{
		limit = l;
		source = nodelist;
		count = 0L;
	}

	public final void addItem(NodeVisitor nodevisitor)
	{
		source.addItem(nodevisitor);
	}

	public final void close()
	{
		source.close();
	}

	public final Node nextItem()
	{
		Node node;

		while((node = peekItem()) == null) 
		{
			node = source.nextItem();
			count = 1L;
			if(node == null || FixedPoint.fromLong(count) < limit)
				break;
		}
		if(FixedPoint.fromLong(count) >= limit)
			close();
		return node;
	}

	public final Node peekItem()
	{
		if(FixedPoint.fromLong(count) < limit)
		{
			Node node = source.peekItem();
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
