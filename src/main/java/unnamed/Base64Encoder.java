/*
 * Builds an HTTP Basic authorization token. It joins the user name and password with a colon,
 * takes the bytes of that text in the platform default charset, and encodes them as standard
 * Base64 with '=' padding.
 */
package unnamed;

public final class Base64Encoder
{
	private static byte[] alphabet = new byte[] {
			'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
			'N', 'O', 'P', 'Q', 'R', 'S', 'T',
			'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
			'l', 'm', 'n', 'o', 'p', 
			'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', 
			'0', '1', '2',	'3', '4', '5', '6', '7', '8', '9', '+', '/'
	};


	public static String encodeBasicAuth(String username, String password)
	{
		StringBuffer sb = new StringBuffer(username);
		sb.append(":");
		sb.append(password);
		byte[] unencoded = sb.toString().getBytes();
		// The buffer has one 4-character group per started 3-byte group, plus spare room. For
		// example, 5 bytes give (1+1)*4 = 8, and 6 bytes give 12 though only 8 are written, so the
		// result is cut to i.
		byte[] encoded = new byte[(unencoded.length / 3 + 1) * 4];
		int i = 0;
		for (int sourceLength = unencoded.length, x = 0; x < sourceLength; x += 3)
		{
			int k;
			if ((k = unencoded.length - x) > 2)
			{
				// Masking with 0xff stops negative bytes from sign-extending over the higher 8-bit
				// fields.
				int l = (unencoded[x] & 0xff) << 16 | (unencoded[x + 1] & 0xff) << 8 | unencoded[x + 2] & 0xff;
				encoded[i++] = alphabet[(l & 0xfc0000) >> 18];
				encoded[i++] = alphabet[(l & 0x3f000) >> 12];
				encoded[i++] = alphabet[(l & 0xfc0) >> 6];
				encoded[i++] = alphabet[l & 0x3f];
			}
			else if (k == 2)
			{
				// The missing low byte counts as zero, so two bytes yield three characters and one
				// '='.
				int l = (unencoded[x] & 0xff) << 16 | (unencoded[x + 1] & 0xff) << 8;
				encoded[i++] = alphabet[(l & 0xfc0000) >> 18];
				encoded[i++] = alphabet[(l & 0x3f000) >> 12];
				encoded[i++] = alphabet[(l & 0xfc0) >> 6];
				encoded[i++] = (byte) '=';
			}
			else
			{
				int l = (unencoded[x] & 0xff) << 16;
				encoded[i++] = alphabet[(l & 0xfc0000) >> 18];
				encoded[i++] = alphabet[(l & 0x3f000) >> 12];
				encoded[i++] = (byte) '=';
				encoded[i++] = (byte) '=';
			}
		}
		return new String(encoded, 0, i);
	}
}
