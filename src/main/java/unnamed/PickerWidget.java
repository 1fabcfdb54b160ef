package unnamed;

/*
  Base of the date/time pickers that an IndicatorItem opens as a popup: a row
  of number fields. LEFT/RIGHT choose the field, UP/DOWN step it, digit keys
  type it, FIRE either lets the field choose (openField) or accepts the value:
  if every field is in range it is written to the model and the popup closes,
  else the date/time is reported invalid. It is a Box because the
  PopupContainer that shows it lays it out as one.
*/
public abstract class PickerWidget extends Box
{
    public int[] fields;
    public int focus = 0;
    private boolean typing = false;
    private final boolean time;

    public PickerWidget(PageContext context, int id, int count, boolean time)
    {
        super(context, id, 2);
        fields = new int[count];
        this.time = time;
    }

    public abstract int lowest(int field);

    public abstract int highest(int field);

    public abstract String fieldText(int field);

    /* FIRE on the field: true if the field handles it itself */
    public abstract boolean openField(int field);

    /* writes the fields to the bound value */
    public abstract void commit();

    public boolean hasContent()
    {
        return true;
    }

    /**
     * Returns false only for a key it does not use, so the caller can handle that key.
     */
    public boolean acceptsValue(int key)
    {
        int digit;
        switch (key)
        {
        case 2:
        case 5:
            // Adding length - 1 instead of subtracting 1 keeps the sum non-negative, so % wraps:
            // with 3 fields, focus 0 goes to 2.
            focus = (focus + (key == 5 ? 1 : fields.length - 1)) % fields.length;
            // Moving ends typing, so the next digit starts a new number instead of extending the
            // old one.
            typing = false;
            break;
        case 1:
        case 6:
            fields[focus] += key == 1 ? 1 : -1;
            // Stepping past either bound wraps to the other, e.g. hour 12 up gives 1.
            if (fields[focus] > highest(focus))
                fields[focus] = lowest(focus);
            else if (fields[focus] < lowest(focus))
                fields[focus] = highest(focus);
            typing = false;
            break;
        case 8:
            typing = false;
            if (!openField(focus))
                accept();
            break;
        default:
            if ((digit = KeyMapper.digitOf(key)) <= 0)
                return false;
            // The first digit replaces the field and later ones append: 1 then 2 gives 12. Nothing
            // checks the range here; accept does. 48 is the code of '0'.
            fields[focus] = (typing ? fields[focus] * 10 : 0) + digit - 48;
            typing = true;
        }
        Screen.dispatchEvent();
        return true;
    }

    /* writes the value and closes the popup, or reports an invalid date/time */
    public final void accept()
    {
        // One field out of range stops the whole accept, so nothing is written and the popup stays
        // open.
        for (int i = 0; i < fields.length; i++)
        {
            if (fields[i] < lowest(i) || fields[i] > highest(i))
            {
                ((PageContext)document).m_browser.reportInvalidDateTime(time, null);
                return;
            }
        }
        commit();
        // Reset so the next opening starts on the first field.
        focus = 0;
        if (getTail() instanceof PopupContainer)
            SwitchAction.setState((PopupContainer)getTail(), false);
    }

    public void paint(GraphicsWrapper g)
    {
        paintAll(g);
        short state = getStyleState();
        int color = getStyleInt(32840, state);
        int face = getStyleInt(32839, state);
        BaseFont font = PageEngine.getHost().getFont(face, color);
        int left = x + 4;
        for (int i = 0; i < fields.length; i++)
        {
            String s = fieldText(i);
            int w = font.stringWidth(s);
            if (i == focus)
            {
                g.setColor(color);
                // A 2 px bar of the text colour just below the centred text marks the focused
                // field.
                g.fillRect(left + 4, y + (height + font.getHeight()) / 2, w, 2);
            }
            drawTextLine(g, s, left, y, w, height, 8, 2, face, color, false);
            // Fields are laid out left to right, 8 px apart.
            left += w + 8;
        }
    }
}
