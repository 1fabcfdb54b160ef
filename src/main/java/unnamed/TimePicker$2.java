package unnamed;

public final class TimePicker$2 extends GuardedElement
{

  //////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  ////////////////////////////////////////////////////////////////////////////// 
  public TimePicker$2(final TimePicker picker, final PageContext context, final int id, final String label)
  {
    super(context, id);
    this.label = label;
  }

  public final int getDefaultSize(final int key)
  {
    if (key == 32829)
    {
      return 21;
    }
    return super.getDefaultSize(key);
  }

}
