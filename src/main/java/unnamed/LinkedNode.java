/*
 * Base for doubly linked entries: only the prev and next links, maintained by the list that uses
 * them.
 */
package unnamed;

public class LinkedNode
{

  // FIELDS
  public LinkedNode prev;

  public LinkedNode next;

}
