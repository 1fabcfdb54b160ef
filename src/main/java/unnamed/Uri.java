package unnamed;

/**
 * This class implements URI reference parsing (as in RFC 2396): scheme, authority (user
 * info, host and port), path, query and fragment. A relative reference may be resolved
 * against a base URI, merging "." and ".." path segments.
 */
public final class Uri {
	
	/**
	 * Flag bits for each ASCII character: 0x01 reserved, 0x02 unreserved mark, 0x04 extra scheme
	 * char, 0x10 letter, 0x20 digit, 0x40 hex digit, 0x80 reserved but allowed in paths.
	 * Characters of 128 and above have no entry, so every lookup checks an upper bound first.
	 */
	private static final byte[] charTable = new byte[128];

	// Scheme part of the URI, if any. Stored in lower case.
	public String scheme = null;

	// User information.
	private String userInfo = null;

	// Host part of the URI.
	public String host = null;

	/**
	 * -1 means no port. An explicit ":-1" is turned into -2 while parsing, so it is rejected
	 * rather than read as absent.
	 */
	private int port = -1;

	// Authority part of the URI, written out when there is no host.
	private String authority = null;

	// Path part of the URI.
	public String path = null;

	// Query part of the URI, without the leading '?'. May be null.
	public String query = null;

	// Fragment part of the URI, without the leading '#'. May be null.
	public String fragment = null;

	// Strict mode flag.
	public boolean strictMode = true;

	// Cached hash code for the object.
	private int cachedHash = -1;

	static {
		// Character class table.
		final int RESERVED = 0x01;

		final int UNRESERVED = 0x02;

		// Extra scheme characters: + - .
		final int SCHEME = 0x04;

		// Reserved characters that are allowed in paths.
		final int PATH = 0x80;

		// 0x40 marks hex digits, 0x20 decimal digits, 0x10 letters.
		for (int i = '0'; i <= '9'; i++) {
			charTable[i] |= 0x40 | 0x20;
		}
		for (int i = 'A'; i <= 'F'; i++) {
			charTable[i] |= 0x40 | 0x10;
			// i + 32 is the lower-case letter, for example 'A' (65) and 'a' (97).
			charTable[i + 32] |= 0x40 | 0x10;
		}
		for (int i = 'G'; i <= 'Z'; i++) {
			charTable[i] |= 0x10; // nonhex alphanumeric
			charTable[i + 32] |= 0x10; // nonhex alphanumeric
		}

		charTable[';'] |= RESERVED | PATH;
		charTable['/'] |= RESERVED | PATH;
		// Without the PATH bit, '?' ends the path. '[' and ']' are accepted in queries and
		// fragments but not in paths.
		charTable['?'] |= RESERVED;
		charTable[':'] |= RESERVED | PATH;
		charTable['@'] |= RESERVED | PATH;
		charTable['&'] |= RESERVED | PATH;
		charTable['='] |= RESERVED | PATH;
		charTable['+'] |= RESERVED | PATH | SCHEME;
		charTable['$'] |= RESERVED | PATH;
		charTable[','] |= RESERVED | PATH;

		charTable['['] |= RESERVED;
		charTable[']'] |= RESERVED;

		// - _ . ! ~ * ' ( ) allowed, unreserved marks
		charTable['-'] |= UNRESERVED | SCHEME;
		charTable['_'] |= UNRESERVED;
		charTable['.'] |= UNRESERVED | SCHEME;
		charTable['!'] |= UNRESERVED;
		charTable['~'] |= UNRESERVED;
		charTable['*'] |= UNRESERVED;
		charTable['\''] |= UNRESERVED;
		charTable['('] |= UNRESERVED;
		charTable[')'] |= UNRESERVED;
	}

	/**
	 * Constructs a URI from the given string, without resolving.
	 * @param href An internet reference address. URI parts are separated with codes specified by
	 * RFC 2396.
	 * @throws UriSyntaxException If URI to parse has syntax errors that violate the specification.
	 */
	public Uri(final String href) throws UriSyntaxException {
		this((Uri) null, href);
	}

	/**
	 * Constructs an absolute URI from given URI or relative URI, resolving relative to
	 * <code>resolveFrom</code>.
	 * @param resolveFrom Resolves against this URI. Use <code>null</code> if no resolving will be
	 * done.
	 * @param href An internet reference address. URI parts are separated with codes specified by
	 * RFC 2396.
	 * @throws UriSyntaxException If URI to parse has syntax errors that violate the specification.
	 */
	public Uri(final Uri resolveFrom, final String href) throws UriSyntaxException {
		// The input is trimmed. A null input counts as empty and is only accepted together with a
		// base.
		parse(resolveFrom, ((href != null) ? href.trim() : null));
		// Create hash code lazily.
		cachedHash = -1;
	}

	/**
	 * Copies from the specified <code>Uri</code> all attributes to this <code>Uri</code>.
	 * @param from Source URI(input).
	 */
	private void copyFrom(final Uri from) {
		scheme = from.scheme;
		userInfo = from.userInfo;
		host = from.host;
		port = from.port;
		authority = from.authority;
		path = from.path;
		query = from.query;
		fragment = from.fragment;
	}

	/**
	 * Computes the hash value from <code>scheme</code>, <code>userInfo</code>, <code>host</code>,
	 * <code>port</code>, <code>authority</code>, <code>path</code> and <code>query</code>
	 * attributes by logical XOR operation.
	 * @return Hash code of the <code>Uri</code> object.
	 */
	private int computeHash() {
		// The fragment and strictMode do not contribute to the hash.
		int hash = 0;
		if (scheme != null) {
			hash |= scheme.hashCode();
		}
		if (userInfo != null) {
			hash ^= userInfo.hashCode();
		}
		if (host != null) {
			hash ^= host.hashCode();
		}
		int result = hash ^ port;
		if (authority != null) {
			result ^= authority.hashCode();
		}
		if (path != null) {
			result ^= path.hashCode();
		}
		if (query != null) {
			result ^= query.hashCode();
		}
		return result;
	}

	/**
	 * Returns a hash code for the object. This method considers the <code>scheme</code>,
	 * <code>userInfo</code>, <code>host</code>, <code>port</code>, <code>authority</code>,
	 * <code>path</code> and <code>query</code> values of the object, if there are any. Result is
	 * computed lazily and cached.
	 * @return Hash code of the object.
	 */
	public final int hashCode() {
		// A computed hash of exactly -1 is computed again on every call, because -1 marks "not
		// cached".
		if (cachedHash == -1) {
			cachedHash = computeHash();
		}
		return cachedHash;
	}

	/**
	 * Parses the URI, resolving relative to the optional <code>from</code> URI.
	 * @param from Resolves against this URI. Use <code>null</code> if no resolving will be
	 * done.
	 * @param input An internet reference address. URI parts are separated with codes specified by
	 * RFC 2396.
	 * @throws UriSyntaxException If URI to parse has syntax errors that violate the specification.
	 */
	private void parse(final Uri from, final String input) throws UriSyntaxException {
		final int length = (input != null) ? input.length() : 0;
		int index = 0;
		int nextSlashIndex;
		int nextQuestionIndex;
		int nextHashIndex;
		int colonIndex;

		// Empty input needs a base. With a base, the result is a full copy of it, fragment
		// included.
		if ((from == null) && (length == 0)) {
			throw new UriSyntaxException();
		}
		// An empty reference is a copy of the base URI.
		if (length == 0) {
			copyFrom(from);
			return;
		}
		// Checks the scheme part.
		colonIndex = input.indexOf(':');
		if (colonIndex != -1) {
			// scheme part must be a non-empty sequence of
			// scheme characters followed by ':'.
			// see if it occurs before first '/', '?' or '#'.
			nextSlashIndex = input.lastIndexOf('/', colonIndex - 1);
			nextQuestionIndex = input.lastIndexOf('?', colonIndex - 1);
			nextHashIndex = input.lastIndexOf('#', colonIndex - 1);
			if (colonIndex != 0 && nextSlashIndex == -1 && nextQuestionIndex == -1
					&& nextHashIndex == -1) {
				// Parses the scheme.
				parseScheme(input);
				// The scheme ends at this colon, so index lands just after it. Lower-casing does
				// not change the length.
				index = scheme.length() + 1;
				// Check for scheme (at the end or empty scheme) :
				if (colonIndex == length - 1 || input.charAt(colonIndex + 1) == '#') {
					throw new UriSyntaxException();
				}
			} else {
				// No scheme!
				if (colonIndex == 0 || (from == null && nextHashIndex != 0)) {
					throw new UriSyntaxException();
				}
			}
		} else {
			// No scheme!
			if (from == null && input.indexOf('#') != 0) {
				throw new UriSyntaxException();
			}
		}
		// Parses the authority part.
		if (index + 1 < length && input.charAt(index) == '/' && input.charAt(index + 1) == '/') {
			// Absolute reference.
			index += 2;
			char tempChar;
			int start = index;
			// Absolute URI, parse the authority. Allow '[', ']', ':' and '@' in case of IPv6
			// literal.
			while (index < length) {
				tempChar = input.charAt(index);
				if (tempChar == '/' || tempChar == '?' || tempChar == '#') {
					break;
				}
				index++;
			}
			if (index > start) {
				// there is an authority
				if (!parseAuthority(input.substring(start, index))) {
					// This isn't a properly formed autority,
					// so reset to start.
					index = start - 2;
				}
			} else {
				// Empty authority: the host is empty.
				host = "";
			}
		}
		// gets the path, query and fragment.
		parsePathQueryFragment(input, index);
		// Resolves the absolute URI against parsed from URI.
		if (from != null) {
			resolve(from);
		}
	}

	/**
	 * Resolves this <code>Uri</code> against the specified base <code>Uri</code>. Resolved
	 * address is placed in this <code>Uri</code>.
	 * @param input Base URI to resolve against.
	 */
	private void resolve(final Uri input) {
		// If a relative Uri with no path.
		if (path.length() == 0 && scheme == null && host == null && authority == null) {
			scheme = input.scheme;
			userInfo = input.userInfo;
			host = input.host;
			port = input.port;
			authority = input.authority;
			path = input.path;
			if (query == null) {
				query = input.query;
				if (fragment == null) {
					fragment = input.fragment;
				}
			}
			return;
		} else if (scheme == null) {
			scheme = input.scheme;
			// A reference with its own authority keeps its path as it is and only inherits the
			// scheme. A reference with its own scheme is not changed at all.
			if (host != null || authority != null) {
				return;
			}
			userInfo = input.userInfo;
			host = input.host;
			port = input.port;
			authority = input.authority;
			// If this.path is absolute (starts with '/'), return
			if (path.length() > 0 && path.startsWith("/")) {
				return;
			}
			String tmp = "";
			final String basePath = input.path;
			// The last segment of the base path is dropped before appending: "/a/b/c" with "d"
			// gives "/a/b/d". An empty base path with a non-empty relative path gives a leading
			// "/".
			if (basePath == null || basePath.length() <= 0) {
				if (path.length() > 0) {
					tmp = "/";
				}
			} else {
				final int lastSlashIndex = basePath.lastIndexOf('/');
				if (lastSlashIndex != -1) {
					tmp = basePath.substring(0, lastSlashIndex + 1);
				}
			}
			tmp = tmp.concat(path);
			// Removes any /./ segments.
			int tmpIndex;
			// "/a/./b" becomes "/a/b". A trailing "/." keeps its slash, so "/a/." becomes "/a/".
			while ((tmpIndex = tmp.indexOf("/./")) != -1) {
				tmp = tmp.substring(0, tmpIndex + 1).concat(tmp.substring(tmpIndex + 3));
			}
			if (tmp.endsWith("/.")) {
				tmp = tmp.substring(0, tmp.length() - 1);
			}
			// Merges any /../ with previous segment.
			int index = 1;
			int indexOf = 0;
			// The search starts at 1, so a leading "/../" is kept. A ".." segment is never merged
			// with a ".." before it. After a merge the search goes back to the slash before the
			// removed segment, so chains fold: "/a/b/../../c" becomes "/c".
			while ((index = tmp.indexOf("/../", index)) > 0) {
				indexOf = index;
				final String prefix = tmp.substring(0, indexOf);
				int lastIndexOf;
				if ((lastIndexOf = prefix.lastIndexOf('/')) != -1) {
					if (!prefix.substring(lastIndexOf + 1).equals("..")) {
						tmp = tmp.substring(0, lastIndexOf + 1).concat(tmp.substring(index + 4));
						index = Math.max(lastIndexOf, 1);
						continue;
					}
				}
				index += 4;
			}
			// Merges a trailing /.. with previous segment.
			int lastSlashIndex = 0;
			// "/a/b/.." becomes "/a/". A trailing ".." with no earlier slash is kept.
			if (tmp.endsWith("/..")
					&& (lastSlashIndex = tmp.substring(0, tmp.length() - 3).lastIndexOf('/')) != -1) {
				tmp = tmp.substring(0, lastSlashIndex + 1);
			}
			path = tmp;
		}
	}

	/**
	 * Parses the scheme of the given <code>input</code> and sets its value, automatically.<br>
	 * scheme = alpha *( alpha / digit / "+" / "-" / "." )
	 * @param input An internet reference address. URI parts are separated with codes specified by
	 * RFC 2396.
	 * @throws UriSyntaxException If the scheme is empty or invalid.
	 */
	private void parseScheme(final String input) throws UriSyntaxException {
		final int length = input.length();
		int index = 0;
		char tempChar;
		// Scans up to the first ':', '/', '?' or '#'.
		while (index < length) {
			tempChar = input.charAt(index);
			if (tempChar == ':' || tempChar == '/' || tempChar == '?' || tempChar == '#') {
				break;
			}
			index++;
		}
		final String temp;
		// The scheme must not be empty. setScheme validates its characters and stores it in lower
		// case.
		if (((temp = input.substring(0, index)).length()) == 0) {
			throw new UriSyntaxException();
		}
		// Sets the scheme.
		setScheme(temp);
	}

	/**
	 * Parses the authority of the given <code>input</code> as a host with an optional port, and
	 * sets them. The host may be a hostname or an IPv4 address; a bracketed host is split at
	 * its closing bracket. The user information is cleared.
	 * @param input A server address. URI parts are separated with codes specified by RFC 2396.
	 * @return <code>true</code> if success.
	 */
	private boolean parseAuthority(final String input) {
		int indexOfElementSeparator = 0;
		final int length = input.length();
		char tempChar;
		int index;
		boolean withPort = false;
		// The separator is still 0 here, so this only tests for non-empty input.
		if (indexOfElementSeparator < length) {
			tempChar = input.charAt(0);
			// Check for ipv6 opening bracket [x:x:x:x:x:x:x:x]
			if (tempChar == '[') {
				index = input.indexOf(']', indexOfElementSeparator);
				// jump over the ipv6 address
				indexOfElementSeparator = (index == -1 ? length : index);
				if (indexOfElementSeparator + 1 < length
						&& input.charAt(indexOfElementSeparator + 1) == ':') {
					withPort = true;
					indexOfElementSeparator++;
				} else {
					indexOfElementSeparator = length;
				}
			} else {
				// check for a colon (beginning of port)
				index = input.lastIndexOf(':', length);
				indexOfElementSeparator = (index > 0 ? index : length);
				withPort = indexOfElementSeparator != length;
			}
		}
		final String hostname = input.substring(0, indexOfElementSeparator);
		int port = -1;
		if (hostname.length() > 0 && withPort) {
			indexOfElementSeparator++;
			index = indexOfElementSeparator;
			// Only moves to the end, so the port is everything after the separator. An empty port
			// string leaves port at -1.
			while (indexOfElementSeparator < length) {
				indexOfElementSeparator++;
			}
			final String portStr = input.substring(index, indexOfElementSeparator);
			if (portStr.length() > 0) {
				// The spec allows the port to be absent
				// including the ':', but if there is
				// one, it must be numeric.
				try {
					port = Integer.parseInt(portStr);
					// An explicit -1 becomes -2 so isValidHost rejects it instead of treating it
					// as absent.
					if (port == -1) {
						port--;
					}
				} catch (final NumberFormatException e) {
					// Invalid port, rejected by isValidHost.
					port = -2;
				}
			}
		}
		if (isValidHost(hostname, port)) {
			host = hostname;
			this.port = port;
			// User info is always cleared; it is never taken from the authority string.
			userInfo = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks whether the given <code>hostname</code> is valid and <code>port</code> number is in
	 * valid range.
	 * @param hostname A server address.
	 * @param port Port number, -1 if absent.
	 * @return <code>true</code> if hostname is valid and port is in valid range.
	 */
	private static boolean isValidHost(final String hostname, final int port) {
		if (!isValidHostname(hostname)) {
			return false;
		}
		// Only -1 (absent) and 0 to 65535 pass.
		if ((port < -1) || (port > 65535)) {
			return false;
		}
		return true;
	}

	/**
	 * Parses the <em>path</em>, <em>query</em> and <em>fragment</em> values from given
	 * <code>input</code>, starting from <code>index</code>.
	 * @param input An internet reference address. URI parts are separated with codes specified by
	 * RFC 2396.
	 * @param index Indicates the start point on <code>input</code>.
	 * @exception UriSyntaxException If <em>input</em> is <code>null</code> or has illegal
	 * characters.
	 */
	private void parsePathQueryFragment(final String input, final int index)
			throws UriSyntaxException {
		if (input == null) {
			throw new UriSyntaxException();
		}
		int pos = index;
		int start = index;
		final int length = input.length();
		char tempChar = 0;
		if (start < length) {
			// With a scheme and no leading '/', the rest is an opaque part checked with isUriChar.
			// For example, "mailto:a@b" gives path "a@b".
			if (scheme != null && input.charAt(start) != '/') {
				while (pos < length) {
					tempChar = input.charAt(pos);
					if (tempChar == '?' || tempChar == '#') {
						break;
					} else if (tempChar == '%') {
						// Needs to be two hex digits to be proper escaping.
						if (pos + 2 >= length || !isHexDigit(input.charAt(pos + 1))
								|| !isHexDigit(input.charAt(pos + 2))) {
							throw new UriSyntaxException();
						}
						// Skip next two (hex) digits.
						pos += 2;
					} else if (!isUriChar(tempChar)) {
						throw new UriSyntaxException();
					}
					pos++;
				}
			} else {
				while (pos < length) {
					tempChar = input.charAt(pos);
					if (tempChar == '%') {
						// Needs to be two hex digits to be proper escaping.
						if (pos + 2 >= length || !isHexDigit(input.charAt(pos + 1))
								|| !isHexDigit(input.charAt(pos + 2))) {
							throw new UriSyntaxException();
						}
						// Skip next two chars (hex digits).
						pos += 2;
					} else if (!isPathChar(tempChar)) {
						// Check for out-of-range or non-allowed chars.
						if (tempChar != '?' && tempChar != '#') {
							throw new UriSyntaxException();
						} else {
							break;
						}
					}
					pos++;
				}
			}
		}
		// path is always set, possibly to "". resolve depends on it being non-null.
		path = input.substring(start, pos);
		// tempChar is '?' or '#' only when the path loop stopped on that character.
		if (tempChar == '?') {
			pos++;
			start = pos;
			while (pos < length) {
				tempChar = input.charAt(pos);
				// The query ends at '#'. A second '#' inside the fragment fails isUriChar and
				// throws.
				if (tempChar == '#') {
					break;
				} else if (tempChar == '%') {
					// Needs to be two hex digits to be proper escaping.
					if (pos + 2 >= length || !isHexDigit(input.charAt(pos + 1))
							|| !isHexDigit(input.charAt(pos + 2))) {
						throw new UriSyntaxException();
					}
					// Skip next two chars.
					pos += 2;
				} else if (!isUriChar(tempChar)) {
					throw new UriSyntaxException();
				}
				pos++;
			}
			query = input.substring(start, pos);
		}
		if (tempChar == '#') {
			pos++;
			start = pos;
			while (pos < length) {
				final char tmpChar = input.charAt(pos);
				if (tmpChar == '%') {
					// Needs to be two hex digits to be proper escaping.
					if (pos + 2 >= length || !isHexDigit(input.charAt(pos + 1))
							|| !isHexDigit(input.charAt(pos + 2))) {
						throw new UriSyntaxException();
					}
					// Skip next two hex digits.
					pos += 2;
				} else if (!isUriChar(tmpChar)) {
					throw new UriSyntaxException();
				}
				pos++;
			}
			fragment = input.substring(start, pos);
		}
	}

	/**
	 * Sets the strict mode flag and resets the cached hash code.
	 * @param value To set mode.
	 */
	public final void setStrictMode(final boolean value) {
		strictMode = value;
		cachedHash = -1;
	}

	/**
	 * Returns the URI without its scheme: the authority ("//" followed by user info, host and
	 * port, or the authority string), the path, the query and the fragment, where present.
	 * @return The URI without its scheme, as a <code>String</code>.
	 */
	public final String getSpecificPart() {
		final StringBuffer infoStr = new StringBuffer();
		if ((host != null) || (authority != null)) {
			infoStr.append("//");
			if (host != null) {
				if (userInfo != null) {
					infoStr.append(userInfo).append('@');
				}
				infoStr.append(host);
				// -1 means no port, so no ':' is written.
				if (port != -1) {
					infoStr.append(':').append(port);
				}
			} else {
				infoStr.append(authority);
			}
		}
		if (path != null) {
			infoStr.append(path);
		}
		if (query != null) {
			infoStr.append('?').append(query);
		}
		if (fragment != null) {
			infoStr.append('#').append(fragment);
		}
		return infoStr.toString();
	}

	/**
	 * Sets the scheme. The scheme must not be <code>null</code> or empty, must start with a
	 * letter and may contain letters, digits, '+', '-' and '.'.
	 * @param scheme Scheme of type <code>String</code>.
	 * @exception UriSyntaxException If scheme is <code>null</code> or <em>scheme</em> has illegal
	 * characters.
	 */
	private void setScheme(final String scheme) throws UriSyntaxException {
		if (scheme == null) {
			throw new UriSyntaxException();
		}
		if (!isValidScheme(scheme)) {
			throw new UriSyntaxException();
		}
		// Sets the scheme.
		this.scheme = scheme.toLowerCase();
		cachedHash = -1;
	}

	/**
	 * Sets the query. A <code>null</code> value clears the query. Otherwise a query can only be
	 * set if there is a host and the <em>path</em> is not <code>null</code>.
	 * @param qry Query of the <code>Uri</code>.
	 * @exception UriSyntaxException If there is no host or path, or <em>qry</em> has illegal
	 * characters.
	 */
	public final void setQuery(final String qry) throws UriSyntaxException {
		if (qry == null) {
			query = null;
		} else {
			// A non-null query can only be set when both a host and a path exist.
			if (!hasHost()) {
				throw new UriSyntaxException();
			}
			if (path == null) {
				throw new UriSyntaxException();
			}
			if (!isValidQuery(qry)) {
				throw new UriSyntaxException();
			}
			query = qry;
		}
		cachedHash = -1;
	}

	/**
	 * Determines whether two <code>Uri</code> objects are equal, or not. Their scheme, user
	 * info, host, port, path and query must be identical as strings.
	 * @param obj <code>Object</code> to compare with this <code>Uri</code>.
	 * @return <code>true</code> if both objects are equal.
	 */
	public final boolean equals(final Object obj) {
		if (!(obj instanceof Uri)) {
			return false;
		}
		// The fragment is not compared. Schemes are lower-cased while parsing, so "HTTP:" and
		// "http:" URIs can be equal, but host case still matters.
		final Uri other = (Uri) obj;
		// Check each component for equality.
		return (scheme == other.scheme || (scheme != null && scheme.equals(other.scheme)))
				&& (userInfo == other.userInfo || (userInfo != null && userInfo
						.equals(other.userInfo)))
				&& (host == other.host || (host != null && host.equals(other.host)))
				&& port == other.port
				&& (path == other.path || (path != null && path.equals(other.path)))
				&& (query == other.query || (query != null && query.equals(other.query)));
	}

	/**
	 * Converts the <code>Uri</code> into a string: the <em>scheme</em> followed by the
	 * <em>specificPart</em> of the <code>Uri</code>.
	 * @return <code>String</code> containing the <code>Uri</code>.
	 */
	public final String toString() {
		final StringBuffer uriBuf = new StringBuffer();
		// append the scheme.
		if (scheme != null) {
			uriBuf.append(scheme).append(':');
		}
		// append the specific part.
		uriBuf.append(getSpecificPart());
		return uriBuf.toString();
	}

	/**
	 * Determines whether a host exists or not.
	 * @return <code>true</code> if a host exists, <code>false</code> if not.
	 */
	private boolean hasHost() {
		if (host != null) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether a scheme is valid, or not. See <b>RFC 2396</b>. scheme = alpha *(
	 * alphanum | "+" | "-" | "." )
	 * @param scheme String sequence to test if it's a valid scheme.
	 * @return <code>true</code> if <em>scheme</em> is valid.
	 */
	private static boolean isValidScheme(final String scheme) {
		if (scheme != null && scheme.trim().length() != 0) {
			char c;
			int i = 0;
			final int len = scheme.length();
			// first char must be alphabetic.
			if (!isAlpha(scheme.charAt(0))) {
				return false;
			}
			// rest can be alphanumeric plus '+', '-' and '.'.
			i++;
			while (i < len) {
				c = scheme.charAt(i);
				if (!isSchemeChar(c)) {
					return false;
				}
				i++;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determines whether a given hostname is valid: either an IPv4 address, or labels of
	 * letters, digits and '-' separated by dots.
	 * @param hostname String sequence to test if it's a valid hostname.
	 * @return <code>true</code> if <em>hostname</em> is valid.
	 */
	private static boolean isValidHostname(final String hostname) {
		if (hostname == null) {
			return false;
		}
		char c;
		int len = 0;
		if ((len = hostname.length()) == 0) {
			return false;
		}
		// A leading '.' or '-' and a trailing '-' are rejected. Because of this, the i - 1 lookups
		// below never go below 0.
		if (hostname.startsWith(".") || hostname.startsWith("-") || hostname.endsWith("-")) {
			return false;
		}
		// Returns the last '.' index if there is, if not, returns -1.
		int topDomainIndex = hostname.lastIndexOf('.');
		boolean isIP = false;
		// If there is a last dot
		if (hostname.endsWith(".")) {
			// A trailing dot is skipped when picking the last label.
			topDomainIndex = hostname.substring(0, topDomainIndex).lastIndexOf('.');
		}
		// If the last label starts with a digit, check it as an IPv4 address.
		if (topDomainIndex + 1 < len && isDigit(hostname.charAt(topDomainIndex + 1))) {
			isIP = true;
		}
		if (isIP) {
			return isValidIPv4(hostname);
		}
		// A host name is restricted to 255 characters
		if (len > 255) {
			return false;
		}
		int segLen = 0;
		for (int i = 0; i < len; i++) {
			c = hostname.charAt(i);
			if (c == '.') {
				// Each dot needs alphanumerics on both sides, so "a..b" and "a-.b" are rejected.
				if (!isAlphanumeric(hostname.charAt(i - 1))) {
					return false;
				}
				if (i + 1 < len && !isAlphanumeric(hostname.charAt(i + 1))) {
					return false;
				}
				// Reset segment character count.
				segLen = 0;
			} else {
				// Is alphanumeric or a '-'.
				if (!isAlphanumeric(c) && c != '-') {
					// Invalid character.
					return false;
				}
				segLen++;
				if (segLen > 63) {
					// A hostname segment cannot be more than 63 characters
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Determine whether a given address is a valid IP address. This method validates a dot
	 * separated sequence of numbers.
	 * @param address Address to check if valid.
	 * @return <code>true</code> if it's a valid IP address.
	 */
	private static boolean isValidIPv4(final String address) {
		int length = address.length();
		char tempChar;
		int dotCount = 0;
		int digitCount = 0;
		char hundreds;
		char tens;
		int addrEnd = length;
		for (int c = 0; c < addrEnd; c++) {
			// method checks whether the address contains only digits and dots.
			tempChar = address.charAt(c);
			// check the position of current character
			if (tempChar == '.') {
				// Each dot must have digits next to it. The address needs exactly three dots and
				// at most three digits per group.
				if (c > 0 && !isDigit(address.charAt(c - 1)) || c + 1 < addrEnd
						&& !isDigit(address.charAt(c + 1))) {
					return false;
				}
				digitCount = 0;
				dotCount++;
				if (dotCount > 3) {
					return false;
				}
			} else {
				if (!isDigit(tempChar)) {
					return false;
				}
				digitCount++;
				if (digitCount > 3) {
					return false;
				}
				// A three-digit group is checked against 255: "255" passes, while "256" and "300"
				// fail. Leading zeros such as "010" are allowed.
				if (digitCount == 3) {
					// checks whether the segment (within a dot pair) is between 0 and 255
					hundreds = address.charAt(c - 2);
					tens = address.charAt(c - 1);
					if (hundreds >= '2'
							&& (hundreds != '2' || tens >= '5'
									&& (tens != '5' || tempChar > '5'))) {
						return false;
					}
				}
			}
		}
		return ((dotCount == 3) ? true : false);
	}

	/**
	 * Determines whether a character is a digit in the 0-9 decimal range.
	 * @param castChar Character to check if a digit.
	 * @return <code>true</code> if <em>castChar</em> is a digit.
	 */
	private static boolean isDigit(final char castChar) {
		if (castChar >= '0' && castChar <= '9') {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether a character is a hexadecimal digit, or not. See <b>RFC 2396</b>. hex =
	 * digit | "A" | "B" | "C" | "D" | "E" | "F" | "a" | "b" | "c" | "d" | "e" | "f" digit = "0" |
	 * "1" | "2" | "3" | "4" | "5" | "6" | "7" | "8" | "9"
	 * @param hex A character to be tested.
	 * @return <code>true</code> if character is a hexadecimal type.
	 */
	private static boolean isHexDigit(final char hex) {
		// Characters above 'f', including all non-ASCII ones, are never hex. This check also keeps
		// the lookup inside the 128-entry table.
		if (hex <= 'f' && (charTable[hex] & 0x40) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether a character is an alphabetic character, a-z or A-Z.
	 * @param abc A character to be tested.
	 * @return <code>true</code> if character is an alphabetic character type.
	 */
	private static boolean isAlpha(final char abc) {
		if (abc >= 'a' && abc <= 'z' || abc >= 'A' && abc <= 'Z') {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether a character is an alphanumeric character. See <b>RFC 2396</b>. alphanum = <em>alpha</em> or <em>digit</em> 
	 * @param afc A character to be tested.
	 * @return <code>true</code> if character is an alphanumeric character type.
	 */
	private static boolean isAlphanumeric(final char afc) {
		// 0x30 is the letter or digit bits.
		if (afc <= 'z' && (charTable[afc] & 0x30) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether a character is an unreserved or reserved character (alphanumeric,
	 * mark or reserved), as allowed in queries and fragments.
	 * @param charAt A character to be tested.
	 * @return <code>true</code> if character is allowed.
	 */
	private static boolean isUriChar(final char charAt) {
		// 0x33 accepts letters, digits, unreserved marks and reserved characters. '%' fails and is
		// checked separately by callers; '#' also fails.
		if (charAt <= '~' && (charTable[charAt] & 0x33) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether a character is valid after the first scheme character: alphanumeric,
	 * '+', '-' or '.'.
	 * @param ch A character to be tested.
	 * @return <code>true</code> if character is valid.
	 */
	private static boolean isSchemeChar(final char ch) {
		// 0x34 accepts letters, digits and '+', '-', '.'.
		if (ch <= 'z' && (charTable[ch] & 0x34) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether a character is a legal path character: alphanumeric, unreserved mark
	 * or one of ; / : @ & = + $ ,. '?' and '#' are excluded as they are the beginning of the
	 * query and fragment part, respectively.
	 * @param charAt a character to be tested
	 * @return <code>true</code> if character type equals path character type
	 */
	private static boolean isPathChar(final char charAt) {
		// 0xb2 accepts letters, digits, marks and the reserved characters that have the PATH bit.
		// It excludes '?', '[' and ']'.
		if (charAt <= '~' && (charTable[charAt] & 0xb2) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * This method checks whether it is a valid query or not.
	 * @param qry As a query string.
	 * @return <code>true</code> if it's valid, <code>false</code> if not.
	 */
	private static boolean isValidQuery(final String qry) {
		if (qry == null) {
			return false;
		}
		int len = qry.length();
		char c;
		int i = 0;
		while (i < len) {
			c = qry.charAt(i);
			if (c == '%') {
				if (i + 2 >= len || !isHexDigit(qry.charAt(i + 1))
						|| !isHexDigit(qry.charAt(i + 2))) {
					return false;
				}
				i += 2;
			} else if (!isUriChar(c)) {
				return false;
			}
			i++;
		}
		return true;
	}
}
