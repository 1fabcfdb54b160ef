/*
 * Wraps a node cursor and limits how many nodes it yields. A position counter, converted with
 * FixedPoint.fromLong, is compared against a limit that is either fixed at construction or
 * recomputed by a value provider on each resetTo. The source is closed once the position reaches
 * the limit.
 */
package unnamed;

public final class LookaheadReader implements NodeCursor 
{
    public NodeCursor source;
    public long              limit;
    public long              pos;
    public ValueProvider offsetCalc;
    
    //--- Construction
    
    public LookaheadReader (NodeCursor source, long limit)
    {
        this.limit = limit;
        this.source = source;
    }

    public LookaheadReader (NodeCursor source, ValueProvider fn)
    {
        this.offsetCalc = fn;
        this.source = source;
    }
    
    public final void resetTo (ItemHolder cursor)
    {
        source.resetTo (cursor);
        
        pos = 0;
        if (offsetCalc != null)
        {
            limit = offsetCalc.evaluateNumber (cursor);

            // A computed limit that TextUtil.roundNumber changes becomes 0, and a limit of 0 or
            // less makes peek return null.
            if (limit != TextUtil.roundNumber (limit))
            {
                limit = 0;
            }
        }
    }
    
    public final void close ()
    {
        source.close ();
    }
    
    public final Node next ()
    {
        Node q;
        
        while ((q = peek ()) == null)
        {
            q = source.next ();
            pos = 1;
            if ((q == null)
            || (FixedPoint.fromLong (pos) == limit))
            {
                break;
            }
        }
        
        if (q != null && FixedPoint.fromLong (pos) >= limit)
        {
            this.close ();
        }
        
        return q;
    }
    
    public final Node peek ()
    {
        Node next;
        
        if (FixedPoint.fromLong (pos) > limit)         return null;
        if (limit <= FixedPoint.fromLong (0))          return null;
        
        while ((next = source.peek ()) != null)
        {
            // Stops advancing one step short of the limit, so the increment after the loop lands
            // on it.
            if (FixedPoint.fromLong (pos + 1) >= limit)
            {
                break;
            }
            
            pos++;
        }
        pos++;
        
        return next;
    }
}
