/*
 * Box-based control tied to hover state: hovering locks it and clearing hover unlocks it, until
 * lockPermanently freezes both. It reports no children, skips painting when collapsed, and accepts
 * value type 8 while hovered by running a reset.
 */
package unnamed;

public class GuardedElement extends Box
{
    private boolean frozen;
    public GuardedElement(PageContext controller, int nodeKind)
    {
        this(controller, nodeKind, (short)1);
    }

    public GuardedElement(PageContext controller, int nodeKind, short layoutHint)
    {
        super(controller, nodeKind, 2, layoutHint);
        frozen = false;
    }

    public boolean hasContent()
    {
        return isVisible();
    }

    public final void clearHovered()
    {
        // After lockPermanently, hover and lock state no longer change through these calls.
        if(!frozen)
        {
            super.clearHovered();
            setLocked(false);
        }
    }

    public void buildChildren()
    {
        super.buildChildren();
        Widget widget;
        // Takes the parent widget's style when this node's style is still the one
        // StyleSheet.styleOf gives for its id.
        if(StyleSheet.styleOf(getId()) == style && (widget = (Widget)getTail()) != null)
            style = widget.style;
    }

    public final void setHovered()
    {
        if(!frozen)
        {
            super.setHovered();
            setLocked(true);
        }
    }

    public void setLocked(boolean locked)
    {
        // Delegates only when the lock state actually changes.
        if(isLocked() == locked)
            return;
        super.setLocked(locked);
    }

    public void writeFrom(ViewState frame, int flags)
    {
        propagate(this, frame, null, flags);
    }

    public final void paint(GraphicsWrapper gfx)
    {
        if(!isCollapsed())
            super.paint(gfx);
    }

    public boolean canHaveChildren()
    {
        return false;
    }

    public final void lockPermanently()
    {
        frozen = true;
    }

    public int getDefaultSize(int sizeHint)
    {
        switch(sizeHint)
        {
        case 32829:
            return 21;
        }
        return super.getDefaultSize(sizeHint);
    }

    public final boolean acceptsValue(int valueType)
    {
        boolean accepted;
        // When the parent class rejects value type 8 on a hovered element, handleReset runs and
        // the value is reported as accepted.
        if(!(accepted = super.acceptsValue(valueType)) && isHovered() && valueType == 8)
        {
            handleReset();
            accepted = true;
        }
        return accepted;
    }
}
