/*
 * Wraps a NodeSet: evaluate resets it to the given item holder and returns its next node, and
 * toString uses the set's text or "null".
 */
package unnamed;

public final class EvalHandle
{
  public NodeSet target;
  
  public EvalHandle(final NodeSet target) {
    this.target = target;
  }
  
  public final Node evaluate(final ItemHolder itemHolder) {
    this.target.resetTo(itemHolder);
    return this.target.next();
  }
  
  public final String toString() {
    if (this.target != null) {
      return this.target.toString();
    }
    return "null";
  }
}
