/*
 * A node cursor whose low 12 axisType bits pick one of eight ways to produce nodes, with bit
 * 0x1000 marking it exhausted or closed. Mode 0 yields nothing; 1 merges two ordered cursors; 2
 * yields only the earliest source node; 3 sorts the source through a RedBlackTree; 4 delegates to
 * a NodeSet; 5 drops repeats; 6 gathers walker matches into a list; 7 streams walker nodes that
 * pass nodeTest. The Object fields change meaning by mode, and each mode casts them as it needs.
 */
package unnamed;

public final class NodeSequence implements NodeCursor
{
	/**
	 * A mode 0 sequence: next and peek always return null.
	 */
	public static final NodeSequence EMPTY;
	public short axisType;
	public Object source;
	public Object buffer;
	public Object pending;
	public Object last;
	public Object chain;
	/**
	 * The top three bits select the test kind named in toString; the low 22 bits hold the value
	 * that matches compares.
	 */
	public int nodeTest;

	static {
		EMPTY = new NodeSequence( (short) 0 , null , null , null , null , null , 0 );
	}

	public NodeSequence( final short axisType , final Object source , final Object buffer , final Object pending , final Object last , final Object chain , final int nodeTest )
	{
		this.axisType = axisType;
		this.source = source;
		this.buffer = buffer;
		this.pending = pending;
		this.last = last;
		this.chain = chain;
		this.nodeTest = nodeTest;
	}

	public final String toString()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append( "[Composer:" + this.axisType );
		sb.append( '(' );
		sb.append( this.source );
		sb.append( ',' );
		sb.append( this.buffer );
		sb.append( ',' );
		sb.append( this.pending );
		sb.append( ',' );
		sb.append( this.last );
		sb.append( ',' );
		sb.append( this.chain );
		sb.append( ')' );
		switch ( this.nodeTest & 0xE0000000 ) {
			case -2147483648: {
				sb.append( "QNAME" );
				sb.append( ConstantPool.lowBits22( this.nodeTest ) );
				break;
			}
			case -1610612736: {
				sb.append( "TYPE_ALL_TEXTNODES" );
				break;
			}
			case -1073741824: {
				sb.append( "TYPE_ELEMENT" );
				break;
			}
			case -536870912: {
				sb.append( "TYPE_TEXT" );
				break;
			}
			case 0: {
				sb.append( "UNIVERSAL" );
				break;
			}
			case 536870912: {
				sb.append( "LOCAL_NAME" );
				break;
			}
			case 1073741824: {
				sb.append( "NAMESPACE" );
				break;
			}
			case 1610612736: {
				sb.append( "PI" );
				break;
			}
		}
		sb.append( ']' );
		return sb.toString();
	}

	public final void resetTo( final ItemHolder itemHolder )
	{
		// Dropping the bits above 0xFFF lifts the exhausted mark so the sequence can run again.
		this.axisType &= 0xFFF;
		switch ( this.axisType & 0xFFF ) {
			// Mode 1 clears both held heads and resets buffer, then falls through so that source
			// is reset too.
			case 1: {
				this.last = null;
				this.pending = null;
				((NodeCursor) buffer).resetTo( itemHolder);
			}
			case 2: {
				((NodeCursor)source).resetTo(itemHolder);
				break;
			}
			case 3: {
				((NodeCursor) source).resetTo(itemHolder);
				((RedBlackTree) buffer).clear();
				pending = null;
				break;
			}
			case 4: {
				((NodeSet) source).resetTo(itemHolder);
				break;
			}
			case 5: {
				((NodeCursor) source).resetTo(itemHolder);
				((ObjectSet) buffer).clear();
				break;
			}
			// Mode 6 drops its list and falls into mode 7: with a source, the walker waits for
			// next to supply a root; without one, it starts at the holder's item.
			case 6: {
				this.chain = null;
			}
			case 7: {
				if ( this.source != null ) {
					((NodeCursor)source).resetTo(itemHolder);
					((AxesWalker) buffer).setRoot(null);
				}
				else {
					((AxesWalker) buffer).setRoot(itemHolder.getItem());
				}
				last = itemHolder;		
				break;
			}
		}
	}

	public final void close()
	{
		// Modes 1 to 5 set the closed bit (mode 4 without closing its source); modes 6 and 7 only
		// detach the walker's root.
		switch ( this.axisType & 0xFFF ) {
			case 0: {
				return;
			}
			case 4: {
				this.axisType |= 0x1000;
				break;
			}
			case 7: {
				((AxesWalker)buffer).setRoot(null);
				break;
			}
			case 1: {
				((NodeCursor)source).close();
				((NodeCursor) buffer).close();
				this.pending = null;
				this.last = null;
				this.axisType |= 0x1000;
				break;
			}
			case 6: {
				((AxesWalker) this.buffer).setRoot(null);
				this.chain = null;
				break;
			}
			case 2:
			case 3:
			case 5: {
				this.axisType |= 0x1000;
				((NodeCursor)source).close();
				break;
			}
		}
	}

	public final Node next()
	{
		// Modes 1, 2, 4 and 5 return peek directly because their peek already consumes the node;
		// modes 6 and 7 feed the walker new roots from source while nothing is ready.
		switch ( this.axisType & 0xFFF ) {
			case 0: {
				return null;
			}
			case 1:
			case 2:
			case 4:
			case 5: {
				return this.peek();
			}
			case 6: {
				Node node;
				if ( this.source == null ) {
					if ( ( node = this.peek() ) == null ) {
						this.fillBuffer();
						node = this.peek();
					}
				}
				else {
					Node root;
					while ( ( node = this.peek() ) == null && ( root = ((NodeCursor)source).next() ) != null ) {
						((AxesWalker)buffer).setRoot( root );
						this.fillBuffer();
					}
				}
				return node;
			}
			default: {
				Node node;
				Node root;
				while ( ( node = this.peek() ) == null && this.source != null && ( root = ((NodeCursor)source).next() ) != null ) {
					((AxesWalker)buffer).setRoot( root );
				}
				return node;
			}
		}
	}

	// Collects every walker node that passes the node test into the chain
	private final void fillBuffer()
	{
		// Each match is pushed on the front, so the list yields nodes in reverse walker order.
		Node node;
		while ( ( node = ((AxesWalker) this.buffer).nextNode() ) != null ) {
			if ( matches( node , this.nodeTest ) ) {
				this.chain = new ListCell( node , (ListCell) this.chain );
			}
		}
	}

	public final Node peek()
	{
		// Once the exhausted bit is set, every mode returns null.
		if ( ( this.axisType & 0x1000 ) != 0x0 ) {
			return null;
		}
		switch ( this.axisType & 0xFFF ) {
			case 0: {
				return null;
			}
			case 1: {
				// pending and last hold the unconsumed heads of source and buffer; the earlier by
				// compareOrder is returned, and an equal pair is returned once with both heads
				// dropped. With heads a, c and b, c in document order, calls give a, b, c.
				if ( this.pending == null ) {
					this.pending = ((NodeCursor)source).next();
				}
				if ( this.last == null ) {
					this.last = ((NodeCursor) buffer).next();
				}
				Node node;
				if ( this.pending != null ) {
					if ( this.last == null ) {
						node = (Node) this.pending;
						this.pending = null;
						return node;
					}
					final int compareOrder;
					if ( ( compareOrder = ((Node) this.pending).compareOrder( (Node) this.last ) ) == 0 ) {
						node = (Node) this.pending;
						this.last = null;
						this.pending = null;
						return node;
					}
					if ( compareOrder < 0 ) {
						node = (Node) this.pending;
						this.pending = null;
						return node;
					}
				}
				node = (Node) this.last;
				this.last = null;
				return node;
			}
			case 2: {
				Node node2 = null;
				Node node3;
				// Drains source to find the first node in document order, then sets the exhausted
				// bit, so that node is returned only once.
				while ( ( node3 = ((NodeCursor)source).next()) != null ) {
					if ( node2 == null ) {
						node2 = node3;
						continue;
					}
					if ( node3.compareOrder( node2 ) < 0 ) {
						node2 = node3;
					}
				}
				this.axisType |= 0x1000;
				return node2;
			}
			case 3: {
				// The first call loads the whole source into the tree and keeps its iterator in
				// pending; later calls step that iterator.
				if ( this.pending == null ) {
					final RedBlackTree tree = (RedBlackTree) this.buffer;
					Node next;
					while ( ( next = ((NodeCursor)source).next()) != null ) {
						tree.add(next);
					}
					this.pending = tree.iterator();
				}
				return ( (RedBlackTree.NodeIterator) this.pending ).next();
			}
			case 4: {
				return ( (NodeSet) this.source ).next();
			}
			case 5: {
				Node node5;
				// Returns the first source node not yet recorded in the set, recording it.
				while ( ( node5 = ((NodeCursor)source).next()) != null ) {
					if ( !( (ObjectSet) this.buffer ).contains( node5 ) ) {
						((ObjectSet) this.buffer ).add( node5 );
						break;
					}
				}
				return node5;
			}
			case 6: {
				if ( this.chain != null ) {
					final Node node = (Node) ( (ListCell) this.chain ).value;
					this.chain = ( (ListCell) this.chain ).next;
					return node;
				}
				return null;
			}
			case 7: {
				Node node5;
				while ( ( node5 = ((AxesWalker) this.buffer ).nextNode() ) != null && !matches( node5 , this.nodeTest ) ) {
				}
				return node5;
			}
			default: {
				return null;
			}
		}
	}

	public static boolean matches( final Node node , final int n )
	{
		// QNAME compares the low 22 id bits; LOCAL_NAME and PI (the latter only for type
		// -1073741824) compare lowBits13; NAMESPACE compares indexBits. TYPE_ELEMENT needs type
		// 1073741824, and UNIVERSAL passes every node. Both text kinds accept types -2147483648
		// and 1610612736, TYPE_TEXT only with non-empty text, and fall back to isDirty for other
		// types.
		final int lowBits22 = ConstantPool.lowBits22( n );
		switch ( n & 0xE0000000 ) {
			case -2147483648: {
				if ( lowBits22 == ConstantPool.lowBits22( node.getId() ) ) {
					return true;
				}
				return false;
			}
			case -1610612736: {
				switch ( node.getType() ) {
					case -2147483648:
					case 1610612736: {
						return true;
					}
					default: {
						return node.isDirty();
					}
				}
			}
			case -1073741824: {
				if ( node.getType() == 1073741824 ) {
					return true;
				}
				return false;
			}
			case -536870912: {
				switch ( node.getType() ) {
					case -2147483648:
					case 1610612736: {
						if ( !"".equals( node.getText() ) ) {
							return true;
						}
						return false;
					}
					default: {
						return node.isDirty();
					}
				}
			}
			case 0: {
				return true;
			}
			case 536870912: {
				if ( lowBits22 == ConstantPool.lowBits13( node.getId() ) ) {
					return true;
				}
				return false;
			}
			case 1073741824: {
				if ( lowBits22 == ConstantPool.indexBits( node.getId() ) ) {
					return true;
				}
				return false;
			}
			case 1610612736: {
				if ( node.getType() == -1073741824 ) {
					if ( lowBits22 == ConstantPool.lowBits13( node.getId() ) ) {
						return true;
					}
					return false;
				}
				return false;
			}
			default: {
				return false;
			}
		}
	}
}
