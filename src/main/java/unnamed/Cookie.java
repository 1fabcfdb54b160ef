/*
 * Builds cookies from the text of a cookie response header, stores them in data streams and reads
 * them back, and names the request header they are sent under. parse starts from defaults taken
 * from the request URI. It then walks the semicolon-separated pairs: known attributes adjust
 * domain, path and expiry, and the first other pair becomes the name and value. write and read
 * share one fixed field order, so read restores each field that write stored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public final class Cookie
{
  public String name;
  public String value;
  public String domain;
  /**
   * Seconds from the max-age attribute; the expiry itself is kept in expiryTime, and this value
   * only feeds serialization and toString.
   */
  private int maxAge;
  public String path;
  /**
   * Expiry in epoch milliseconds, or -1 when neither expires nor max-age gave a usable value.
   */
  public long expiryTime;
  /**
   * Length of the whole header text the cookie was parsed from.
   */
  public int size;
  public boolean privateFlag;
  public boolean mookieFlag;
  
  public Cookie() {
    this.size = 0;
    this.privateFlag = false;
    this.mookieFlag = false;
  }
  
  /**
   * The domain defaults to the request host, and the path is cut after its last '/' (char code
   * 47), so "/a/b.html" becomes "/a/"; a path with no slash stays as it is.
   */
  private Cookie(final Uri uri) {
    this.value = null;
    this.name = null;
    this.maxAge = 0;
    this.expiryTime = -1L;
    this.domain = uri.host;
    this.path = uri.path;
    if (!this.path.endsWith("/")) {
      final int lastIndex;
      if ((lastIndex = this.path.lastIndexOf(47)) >= 0) {
        this.path = this.path.substring(0, lastIndex + 1);
      }
    }
  }
  
  public static Cookie parse(final Uri uri, final String header, final String headerName) {
    Cookie cookie = new Cookie(uri);
    if (TextUtil.equalsIgnoreCase(headerName, "Mookie")) {
      cookie.mookieFlag = true;
    }
    else {
      cookie.mookieFlag = false;
    }
    final Tokenizer tokenizer = new Tokenizer(header, ";");
    while (tokenizer.hasMoreTokens()) {
      final String nextToken;
      final int index;
      final String rawName;
      final String rawValue;
      // 61 is '='. A token with no '=', or one that starts with '=', is taken whole as the name
      // with an empty value.
      if ((index = (nextToken = tokenizer.nextToken()).indexOf(61)) > 0) {
        rawName = nextToken.substring(0, index);
        rawValue = nextToken.substring(index + 1);
      }
      else {
        rawName = nextToken;
        rawValue = "";
      }
      final String name = rawName.trim();
      final String value = rawValue.trim();
      if (TextUtil.equalsIgnoreCase(name, "comment")) {
        continue;
      }
      if (TextUtil.equalsIgnoreCase(name, "domain")) {
        // A domain attribute replaces the host default only when it covers the request host.
        if (domainMatches(uri.host, value)) {
          cookie.domain = value;
        }
      }
      else if (TextUtil.equalsIgnoreCase(name, "path")) {
        cookie.path = value;
      }
      else if (TextUtil.equalsIgnoreCase(name, "version")) {
        continue;
      }
      else if (TextUtil.equalsIgnoreCase(name, "expires")) {
        // An unparsable date keeps the current expiry. Whichever of expires and max-age comes
        // later in the header wins.
        cookie.expiryTime = parseDate(value, cookie.expiryTime);
      }
      else if (TextUtil.equalsIgnoreCase(name, "secure")) {
        continue;
      }
      else if (TextUtil.equalsIgnoreCase(name, "max-age")) {
        try {
          cookie.maxAge = Integer.parseInt(value);
          // The 1000L factor makes the product long, so large max-age values do not overflow int;
          // max-age=3600 gives now plus 3,600,000 ms. A non-numeric value leaves both fields
          // unchanged.
          cookie.expiryTime = System.currentTimeMillis() + cookie.maxAge * 1000L;
        }
        catch (final NumberFormatException ex) {}
      }
      else {
        // only the first pair is the cookie's name and value; later unknown attributes are skipped
        if (TextUtil.equalsIgnoreCase(name, "httponly") || cookie.name != null) {
          continue;
        }
        cookie.name = name;
        cookie.value = value;
      }
    }
    // value is always set together with name and is never null then, so this yields null exactly
    // when the header has no plain name=value pair.
    if (cookie.name == null || cookie.value == null) {
      cookie = null;
    }
    if (cookie != null) {
      cookie.size = header.length();
    }
    return cookie;
  }
  
  /** The time of an HTTP date ("Wed, 21 Oct 2037 07:28:00 GMT", or with "21-Oct-37") in ms, or orElse if it is none. */
  private static long parseDate(final String date, final long orElse) {
    final Tokenizer tokenizer = new Tokenizer(date, " ,-:");
    try {
      tokenizer.nextToken();
      final int day = Integer.parseInt(tokenizer.nextToken());
      // The abbreviation is matched case-sensitively against the joined list: "Oct" sits at offset
      // 27, and 27 / 3 gives Calendar month 9.
      final int month = "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(tokenizer.nextToken());
      final int year = Integer.parseInt(tokenizer.nextToken());
      // Offsets that are not multiples of 3 come from a match that straddles two names, such as
      // "anF" at 1, so they are rejected.
      if (month < 0 || month % 3 != 0) {
        return orElse;
      }
      final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      // Two-digit years below 70 land in the 2000s and 70 to 99 in the 1900s: "37" gives 2037 and
      // "85" gives 1985. Four-digit years pass through unchanged.
      c.set(Calendar.YEAR, year < 70 ? year + 2000 : year < 100 ? year + 1900 : year);
      c.set(Calendar.MONTH, month / 3);
      c.set(Calendar.DAY_OF_MONTH, day);
      c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokenizer.nextToken()));
      c.set(Calendar.MINUTE, Integer.parseInt(tokenizer.nextToken()));
      c.set(Calendar.SECOND, Integer.parseInt(tokenizer.nextToken()));
      c.set(Calendar.MILLISECOND, 0);
      return c.getTime().getTime();
    }
    catch (final NumberFormatException ex) {
      return orElse;
    }
  }
  
  private static boolean domainMatches(final String host, final String domain) {
    if (host == null || domain == null) {
      return false;
    }
    String d = domain.startsWith(".") ? domain.substring(1) : domain;
    if (d.length() == 0) {
      return false;
    }
    d = d.toLowerCase();
    final String h = host.toLowerCase();
    return h.equals(d) || h.endsWith("." + d);
  }
  
  public final String toNameValue() {
    return this.name + "=" + this.value;
  }
  
  public final String toString() {
    final StringBuffer sb;
    (sb = new StringBuffer()).append("name: ");
    sb.append(this.name);
    sb.append(",maxage: ");
    sb.append(this.maxAge);
    sb.append(",private: ");
    sb.append(this.privateFlag);
    sb.append(",domain: ");
    sb.append(this.domain);
    sb.append(",value: ");
    sb.append(this.value);
    sb.append(",path: ");
    sb.append(this.path);
    return sb.toString();
  }
  
  /**
   * The field order must match read exactly; a change on one side needs the same change on the
   * other.
   */
  public final void write(final DataOutputStream dataOutputStream) throws IOException {
    dataOutputStream.writeUTF(this.name);
    dataOutputStream.writeUTF(this.value);
    dataOutputStream.writeUTF(this.domain);
    dataOutputStream.writeInt(this.maxAge);
    dataOutputStream.writeUTF(this.path);
    dataOutputStream.writeLong(this.expiryTime);
    dataOutputStream.writeInt(this.size);
    dataOutputStream.writeBoolean(this.privateFlag);
    dataOutputStream.writeBoolean(this.mookieFlag);
  }
  
  /**
   * Starts from the public constructor, then overwrites every field in write's order.
   */
  public static Cookie read(final DataInputStream dataInputStream) throws IOException {
    final Cookie cookie;
    (cookie = new Cookie()).name = dataInputStream.readUTF();
    cookie.value = dataInputStream.readUTF();
    cookie.domain = dataInputStream.readUTF();
    cookie.maxAge = dataInputStream.readInt();
    cookie.path = dataInputStream.readUTF();
    cookie.expiryTime = dataInputStream.readLong();
    cookie.size = dataInputStream.readInt();
    cookie.privateFlag = dataInputStream.readBoolean();
    cookie.mookieFlag = dataInputStream.readBoolean();
    return cookie;
  }
  
  public final String getHeaderName() {
    return this.mookieFlag ? "Mookie" : "Cookie";
  }
}
