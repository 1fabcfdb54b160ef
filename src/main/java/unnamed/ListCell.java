/*
 * A singly linked cell holding any object; passing the current head as next, as in new ListCell(v,
 * head), prepends v.
 */
package unnamed;

public final class ListCell
{

  // FIELDS
  public Object value;

  public ListCell next;

  //////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  ////////////////////////////////////////////////////////////////////////////// 
  public ListCell(final Object value, final ListCell next)
  {
    this.value = value;
    this.next = next;
  }

}
