/*
 * Keeps an in-memory list of HTTP cookies, filled from response headers by storeFrom and turned
 * into request headers by sendCookies, and persists it in a cache store under the key mookies. The
 * vector is ordered oldest first, so index 0 is the entry that size limits evict or overwrite.
 * totalSize sums cookie sizes, starting at -1 until the first cookie is added. dirty records
 * unsaved changes; load merges saved cookies through addCookie, so they obey the same limits.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class CookieStore {
    private Vector cookies;
    private int totalSize;
    private CacheStore storage;
    private boolean dirty;

    public CookieStore() {
        cookies = new Vector();
        totalSize = -1;
        dirty = false;
        storage = CacheStore.getStore("mookies");
    }

    /**
     * Scans header fields by index until getHeaderFieldKey returns null, parsing each Mookie or
     * Set-Cookie header case-insensitively, and returns true if any cookie was stored. A value
     * over 4096 chars ends the scan with false, even if earlier headers were already stored.
     */
    public final synchronized boolean storeFrom(Uri url, HttpConnection conn)throws IOException {
        boolean result;
        result = false;
        String key = "";
        String value = null;
        for (int i = 0; key != null; i++) {
            key = conn.getHeaderFieldKey(i);
            value = conn.getHeaderField(i);
            if (key == null || value == null || !TextUtil.equalsIgnoreCase("Mookie", key) && !TextUtil.equalsIgnoreCase("Set-Cookie", key)) {
                continue;
            }
            if (value.length() > 4096) {
                return false;
            }
            // At 1024 cookies the oldest is dropped before parsing, so the list does not grow past
            // the limit.
            if (cookies.size() >= 1024) {
                Cookie cookie = (Cookie) cookies.elementAt(0);
                totalSize -= cookie.size;
                cookies.removeElementAt(0);
                dirty = true;
            }
            Cookie cookie;
            if ((cookie = Cookie.parse(url, value, key)) != null) {
                // Cookies from the network start non-private; addCookie may still carry the
                // private flag over from a cookie it replaces.
                cookie.privateFlag = false;
                addCookie(cookie);
                dirty = true;
                result = true;
            }
        }
        return result;
    }

    /**
     * A cookie with the same domain and name replaces the existing one in place, and a null path
     * on the new cookie matches any path. Otherwise a cookie over 4096 is dropped, and one that
     * pushes the count past 1024 or the total past 100000 overwrites slot 0. Example: totalSize
     * 99000 plus a 2000-size cookie gives 101000, so slot 0 is overwritten and its size swapped
     * out of the total.
     */
    private synchronized void addCookie(Cookie cookie) {
        int i = cookies.size();
        for (int j = 0; j < i; j++) {
            Cookie other = (Cookie) cookies.elementAt(j);
            boolean domain_matches = false;
            boolean path_matches = false;
            if (other.domain.equals( cookie.domain)) {
                domain_matches = true;
            }
            if (cookie.path == null || cookie.path.equals( other.path)) {
                path_matches = true;
            }
            if (domain_matches && path_matches && cookie.name.equals( other.name)) {
                if (other.privateFlag) {
                    cookie.privateFlag = true;
                }
                totalSize -= other.size;
                totalSize += cookie.size;
                cookies.setElementAt(cookie, j);
                return;
            }
        }

        boolean too_many = false;
        boolean size_too_big = false;
        if (cookies.size() > 1024) {
            too_many = true;
        }
        if (cookie.size > 4096) {
            size_too_big = true;
        }
        if (totalSize + cookie.size > 100000) {
            too_many = true;
        }
        if (!size_too_big) {
            if (too_many) {
                // At -1 nothing has been counted yet, and in that state an over-limit cookie is
                // dropped instead of evicting.
                if (totalSize < 0) {
                    return;
                }
                if (cookies.size() != 0) {
                    Cookie oldest = (Cookie) cookies.elementAt(0);
                    totalSize -= oldest.size;
                    totalSize += cookie.size;
                    cookies.setElementAt( cookie, 0);
                    return;
                }
            }
            if (totalSize < 0) {
                totalSize = 0;
            }
            totalSize += cookie.size;
            cookies.addElement(cookie);
            return;
        } else {
            return;
        }
    }

    public final void sendCookies(Uri url, HttpConnection conn)throws IOException {
        writeCookieHeader(url, conn);
    }

    /**
     * Sends each cookie that has not expired (expiryTime -1 means no expiry) and whose domain and
     * path match the URL. Cookies with mookieFlag go out as their own header named by
     * getHeaderName. The rest are joined into one Cookie header, such as a=1; b=2.
     */
    private void writeCookieHeader(Uri url, HttpConnection conn)throws IOException {
        String host = url.host;
        if (host == null) {
            return;
        }
        int size = cookies.size();
        if (size == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean has_cookie = false;
        StringBuffer code = new StringBuffer();
        for (int i = 0; i != size; i++) {
            Cookie cookie = (Cookie) cookies.elementAt(i);
            boolean not_expired = false;
            if (cookie.expiryTime == -1L || cookie.expiryTime > now) {
                not_expired = true;
            }
            boolean does_path_match = matchesPath(url, cookie);
            boolean does_domain_match = matchesDomain(host, cookie);
            if (not_expired && does_domain_match && does_path_match) {
                String n = cookie.getHeaderName();
                cookie.toNameValue();
                if (cookie.mookieFlag) {
                    conn.setRequestProperty(n, new StringBuffer().append(cookie.name).append("=").append(cookie.value).toString());
                } else {
                    if (has_cookie) {
                        code.append("; ");
                    } else {
                        has_cookie = true;
                    }
                    code.append(cookie.name);
                    code.append('=');
                    code.append(cookie.value);
                }
            }
        }
        if (has_cookie) {
            conn.setRequestProperty("Cookie", code.toString());
        }
    }

    private static boolean matchesDomain(String host, Cookie cookie) {
        String domain = cookie.domain;
        if (domain == null || domain.length() == 0) {
            return false;
        }
        if (domain.charAt(0) == '.') {
            domain = domain.substring(1);
        }
        String h = host.toLowerCase();
        String d = domain.toLowerCase();
        if (h.equals(d)) {
            return true;
        }
        return d.length() > 0 && h.length() > d.length() && h.endsWith(d)
                && h.charAt(h.length() - d.length() - 1) == '.';
    }

    /**
     * An empty, null or / cookie path matches every URL. Otherwise the cookie path, given a
     * leading slash, must be a prefix of the URL path that ends at a slash or at the URL path's
     * end. So /shop matches /shop and /shop/cart but not /shopping, and /shop/ also matches /shop.
     */
    private static boolean matchesPath(Uri url, Cookie cookie) {
        String path = cookie.path;
        String url_path = url.path;
        if (path == null || path.length() == 0) {
            return true;
        }
        if (path.equals("/")) {
            return true;
        }
        if (path.charAt(0) != '/') {
            path = new StringBuffer().append("/").append(path).toString();
        }
        int size = path.length();
        for (int i = 0; i < size; i++) {
            if (i == url_path.length()) {
                if (path.charAt(i) == '/' && path.length() == url_path.length() + 1) {
                    return true;
                }
                return false;
            }
            if (path.charAt(i) != url_path.charAt(i)) {
                return false;
            }
        }

        if (path.endsWith("/")) {
            return true;
        }
        if (path.length() != url_path.length() && url_path.charAt(path.length()) == '/') {
            return true;
        }
        if (path.length() == url_path.length()) {
            return true;
        }
        return false;
    }

    /**
     * Writes only cookies that are not private, have an expiry and have not expired, each preceded
     * by true, and ends the list with false. Any exception leaves dirty set, so the next save
     * tries again.
     */
    public final synchronized void save() {
        if (!dirty) {
            return;
        }
        long now = System.currentTimeMillis();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int size = cookies.size();
            for (int i = 0; i < size; i++) {
                Cookie cookie = (Cookie) cookies.elementAt(i);                
                if( cookie.privateFlag || cookie.expiryTime == -1L || cookie.expiryTime <= now) {
                    continue;
                }
                dos.writeBoolean(true);
                cookie.write(dos);
            }

            dos.writeBoolean(false);
            byte barr[] = baos.toByteArray();
            storage.write("mookies", new ByteArrayInputStream(barr), barr.length, true);
            dirty = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the true-prefixed records written by save until a false flag. A read error part way
     * marks the list dirty and saves at once, which rewrites the stored data from the current
     * list. A missing or empty store loads nothing.
     */
    public final synchronized void load() throws IOException {
        InputStream in = null;
        try {
            in = storage.open("mookies");            
            if( in == null || in.available() <= 0 )
              return;
        
            DataInputStream dis = new DataInputStream(in);
            boolean read_another = false;
            for (read_another = dis.readBoolean(); read_another; read_another = dis.readBoolean()) {
                addCookie(Cookie.read(dis));
            }
            dis.close();
            dirty = false;
        } catch (IOException ioexception) {
            dirty = true;
            save();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioexception) {
            }
        }
    }
}
