package unnamed;

/*
  Time input (xsd:time "hh:mm:ss") that an IndicatorItem opens as a popup:
  hour (1-12), minute and AM/PM fields. The AM/PM field is chosen from an
  AmPmList whose rows are made by createRow.
*/
public final class TimePicker extends PickerWidget
{
    private AmPmList dayHalf = null;

    public TimePicker(PageContext context, int id)
    {
        super(context, id, 3, true);
        // The hour field runs 1 to 12, so it starts at 12 instead of the invalid 0; minute 0 and
        // AM follow from the zeroed array.
        fields[0] = 12;
    }

    public final int lowest(int field)
    {
        return field == 0 ? 1 : 0;
    }

    public final int highest(int field)
    {
        switch (field)
        {
        case 0:
            return 12;
        case 1:
            return 59;
        }
        // Field 2, AM/PM, is 0 or 1.
        return 1;
    }

    public final String fieldText(int field)
    {
        if (field == 2)
            return fields[2] == 0 ? "AM" : "PM";
        // Padded to two digits: 5 shows as "05".
        return (fields[field] < 10 ? "0" : "") + fields[field];
    }

    /* FIRE on the AM/PM field opens its list */
    public final boolean openField(int field)
    {
        if (field != 2)
            return false;
        // The list is built on the first FIRE and reused afterwards.
        if (dayHalf == null)
        {
            dayHalf = new AmPmList(this, (PageContext)document, 2, getChildText(13));
            attachChild(dayHalf);
        }
        SwitchAction.enable(dayHalf);
        return true;
    }

    public final int valueAt(int index)
    {
        return fields[index];
    }

    /* sets a field chosen from its list and accepts the time */
    public final void applyValue(String value, int index)
    {
        fields[index] = Integer.parseInt(value);
        accept();
    }

    /* reads the fields from the bound value */
    public final void onChanged()
    {
        super.onChanged();
        String s = getValue();
        try
        {
            // Needs at least "hh:mm"; a shorter or non-numeric value throws and is caught below.
            // Seconds are ignored.
            int hour = Integer.parseInt(s.substring(0, 2));
            // 24-hour to 12-hour: 0 becomes 12, 13 becomes 1, 12 stays 12.
            fields[0] = (hour + 11) % 12 + 1;
            fields[1] = Integer.parseInt(s.substring(3, 5));
            fields[2] = hour < 12 ? 0 : 1;
        } catch (RuntimeException e)
        {
            // not a time: the fields keep their values
        }
    }

    public final void commit()
    {
        // Back to 24-hour: 12 AM is 0, 12 PM is 12, 1 PM is 13.
        int hour = fields[0] % 12 + fields[2] * 12;
        // Seconds are always written as 00: 9:05 PM gives "21:05:00".
        updateValue((hour < 10 ? "0" : "") + hour + (fields[1] < 10 ? ":0" : ":") + fields[1] + ":00");
    }

    /* a row of the AM/PM list */
    public final GuardedElement createRow(final PageContext context, final int id)
    {
        return new GuardedElement(context, id)
        {
            public final int getDefaultSize(final int key)
            {
                if (key == 32829)
                {
                    return 21;
                }
                return super.getDefaultSize(key);
            }
        };
    }
}
