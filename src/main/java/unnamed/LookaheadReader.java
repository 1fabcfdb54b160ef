package unnamed;

public final class LookaheadReader implements Page 
{
    public Page source;
    public long              limit;
    public long              pos;
    public ValueProvider offsetCalc;
    
    //--- Construction
    
    public LookaheadReader (Page source, long limit)
    {
        this.limit = limit;
        this.source = source;
    }

    public LookaheadReader (Page source, ValueProvider fn)
    {
        this.offsetCalc = fn;
        this.source = source;
    }
    
    public final void reset (NodeVisitor cursor)
    {
        source.reset (cursor);
        
        pos = 0;
        if (offsetCalc != null)
        {
            limit = offsetCalc.getOrder (cursor);

            if (limit != Values.round (limit))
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
        
        while ((q = peekNext ()) == null)
        {
            q = source.next ();
            pos = 1;
            if ((q == null)
            || (Numbers.fromLong (pos) == limit))
            {
                break;
            }
        }
        
        if (q != null && Numbers.fromLong (pos) >= limit)
        {
            this.close ();
        }
        
        return q;
    }
    
    public final Node peekNext ()
    {
        Node next;
        
        if (Numbers.fromLong (pos) > limit)         return null;
        if (limit <= Numbers.fromLong (0))          return null;
        
        while ((next = source.peekNext ()) != null)
        {
            if (Numbers.fromLong (pos + 1) >= limit)
            {
                break;
            }
            
            pos++;
        }
        pos++;
        
        return next;
    }
}
