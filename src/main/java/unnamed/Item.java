/*
 * An interactive widget with an active editing state. While active, key values go to move and key
 * hooks that subclasses implement. Becoming active puts the item on the screen overlay, and
 * leaving that state clears the overlay.
 */
package unnamed;

public abstract class Item extends Widget 
{
    public boolean active;

    //--- Construction

    public Item (PageContext document, int size, int inheritN)
    {
        super (document, size, inheritN);
    }

    //--- Overrides
    
    public abstract boolean handleKey (int value);
    
    public abstract boolean moveLeft ();
    
    public abstract boolean moveRight ();
    
    //--- Public Functionality
    
    public final void toggleActive ()
    {
        // A readonly item is never activated: toggling it falls to clearActive, which does nothing
        // unless the item is active.
        if (! isReadonly () && ! active)
        {
            activate ();
        }
        else
        {
            clearActive (true);
        }
    }
    
    public boolean acceptsValue (int value)
    {
        boolean accepted  = false;
        
        // Value 8 is accepted before the active check, so an item activated by it does not also
        // pass 8 to handleKey. Values 1 and 6 deactivate first, so they never reach the hooks. A
        // screen event is dispatched for every value.
        switch (value)
        {
        case 1:
        case 6:
            clearActive (true);
            break;
        
        case 8:
            accepted = true;
            toggleActive ();
            break;
        }
        
        if ((! accepted) && active)
        {
            accepted = true;
            
            switch (value)
            {
            case 2:
                accepted = moveLeft ();
                break;
            
            case 5:
                accepted = moveRight ();            
                break;

            case 8:
                // already handled above.
                break;
                
            default:
                accepted = handleKey (value);
                break;
            }
        }
        
        invalidate ();
        return accepted;
    }
    
    private static void invalidate ()
    {
        Screen.dispatchEvent ();
    }
    
    public final void clearHovered ()
    {
        super.clearHovered ();
        clearActive (true);
    }
    
    public final boolean hasContent ()
    {
        return true;
    }
    
    public void activate ()
    {
        if (! active)
        {
            active = true;
            updateDisplay (false);
        }
    }
    
    public void clearActive (boolean commit)
    {
        if (active)
        {
            active = false;
            updateDisplay (true);
        }
    }
    
    public void updateDisplay (boolean b)
    {
        if (b)
        {
            Screen.setOverlay ((Widget) null);
        }
        else
        {
            Screen.setOverlay (this);
        }
    }
}
