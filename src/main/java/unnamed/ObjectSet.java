/*
 * Stores objects in an open-addressed table with double hashing: the start slot comes from the
 * hash, and collisions step backwards by a second hash-derived stride, wrapping past zero. The
 * size field counts free slots, not elements, and drops on each insert. When fewer than 30 percent
 * of slots are free, the table doubles and is refilled through add.
 */
package unnamed;

/**
 * A set of non-null Objects.
 */
public final class ObjectSet
{
    public Object[] table;
    public int      size;

    //--- Construction
    
    public ObjectSet ()
    {
        this (8);
    }
    
    private ObjectSet (int capacity)
    {
        this.size = capacity;
        this.table = new Object[size];
    }
    

    //--- Public Functionality
    
    public final void clear ()
    {
        size = table.length;

        for (int i = 0, len = table.length; i < len; i++)
        {
            table[i] = null;
        }
    }
    
    public final boolean contains (Object element)
    {
        int c;
        
        if (table[(c = probe(element))] == null) return false;
        return true;
    }
    
    public final boolean add (Object element)
    {
        int c;
        if (table[(c = probe (element))] == null)
        {
            return insert (element, c);
        }
        return false;
    }
    
    
    //--- Private Helper Functionality

    private final int probe (Object element)
    {
        int c;
        
        c = hashIndex (element);
        
        if ((table[c] != null) && (!element.equals (table[c])))
        {
            int d = probeStep (element);
            
            do
            {
                // The stride is odd and below table.length - 2; with 8 slots it is 1, 3 or 5.
                c -= d;
                if (c < 0) c += table.length;
            }
            while (((table[c]) != null) && (!(table[c].equals (element))));
        }
        
        return c;
    }
    
    private final boolean insert (Object element, int c)
    {
        size--;
        // Example: with 8 slots, the sixth insert leaves 2 free, which is 25 percent. The table
        // grows to 16 and the element's slot is probed again.
        if ((size * 100 / table.length) < 30)
        {
            rehash ();
            c = probe (element);
        }
        table[c] = element;
        
        return true;
    }
    
    private final int hashIndex (Object element)
    {
        return (element.hashCode () >>> 1) % table.length;
    }
    
    private final int probeStep (Object element)
    {
        return ((element.hashCode () >>> 1) | 1) % (table.length - 2);
    }
    
    private final void rehash ()
    {
        Object[] temp = table;
        
        size = temp.length * 2;
        table = new Object[size];
        
        for (int i = 0, len = temp.length; i < len; i++)
        {
            if (temp[i] != null)
            {
                add (temp[i]);
            }
        }
    }
}
