/*
 * A numbered menu list in which each row gets a number badge. The number comes from the row's own
 * text when it has one; otherwise it is the row's position plus a starting number that
 * buildChildren reads from a child element. refreshItems reapplies the badge to every row.
 * activate and deactivate move the hover between the first visible item and the list.
 */
package unnamed;

public final class MenuForm extends LimitedSelectionList
{

  // FIELDS
  private int firstNumber;

  //////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  ////////////////////////////////////////////////////////////////////////////// 
  public MenuForm(final PageContext ctx, final int id)
  {
    super(ctx, id, false);
  }

  //////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  ////////////////////////////////////////////////////////////////////////////// 
  public final void refreshItems()
  {
    final ScrollableList body = this.child;
    final int count = body.getSize();
    for (int i = 0; i < count; ++i)
    {
      this.onPaintRow((GuardedElement) body.getItem(i), i);
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // HELPER METHODS
  //////////////////////////////////////////////////////////////////////////////
  private static int readBadgeValue(final GuardedElement item)
  {
    // Takes the text of the child with name index 32865, or, if that is missing or empty, the text
    // of the child with id 97. Returns -1 when both are empty, the parsed integer otherwise, or 10
    // when the text is not a number.
    String value = null;
    Node label = item.findChildByNameIndex(32865);
    if (label != null)
    {
      value = label.getText();
    }
    if (value == null || value.length() == 0)
    {
      final Node name = item.findChildById(97);
      if (name != null)
      {
        value = name.getText();
      }
    }
    if (value != null && value.length() > 0)
    {
      try
      {
        return Integer.parseInt(value);
      } catch (final Exception ex)
      {
        return 10;
      }
    }
    return -1;
  }

  public final void onPaintRow(final GuardedElement row, final int rowIndex)
  {
    int v = MenuForm.readBadgeValue(row);
    if (v == -1)
    {
      v = this.firstNumber + rowIndex;
    }
    // Values outside 0 to 10 become 10, so NumberBadge.VALUES needs at least 11 entries:
    // firstNumber 8 on row 4 gives 12, which is shown as 10.
    if (v < 0 || v > 10)
    {
      v = 10;
    }
    this.attachCell(row, NumberBadge.VALUES[v]);
  }

  public final void buildChildren()
  {
    super.buildChildren();
    final ScrollableList body = this.child;
    body.setMarked(false);
    // Reset before each read; a missing child 109 or text that does not parse leaves the start at
    // 0.
    this.firstNumber = 0;
    final Node first = this.findChildById(109);
    if (first != null)
    {
      try
      {
        this.firstNumber = Integer.parseInt(first.getText());
      } catch (final Exception e)
      {
        this.firstNumber = 0;
      }
    }
  }

  public final boolean selectItem(final int i)
  {
    final FormElement item = this.child.getItem(i);
    // An index with no item returns false and nothing changes.
    if (item != null)
    {
      item.handleReset();
      super.closeCheckBox();
      return true;
    }
    return false;
  }

  public final void activate()
  {
    super.activate();
    final Widget item = this.findFirstVisible();
    if (item == this.child)
    {
      this.child.onLayoutChanged();
    } else
    {
      item.setHovered();
      this.child.clearHovered();
    }
    // indexOf gives -1 if the first visible widget is not a direct child.
    this.selectedIndex = this.children.indexOf(item);
  }

  public final void deactivate()
  {
    super.deactivate();
    final Widget selected = this.getSelectedChild();
    if (selected != null)
    {
      selected.clearHovered();
    }
    // The next activate recomputes the index, so 0 is only a resting value.
    this.selectedIndex = 0;
  }

  public final void ensureInitialized()
  {
    super.ensureInitialized();
  }

}
