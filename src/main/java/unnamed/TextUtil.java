package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextUtil
{
	private static StringBuffer sharedBuffer = new StringBuffer();
	private static byte[] copyBuffer = new byte[1024];

	public static final boolean isNaNValue(long number)
	{
		if (72057594037927935L == number)
			return true;
		return false;
	}

	private TextUtil() {}

	public static final boolean containsAny(CompactHashMap set_to_check, ListCell list_to_check)
	{
		if (set_to_check == null)
			return true;
		ListCell cel = list_to_check;
		while (cel != null)
		{
			if (set_to_check.contains(cel.value))
				return true;
			cel = cel.next;
		}
		return false;
	}

	public static final boolean containsAny(ObjectSet set_to_check, ListCell list_to_check)
	{
		if (set_to_check == null)
			return true;
		ListCell cel = list_to_check;
		while (cel != null)
		{
			if (set_to_check.contains(cel.value))
				return true;
			cel = cel.next;
		}
		return false;
	}

	public static final Node findAnchor(Node start)
	{
		Node _clx = start;
		// Мы  нашли, то, что мы  искали
		if (start != null && (start.getType() == 536870912 || start.isDirty()))
			return start;
		// Ищем первый дочерний узел типа 1610612736
		else if (start != null && start.getType() != 1610612736)
		{
			start = start.getFirstChild();
			while (start != null && start.getType() != 1610612736)
			{
				start = start.getNext();
			}
			return start;
		}
		else
		{
			// Элемент не имеет текста, добавляем текст.
			if (_clx.getType() == 1073741824)
			{
				_clx.insertBefore(_clx.getDocument().createStringNode(""), _clx.getFirstChild());
			}
			return null;
		}
	}

	public static final boolean applyValue(Node to_be_changed, String value)
	{
		if (to_be_changed.isReadonly())
			return false;
		Node anchor = findAnchor(to_be_changed);
		if (anchor == null && to_be_changed.getType() == 1073741824 && to_be_changed.getFirstChild() == null)
		{
			anchor = to_be_changed;
			to_be_changed.data = "";
		}
		if (anchor != null && !anchor.isReadonly())
		{
			if (!value.equals(anchor.getText()))
			{
				anchor.setText(value);
				return true;
			}
		}
		return false;
	}

	public static final boolean isTrue(String value)
	{
		if ("1".equals(value) || "true".equals(value))
			return true;
		return false;
	}

	public static final String getText(Node nod)
	{
		StringBuffer sb = new StringBuffer();
		Node cur = null;
		while ((cur = AxesWalker.findNextNode(nod, cur, false)) != null)
			if (cur.getType() == 1610612736)
				sb.append(cur.getText());
		return sb.toString();
	}

	/*
	 * Хэш функция для строк
	 */
	private static int hashString(String zstr)
	{
		int h = 0;
		for (int i = 0, l = zstr.length(); i < l; i++)
		{
			h = 31 * h + (int) zstr.charAt(i);
		}
		h += ~(h << 9);
		h ^= (h >>> 14);
		h += (h << 4);
		h ^= (h >>> 10);
		return h;
	}

	public static final int hashOf(Object obj)
	{
		if (obj instanceof String)
		{
			return hashString((String) obj);
		}
		return obj.hashCode();
	}

	public static boolean regionMatches(String token_string, char[] zdst, int offset, int length)
	{
		int len = token_string.length();
		if (len != (length - offset))
			return false;
		for (int i = 0; i != len; i++)
		{
			if (token_string.charAt(i) != zdst[offset++])
				return false;
		}
		return true;
	}

	public static boolean equalsIgnoreCase(String z1, String z2)
	{
		int i1 = z1.length();
		if (i1 != z2.length())
			return false;
		int x1, x2;
		for (;;)
		{
			if (i1 == 0)
				return true;
			i1--;
			x1 = z1.charAt(i1);
			x2 = z2.charAt(i1);
			if ((0x41 <= x1) && (x1 <= 0x5A))
				x1 += 0x20;
			if ((0x41 <= x2) && (x2 <= 0x5A))
				x2 += 0x20;
			if (x1 != x2)
				break;
		}
		return false;
	}

	private static boolean isWhitespace(char ch)
	{
		if (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t')
			return true;
		return false;
	}

	public static final String normalizeWhitespace(String z, boolean preserve_each)
	{
		StringBuffer tmp = new StringBuffer();
		char ch = 0;
		if (preserve_each)
		{
			for (int i = 0; i < z.length(); i++)
			{
				if (isWhitespace(ch = z.charAt(i)))
					tmp.append(' ');
				else tmp.append(ch);
			}
		}
		else
		{
			boolean pending_whitespace = false;
			int i = 0;
			while (i < z.length() && isWhitespace(ch = z.charAt(i)))
				i++;
			if (i < z.length())
			{
				tmp.append(ch);
				i++;
				for (; i < z.length(); i++)
				{
					if (isWhitespace(ch = z.charAt(i)))
						pending_whitespace = true;
					else
					{
						if (pending_whitespace)
						{
							tmp.append(' ');
							pending_whitespace = false;
						}
						tmp.append(ch);
					}
				}
			}
		}

		return tmp.toString();
	}

	public static final String[] removeDuplicates(String[] tokens)
	{
		int duplicates = 0;
		for (int i = 0, l = tokens.length - 1; i < l; i++)
		{
			for (int j = i + 1; tokens[i] != null && j < tokens.length; j++)
				if (tokens[i].equals(tokens[j]))
				{
					tokens[i] = null;
					duplicates++;
				}
		}

		if (duplicates > 0)
		{
			String[] ns = new String[tokens.length - duplicates];
			int i = 0;
			for (int j = 0, len = tokens.length; j < len; j++)
				if (tokens[j] != null)
					ns[i++] = tokens[j];
			tokens = ns;
		}
		return tokens;
	}

	public static final String[] splitWords(String z)
	{
		int words = 0;
		boolean prev_space = true;
		for (int i = 0, l = z.length(); i < l; i++)
		{
			char ch = '\u0000';
			if (isWhitespace(ch = z.charAt(i)))
			{
				if (!prev_space)
					words++;
				prev_space = true;
			}
			else
				prev_space = false;
		}
		if (!prev_space)
			words++;
		int j = 0;
		String[] list = new String[words];
		int start_offset = 0;
		prev_space = true;
		for (int i = 0, l = z.length(); i < l; i++)
		{
			char ch = '\u0000';
			if (isWhitespace(ch = z.charAt(i)))
			{
				if (!prev_space)
				{
					list[j] = z.substring(start_offset, i);
					j++;
				}
				prev_space = true;
			}
			else
			{
				if (prev_space)
					start_offset = i;
				prev_space = false;
			}
		}
		if (!prev_space)
			list[j] = z.substring(start_offset, z.length());
		return list;
	}

	public static String formatNumber(long number)
	{
		if (isNaNValue(number))
			return "NaN";
		else if (number == Long.MAX_VALUE)
			return "Infinity";
		else if (number == -9223372036854775807L)
			return "-Infinity";
		String zstr = FixedPoint.toString(number);
		int dot = zstr.indexOf('.');
		if (dot != -1 && zstr.indexOf('E') < 0)
		{
			int index = 1;
			while (zstr.charAt(zstr.length() - index) == '0')
			{
				index++;
			}
			if (index > 0)
			{
				if (zstr.charAt(zstr.length() - index) == '.')
					index++;
				zstr = zstr.substring(0, zstr.length() - index + 1);
			}
		}
		int zl = zstr.length();
		if (zl > 2)
		{
			if (zstr.charAt(zl - 2) == '.' && zstr.charAt(zl - 1) == '0')
			{
				if ((zstr = zstr.substring(0, zl - 2)).equals("-0"))
					return "0";
				return zstr;
			}
		}
		int idx = zstr.indexOf('E');
		if (idx < 0)
			return zstr;
		int exp = Integer.parseInt(zstr.substring(idx + 1));
		String sign = "";
		if (zstr.charAt(0) == '-')
		{
			sign = "-";
			zstr = zstr.substring(1);
			idx--;
		}
		if (exp >= idx - 2)
		{
			return sign + zstr.substring(0, 1) + zstr.substring(2, idx) + zeros(exp - (idx - 2));
		}
		else if (exp > 0)
		{
			return sign + zstr.substring(0, 1) + zstr.substring(2, 2 + exp) + "."
					+ zstr.substring(2 + exp, idx);
		}
		else
		{
			return sign + "0." + zeros(-1 - exp) + zstr.substring(0, 1) + zstr.substring(2, idx);
		}
	}

	private static String zeros(int count)
	{
		char[] cstr = new char[count];
		for (int i = 0; i < count; i++)
		{
			cstr[i] = '0';
		}
		return new String(cstr);
	}

	public static String boolToString(boolean bl)
	{
		if (bl)
			return "true";
		else
			return "false";
	}

	public static final StringBuffer getBuffer(int capacity)
	{
		StringBuffer sb = sharedBuffer;
		sb.setLength(0);
		sb.ensureCapacity(capacity);
		return sb;
	}

	private static StringBuffer resetBuffer()
	{
		StringBuffer sb = sharedBuffer;
		sb.setLength(0);
		return sb;
	}

	public static long parseNumber(String zstr)
	{
		StringBuffer format_string = resetBuffer();
		try
		{
			int state = 0;
			boolean has_sign = false;
			int len = zstr.length();
			int i = 0;
			while (i < len)
			{
				if (state == 0)
				{
					switch (zstr.charAt(i))
					{
						case ' ':
						case '\n':
						case '\r':
						case '\t':
							i++;
							continue;
						case '-':
						case '.':
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							state = 1;
							break;
						default:
							return 72057594037927935L;
					}
				}
				format_string.append(zstr.charAt(i));
				switch (zstr.charAt(i))
				{
					case '-':
						if (has_sign || state != 1)
							return 72057594037927935L;
						has_sign = true;
						break;
					case '.':
						if (state == 2)
							state = 3;
						break;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						if (state == 1)
							state = 2;
						else if (state == 3)
							state = 4;
						break;
					case '\r':
					case ' ':
					case '\n':
					case '\t':
						if (state < 2)
							return 72057594037927935L;
						len = i; // Quit loop
						break;
					default:
						return 72057594037927935L;
				}
				i++;
			}
			if (state < 2)
				return 72057594037927935L;
			return FixedPoint.parse(format_string.toString());
		}
		catch (NumberFormatException e)
		{}
		return 72057594037927935L;
	}

	public static long getNumericValue(Node start, ItemHolder nset)
	{
		if (start == null)
			return 72057594037927935L;
		StringBuffer sb = resetBuffer();
		return collectNumber(start, sb, nset);
	}

	public static String getStringValue(Node start, ItemHolder nset)
	{
		if (start == null)
			return "";
		StringBuffer sb = resetBuffer();
		return collectText(start, sb, nset);
	}

	public static long boolToNumber(boolean value)
	{
		if (value)
			return FixedPoint.fromLong(1);
		return FixedPoint.fromLong(0);
	}

	public static boolean isNonEmpty(String value)
	{
		if (value.length() > 0)
			return true;
		return false;
	}

	public static boolean isValidNumber(long value)
	{
		if (value != 0 && !TextUtil.isNaNValue(value))
			return true;
		return false;
	}

	/**
	 * Собирает текст узла; для узлов-контейнеров складывает текст всех
	 * подходящих потомков.
	 * @param cur узел
	 * @param sb буфер для текста
	 * @param vars получатель посещенных узлов (может быть null)
	 * @return собранный текст
	 */
	public static String collectText(Node cur, StringBuffer sb, ItemHolder vars)
	{
		switch (cur.getType())
		{
			case 0:
				break;
			case 1073741824:
				if (!cur.isDirty() && cur.data != null || vars == null)
					break;
			default:
				if (vars != null)
					vars.addDependency(cur);
				return cur.getText();
		}
		sb.setLength(0);
		Node base = cur;
		cur = null;
		do
		{
			Node item = cur == null ? base : cur;
			if (NodeSequence.matches(item, -1610612736))
			{
				if (vars != null)
					vars.addDependency(item);
				sb.append(item.getText());
			}
		}
		while ((cur = AxesWalker.findNext(base, cur)) != null);
		return sb.toString();
	}

	public static long collectNumber(Node cur, StringBuffer sb, ItemHolder vars)
	{
		sb.setLength(0);
		int error = 0;
		boolean has_sign = false;
		int state = error;
		int typec;
		switch (cur.getType())
		{
			case -2147483648:
			case 0:
			case 1073741824:
			case 1610612736:
				typec = -1610612736;
				break;
			case 536870912:
				typec = 0;
				break;
			default:
				return 72057594037927935L;
		}
		Node base = cur;
		cur = null;
		do
		{
			Node item = cur == null ? base : cur;
			if (NodeSequence.matches(item, typec))
			{
				if (vars != null)
					vars.addDependency(item);
				String zktext = item.getText();
				scan: for (int i = 0; i < zktext.length(); i++)
				{
					if (state == error)
					{
						switch (zktext.charAt(i))
						{
							case '\t':
							case '\n':
							case '\r':
							case ' ':
								continue;
							default:
								state = 1;
								break;
						}
					}
					sb.append(zktext.charAt(i));
					switch (zktext.charAt(i))
					{
						case '-':
							if (has_sign || state != 1)
								return 72057594037927935L;
							has_sign = true;
							break;
						case '.':
							if (state == 2)
								state = 3;
							continue;
						case '\r':
						case '\n':
						case '\t':
						case ' ':
							if (state < 2)
								return 72057594037927935L;
							break scan; // Quit loop
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							break;
						default:
							return 72057594037927935L;
					}
					if (state == 1)
						state = 2;
					else if (state == 3)
						state = 4;
				}
			}
		}
		while (((cur = AxesWalker.findNext(base, cur)) != null));

		// Передаем оставшиеся подходящие узлы получателю
		if (cur != null && vars != null && vars.collectsDependencies())
		{
			while (((cur = AxesWalker.findNext(base, cur)) != null))
			{
				Node item = cur == null ? base : cur;
				if (NodeSequence.matches(item, typec))
					vars.addDependency(item);
			}
		}
		if (state < 2)
			return 72057594037927935L;
		sb.setLength(sb.length());
		try
		{
			return FixedPoint.parse(sb.toString());
		}
		catch (NumberFormatException e)
		{}
		return 72057594037927935L;
	}

	/*
	 * Отбрасывает дробную часть числа с фиксированной точкой
	 */
	public static long roundNumber(long i_num)
	{
		if (isNaNValue(i_num))
			return i_num;
		i_num = FixedPoint.truncate(i_num);
		return FixedPoint.fromLong(i_num);
	}

	/**
	 * Преобразует (десятичное представление) числа с плавающей точкой в
	 * целое число
	 *
	 * @param fpvalue значение с плавающей точкой
	 * @return int результат преобразования к целому
	 */
	public static int toInt(long fpvalue)
	{
		return (int) FixedPoint.truncate(fpvalue);
	}

	/**
	 * Объединяет четыре значения байта в одно слово (32 bit number).
	 *
	 * @param k a byte
	 * @param l a byte
	 * @param m a byte
	 * @param n a byte
	 * @return Значение упакованных байт
	 */
	public static final int packBytes(int k, int l, int m, int n)
	{
		return packBytesInt((byte) k, (byte) l, (byte) m, (byte) n);
	}

	private static int packBytesInt(byte k, byte l, byte m, byte n)
	{
		return (k << 24) & 0xFF000000 | (l << 16) & 0xFF0000 | (m << 8) & 0xFF00 | n & 0xFF;
	}

	/**
	 * Извлекает один байт из слова.
	 *
	 * @param longvalue значение, которое нужно распаковать
	 * @param byte_count номер байта, 0 - старший
	 * @return Извлеченный байт
	 */
	public static final byte extractByte(int longvalue, int byte_count)
	{
		return (byte) ((longvalue >>> (3 - byte_count) * 8) & 0xFF);
	}

	public static long floor(long value)
	{
		return isNaNValue(value) ? value : value & ~0xFFFFFFL;
	}

	/**
	 * Удобство, читает отведенное количество байт (максимум), читая в
	 * буфер настолько большой, насколько позволяет система.
	 *
	 * @param _in поток
	 * @param max_bytes максимальное количество байт
	 */
	public static final byte[] readAtMost(InputStream _in, int max_bytes) throws IOException
	{
		int total = 0;
		int est_inc = _in.available();
		if (est_inc < 0)
			est_inc = 1024;
		ByteArrayOutputStream out = new ByteArrayOutputStream(est_inc);
		while (total < max_bytes)
		{
			int bytes_to_read = copyBuffer.length;
			if (total + bytes_to_read > max_bytes)
				bytes_to_read = max_bytes - total;
			// Читаем и блокируем
			synchronized (copyBuffer)
			{
				int read = _in.read(copyBuffer, 0, bytes_to_read);
				if (read < 0)
					break;
				total += read;
				out.write(copyBuffer, 0, read);
			}
		}
		out.close();
		return out.toByteArray();
	}

	/**
	 * Удобство, читает в точности данные.
	 *
	 * @param encoded
	 * @param in
	 */
	public static final void readFully(byte[] encoded, InputStream in) throws IOException
	{
		int read;
		int ofs = 0;
		while (ofs < encoded.length)
		{
			read = in.read(encoded, ofs, encoded.length - ofs);
			if (read < 0)
				throw new IOException("Premature end of Stream");
			ofs += read;
		}
	}

	/**
	 * Извлекает строку из узла (тэга) по записи 13 или 32781 и удаляет
	 * эту запись из узла.
	 *
	 * @param node тэг
	 * @return найденная строка или null
	 */
	public static String getNodeString(XmlNode node)
	{
		Node tmp;
		String nodeString = null;
		if ((tmp = node.findChildById(13)) == null)
			tmp = node.findChildByNameIndex(32781);
		if (tmp != null)
		{
			if (tmp.getType() == 1073741824)
			{
				Node child = tmp.getFirstChild();
				if (child != null)
				{
					nodeString = child.getText();
					node.removeChild(tmp);
				}
			}
			else
			{
				nodeString = tmp.getText();
				node.removeAttribute(0xD);
			}
		}
		return nodeString;
	}
}
