package unnamed;

public final class BinaryExpression extends Expression
{
	public Expression first;
	public Expression second;

	public BinaryExpression(int code, int argument, Expression first, Expression second)
	{
		super(code, argument);
		this.first = first;
		this.second = second;
	}

	/**
	 * Structural equality: same class, code and argument, with both operands equal recursively. A
	 * null operand equals only null.
	 */
	public final boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == this.getClass() && ((BinaryExpression)obj).code == code && ((BinaryExpression)obj).argument == argument && (first == null ? ((BinaryExpression)obj).first == null : first.equals(((BinaryExpression)obj).first)) && (second == null ? ((BinaryExpression)obj).second == null : second.equals(((BinaryExpression)obj).second));
	}
}
