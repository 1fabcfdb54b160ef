package unnamed;

/*
  Base of the select / select1 list controls (LimitedSelectionList, MenuForm,
  CheckRadioItem). The rows are those of the child ScrollableList; the value
  of a row is the text of its value child (id 32863). The selected rows are
  kept in selection and written back to the bound value, separated by spaces
  when several rows may be selected.
*/
public abstract class ItemBase extends ContainerBox
{
    /* several rows may be selected (select), else only one (select1) */
    public boolean checkable;

    /* 1 for each selected row */
    public byte[] selection;

    public ItemBase(PageContext context, int id, boolean multi)
    {
        super(context, id, 32824);
        checkable = multi;
    }

    public boolean acceptsValue(int key)
    {
        return handleKey(key);
    }

    /* UP and DOWN move the cursor of the list, FIRE selects the row under it */
    public boolean handleKey(int key)
    {
        if (child == null)
            return false;
        // Any other key goes to the list; with no list, no key is taken.
        if (key == 8)
            return selectItem(child.getCursor());
        return child.acceptsValue(key);
    }

    /* the x offset where the text of the rows starts */
    public int getScrollOffset()
    {
        return TextUtil.extractByte(borderFlags, 0);
    }

    public boolean isSelected(int row)
    {
        // Rows out of range, or before process has built selection, count as not selected.
        return selection != null && row >= 0 && row < selection.length && selection[row] != 0;
    }

    /* Toggles the row (select) or makes it the only selected one (select1);
       the new value is written by writeSelection on the loader thread. */
    public boolean selectItem(int row)
    {
        // Nothing can be selected before process has built selection.
        if (selection == null || row < 0 || row >= selection.length)
            return false;
        if (checkable)
        {
            // Flips between 0 and 1.
            selection[row] = (byte)(1 - selection[row]);
        } else
        {
            for (int i = 0; i < selection.length; i++)
                selection[i] = 0;
            selection[row] = 1;
        }
        ((PageContext)document).m_browser.post(new SelectionWriteTask(this), 0);
        Screen.dispatchEvent();
        return true;
    }

    /* After the model pass, reads the selected rows from the bound value */
    public void process(FormElement form, ViewState state, CompactHashMap names, int flags)
    {
        super.process(form, state, names, flags);
        if (child == null)
            return;
        String value = getValue();
        // For select the bound value is split into words; for select1 the whole value must equal a
        // row's value.
        String[] values = checkable ? TextUtil.splitWords(value) : new String[] { value };
        int count = child.getSize();
        selection = new byte[count];
        for (int row = 0; row < count; row++)
        {
            String rowValue = child.getLabel(row, 32863);
            for (int i = 0; i < values.length; i++)
            {
                // A row with an empty value never matches, and rows sharing a value are all
                // selected.
                if (rowValue.length() > 0 && rowValue.equals(values[i]))
                    selection[row] = 1;
            }
        }
    }

    /* Writes the values of the selected rows to the bound value */
    public static void writeSelection(ItemBase owner)
    {
        // Values are joined by single spaces in row order; with no row selected, the empty string
        // is written.
        StringBuffer value = new StringBuffer();
        for (int row = 0; row < owner.selection.length; row++)
        {
            if (owner.selection[row] != 0)
            {
                if (value.length() > 0)
                    value.append(' ');
                // A row value containing a space reads back as two words and then matches no row.
                value.append(owner.child.getLabel(row, 32863));
            }
        }
        owner.updateValue(value.toString());
    }
}
