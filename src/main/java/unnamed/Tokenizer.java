/*
 * Splits text into tokens at any character in delimiters and treats runs of them as one break:
 * "a,,b;" with ",;" yields "a" then "b". nextToken past the end returns an empty string.
 */
package unnamed;

public final class Tokenizer
{
	public String text;
	public String delimiters;
	public int length;
	public int position;

	public Tokenizer(String s, String s1)
	{
		delimiters = s1;
		text = s;
		length = s.length();
		position = 0;
	}

	public final String nextToken()
	{
		skipDelimiters();
		int i1 = position;
		while(position < length && delimiters.indexOf(text.charAt(position)) == -1)
			position++;
		return text.substring(i1, position);
	}

	private void skipDelimiters()
	{
		while(position < length) 
		{
			char c = text.charAt(position);
			if(delimiters.indexOf(c) < 0)
				break;
			position++;
		}
	}

	public final boolean hasMoreTokens()
	{
		skipDelimiters();
		return position < length;
	}
}
