/*
 * An option list with two rows, AM and PM, bound to one field of a TimePicker. The constructor
 * builds the rows and preselects the row number the picker reports for that field. Choosing a row
 * writes its number back to the picker, so the picker stays the source of the current value. Row
 * elements and the style come from the picker.
 */
package unnamed;

public final class AmPmList extends OptionList
{

  // FIELDS
  private int index;

  private final TimePicker picker;

  //////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  ////////////////////////////////////////////////////////////////////////////// 
  public AmPmList(TimePicker picker, final PageContext context, final int index, final String label)
  {
    super(context, 32792);
    this.picker = picker;
    this.index = index;
    this.label = label;
    // buildOptions reads picker.valueAt(index), so picker and index must be assigned before this
    // call.
    this.buildOptions();
    this.style = picker.style;
  }

  //////////////////////////////////////////////////////////////////////////////
  // HELPER METHODS  
  ////////////////////////////////////////////////////////////////////////////// 
  private void buildOptions()
  {
    IndexedItemList body = new IndexedItemList((PageContext) this.document, 32773);
    body.attachChild(this.createOption("AM"));
    body.attachChild(this.createOption("PM"));
    body.onLayout();
    this.attachChild(body);
    this.onLayout();
    this.init();
    // Rows are numbered in attach order, so 0 is AM and 1 is PM; -1 means the picker holds no
    // value for this field and no row is preselected.
    final int selectedOption = this.picker.valueAt(this.index);
    if (selectedOption != -1 && this.child != null)
    {
      this.selectedIndex = selectedOption;
      this.child.setCursor(selectedOption);
    }
  }

  private GuardedElement createOption(final String value)
  {
    final GuardedElement opt = this.picker.createRow((PageContext) this.document, 32783);
    final InputField text = new InputField((PageContext) opt.document, 32779);
    text.attachChild(opt.document.createStringNode(value));
    opt.attachChild(text);
    opt.onLayout();
    return opt;
  }

  public final boolean selectItem(final int value)
  {
    // A -1 selection is ignored; any other row number goes to the picker as a decimal string, so
    // choosing PM stores "1", and the method reports success either way.
    if (value != -1)
    {
      this.picker.applyValue(String.valueOf(value), this.index);
      this.selectedIndex = value;
    }
    return true;
  }

  public final int getSelectedValue()
  {
    return this.picker.valueAt(this.index);
  }

  public final int getStyleInt(final int key, final short flags)
  {
    // Two style keys are answered with fixed values here; every other key falls through to the
    // inherited lookup.
    if (32837 == key)
    {
      return 8;
    }
    if (32839 == key)
    {
      return 121;
    }
    return super.getStyleInt(key, flags);
  }

}
