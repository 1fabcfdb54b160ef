package unnamed;

/*
  A popup list of fixed options that is not bound to the model (the AM/PM
  list of TimePicker): getSelectedValue() tells the option that is chosen now,
  label is shown as a title line above the options, and choosing an option
  with FIRE closes the popup.
*/
public abstract class OptionList extends ItemBase
{
    public String label;

    public OptionList(PageContext context, int id)
    {
        super(context, id, false);
    }

    public abstract int getSelectedValue();

    /* marks the option that is chosen now */
    public final void paintItem(GraphicsWrapper g, int row, GuardedElement cell)
    {
        super.paintItem(g, row, cell);
        if (row == getSelectedValue())
            drawText(g, "x", cell.x + cell.width - 24, cell.y, 24, cell.height, 16, 8, 121, 0, false);
    }

    public final boolean handleKey(int key)
    {
        boolean handled = super.handleKey(key);
        if (handled && key == 8 && getTail() instanceof PopupContainer)
            SwitchAction.setState((PopupContainer)getTail(), false);
        return handled;
    }

    public final void sizeVertical(int w, int h)
    {
        super.sizeVertical(w, h - 21);
    }

    public final void placeVertical(int x, int y)
    {
        super.placeVertical(x, y + 21);
    }

    public final void paint(GraphicsWrapper g)
    {
        super.paint(g);
        if (label != null)
            drawText(g, label, x, y, width, 21, styleIntForState(32837), 0, styleIntForState(32839), styleIntForState(32840), false);
    }
}
