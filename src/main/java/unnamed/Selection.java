/*
 * An index bounded by length; setLength resets it to 0 only on an actual change, and select
 * accepts only 0 <= n < length.
 */
package unnamed;

public final class Selection
{

  // FIELDS
  public int length;

  public int index;

  //////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS  
  ////////////////////////////////////////////////////////////////////////////// 
  public final void setLength(final int n)
  {
    if (this.length != n)
    {
      this.index = 0;
      this.length = n;
    }
  }

  public final boolean select(final int n)
  {
    if (n >= 0 && n < this.length)
    {
      this.index = n;
      return true;
    }
    return false;
  }

}
