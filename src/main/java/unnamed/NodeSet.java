/*
 * Cursor over nodes: resetTo starts it from a holder, then each call to next() gives a node.
 */
package unnamed;

public interface NodeSet
{
  void resetTo(ItemHolder ctx);

  Node next();
}
