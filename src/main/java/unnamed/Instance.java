/*
 * Looks up nodes for the built-in function ids 2, 125 and 308 and hands them out as a cursor.
 * resetTo computes the matches for a context node according to kind, and next or peek then return
 * them one at a time, consuming each, until null. matches holds a single Node for kinds 125 and
 * 308 and a ListCell chain for kind 2; close discards it, and other kinds never produce a node.
 */
package unnamed;

/**
 * Node lookup used by several built-in functions.
 */
public final class Instance implements NodeCursor
{
	public int kind;
	
	public Object operand;
	
	/**
	 * Optional node set supplying the node whose document is searched.
	 */
	public NodeSet extra;
	
	/**
	 * Cached matches.
	 */
	public Object matches;
	
	public Instance(int kind, Object operand, NodeSet extra)
	{
		this.kind = kind;
		this.operand = operand;
		this.extra = extra;
	}
	
	public final String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("[Instance:");
		buffer.append(kind);
		buffer.append('(');
		buffer.append(operand);
		buffer.append(',');
		buffer.append(extra);
		buffer.append(")]");
		
		return buffer.toString();
	}
	
	/**
	 * peek also consumes the match, so next and peek behave the same.
	 */
	public final Node next()
	{
		return peek();
	}
	
	public final void close()
	{
		matches = null;
	}
		
	public final void resetTo(ItemHolder node)
	{
		switch(kind)
		{
		case 125:
			Node owner;
			
			this.matches = null;

			// The name is looked up only when the parent item and its document's owner element
			// both exist, and the result is kept only when the named node's id is 41085.
			if(((owner = node.getParent().getItem()) != null) && (owner
					= owner.getDocument().getOwnerElement()) != null)
			{
				String reference = ((ValueProvider) operand).evaluateString(node);
				
				if((owner = owner.getDocument().getNamed(reference)) != null
								&& owner.getId() == 41085) 
				{
					matches = ((ContactsImporter) owner).model.findFirstElement();
				}
			}
			break;
		case 308:
			this.matches = node.getParent().getItem();
			break;
		case 2:
			this.matches = null;
			owner = node.getItem();
			
			// When extra is set, its first node replaces the context node as the source of the
			// document; a node of type 0 is taken as the document itself.
			if(extra != null)
			{
				extra.resetTo(node);
				owner = extra.next();
			}
			if(owner != null) 
			{
				Document document = (owner.getType() == 0) 
									? ((Document) owner)
									: owner.getDocument();
				TreeNode found;
	
				if(operand instanceof ValueProvider)
				{
					// Matches are prepended, so words "a b c" that are all found come back as c,
					// b, a.
					String[] tokens = TextUtil.removeDuplicates(
						TextUtil.splitWords(((ValueProvider) operand).evaluateString(node)));
					
					for(int i = 0; i < tokens.length; ++i)
						if((found = document.getNamed(tokens[i])) != null)
							matches = new ListCell(found, (ListCell) matches);
				}
				else if(operand instanceof ValueStream)
				{
					ValueStream stream;
					(stream = (ValueStream) operand).resetTo(node);
					
					while(stream.hasNext())
						if((found = document.getNamed(stream.nextString())) != null) 
							matches = new ListCell(found, (ListCell) matches);
				}
			}
			break;
		}
	}

	public final Node peek()
	{
		switch(kind)
		{
		case 125: case 308:
			Node m1 = (Node) matches;
			matches = null;
			return m1;
		case 2:
			if(matches != null)
			{
				Node m2 = (Node) ((ListCell) matches).value;
				matches = ((ListCell) matches).next;
				return m2;
			}
			break;
		}
		return null;
	}
}
