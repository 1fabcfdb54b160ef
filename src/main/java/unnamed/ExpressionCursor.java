/*
 * Steps down an expression chain, following the second operand of a binary node or the operand of
 * a unary node and remembering the node it left. Any other node ends the walk with null.
 */
package unnamed;

public final class ExpressionCursor {

	public Expression previous;
	public Expression current;

	public final Expression advance() {
		previous = current;
		if (current instanceof BinaryExpression) {
			current = ((BinaryExpression) current).second;
		} else if (current instanceof UnaryExpression) {
			current = ((UnaryExpression) current).operand;
		} else {
			current = null;
		}
		return current;
	}

	public final void setCurrent(Expression expression) {
		previous = null;
		current = expression;
	}
}
