package unnamed;

public final class CellKey extends Expression
{
	public Expression first;
	public Expression second;

	public CellKey(int code, int argument, Expression first, Expression second)
	{
		super(code, argument);
		this.first = first;
		this.second = second;
	}

	public final boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == this.getClass() && ((CellKey)obj).code == code && ((CellKey)obj).argument == argument && (first == null ? ((CellKey)obj).first == null : first.equals(((CellKey)obj).first)) && (second == null ? ((CellKey)obj).second == null : second.equals(((CellKey)obj).second));
	}
}
