/*
 * Expression node with one child operand, built by readExpression for operand count 2. Equality
 * also compares the operands recursively, and two null operands count as equal.
 */
package unnamed;

public final class UnaryExpression extends Expression
{
  public Expression operand;
  
  public UnaryExpression(final int n, final int n2, final Expression operand) {
    super(n, n2);
    this.operand = operand;
  }
  
  public final boolean equals(final Object o) {
    return o != null && o.getClass() == this.getClass() && ((UnaryExpression)o).code == this.code && ((UnaryExpression)o).argument == this.argument && (this.operand == null ? (((UnaryExpression)o).operand == null) : this.operand.equals(((UnaryExpression)o).operand));
  }
}
