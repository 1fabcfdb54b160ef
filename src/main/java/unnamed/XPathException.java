/*
 * Unchecked error holding a short code, a line and column position and a detail object; the second
 * constructor stores its cause only as that detail, not as the Throwable cause.
 */
package unnamed;

public class XPathException extends RuntimeException
{
	public short code;
	public int line;
	public int column;
	public Object detail;

	public XPathException(String message, short code, int line, int column, Object detail)
	{
		super(message);
		this.code = code;
		this.line = line;
		this.column = column;
		this.detail = detail;
	}

	public XPathException(String message, Throwable cause, short code, int line, int column)
	{
		this(message, code, line, column, cause);
	}
}
