package unnamed;

public final class ActivateAction extends NavigationItem
{
    private Node target;
    private XFormsEvent action;

    public ActivateAction(PageContext context, Node target, XFormsEvent action)
    {
        super(context, 0xa08f, 0);
        this.target = target;
        this.action = action;
    }

    /**
     * Dispatches only when a target was given; with a null target this does nothing.
     */
    public final void performAction()
    {
        if (target != null)
        {
            target.dispatchEvent(action);
        }
    }
}
