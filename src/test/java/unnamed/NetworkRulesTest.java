package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.HttpConnection;

import org.junit.Test;

/** The rules under issue 11's jobs: cookie attributes and matching, cache headers and freshness, digest revalidation, URI resolution. */
public class NetworkRulesTest {
    private static final String DIGEST = "00c0ffee00000000000000000000000000000042";

    /** An answer with that status and these header name/value pairs; it keeps the request headers set on it. */
    private static HttpConnection answer(final int status, final String... headers) {
        // Each answer keeps its own request headers, so cookiesFor can read back what sendCookies
        // set on it.
        final Map<String, String> sent = new HashMap<String, String>();
        return (HttpConnection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(),
                new Class<?>[] {HttpConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getHeaderFieldKey":
                            // Header i is the pair at 2i and 2i+1; past the last pair both key and
                            // value are null.
                            return 2 * (Integer) args[0] < headers.length ? headers[2 * (Integer) args[0]] : null;
                        case "getHeaderField":
                            return 2 * (Integer) args[0] < headers.length ? headers[2 * (Integer) args[0] + 1] : null;
                        case "setRequestProperty":
                            return sent.put((String) args[0], (String) args[1]);
                        case "getRequestProperty":
                            return sent.get(args[0]);
                        case "getResponseCode":
                            return status;
                        case "getURL":
                            return "http://127.0.0.1:8765/http/ralvenia.test/page";
                        case "openInputStream":
                            return new ByteArrayInputStream(new byte[0]);
                        default:
                            // Other methods answer null, so one with a primitive return type would
                            // throw NullPointerException.
                            return null;
                    }
                });
    }

    /**
     * Gives null when sendCookies set no such header, as for a host no cookie matches.
     */
    private static String cookiesFor(CookieStore store, String url, String header) throws Exception {
        HttpConnection request = answer(200);
        store.sendCookies(new Uri(url), request);
        return request.getRequestProperty(header);
    }

    private static CacheEntry cached(String url, String... headers) throws Exception {
        // The index is made before the entry reads any headers, since a cache-flush header acts on
        // it.
        CacheIndex.getInstance();
        CacheEntry entry = new CacheEntry(new Uri(url));
        entry.updateFromConnection(answer(200, headers));
        return entry;
    }

    @Test
    public void cookieAttributesSetDomainPathAndExpiry() throws Exception {
        Uri proxied = new Uri("http://proxy.example.com/http/shop/cart/view");
        long now = System.currentTimeMillis();
        Cookie c = Cookie.parse(proxied, "id=42; Path=/http/; Max-Age=60; Comment=x; Version=1; Secure; HttpOnly",
                "Set-Cookie");
        assertEquals("id=42", c.toNameValue());
        assertEquals("/http/", c.path);
        assertEquals("proxy.example.com", c.domain);
        // Max-Age=60 is now + 60000 ms; the upper bound allows two seconds of clock movement.
        assertTrue(c.expiryTime >= now + 60000 && c.expiryTime < now + 62000);
        assertEquals("Cookie", c.getHeaderName());

        Cookie m = Cookie.parse(proxied, "nick=annie; Domain=.example.com", "MOOKIE");
        assertEquals("Mookie", m.getHeaderName());
        assertEquals(".example.com", m.domain);
        // Without Path the cookie takes the request path up to its last slash:
        // /http/shop/cart/view gives /http/shop/cart/.
        assertEquals("/http/shop/cart/", m.path);
        assertEquals(-1L, m.expiryTime);

        assertEquals("proxy.example.com", Cookie.parse(proxied, "a=1; domain=other.com", "Set-Cookie").domain);
        assertNull(Cookie.parse(proxied, "Path=/; Max-Age=5", "Set-Cookie"));

        Cookie dated = Cookie.parse(proxied, "sid=7; Expires=Wed, 21 Oct 2037 07:28:00 GMT; SameSite=Lax", "Set-Cookie");
        assertEquals("sid=7", dated.toNameValue());
        // Expires is read as GMT, in milliseconds since the epoch; SameSite does not stop the
        // parse.
        assertEquals(2139722880000L, dated.expiryTime);
    }

    @Test
    public void cookiesAreSentToMatchingHostsAndPathsUntilTheyExpire() throws Exception {
        CookieStore store = new CookieStore();
        // Header names match in any case, gone=3 with Max-Age=0 is sent in no request below, and
        // b=5 replaces b=2.
        assertTrue(store.storeFrom(new Uri("http://www.example.com/http/shop/cart"), answer(200,
                "set-cookie", "a=1; Domain=example.com; Path=/http/shop", "Content-Type", "application/pxml",
                "Set-Cookie", "b=2; Path=/", "SET-COOKIE", "gone=3; Path=/; Max-Age=0",
                "mookie", "m=4; Path=/; Max-Age=600", "Set-Cookie", "b=5; Path=/")));
        assertEquals("a=1", cookiesFor(store, "http://example.com/http/shop", "Cookie"));
        assertEquals("a=1; b=5", cookiesFor(store, "http://www.example.com/http/shop/cart", "Cookie"));
        // /http/shopping is not under /http/shop: a cookie path must match up to a slash.
        assertEquals("b=5", cookiesFor(store, "http://www.example.com/http/shopping", "Cookie"));
        assertEquals("b=5", cookiesFor(store, "http://www.example.com/http/", "Cookie"));
        assertNull(cookiesFor(store, "http://badexample.com/http/shop", "Cookie"));
        // Mookie cookies go in their own header, never in Cookie.
        assertEquals("m=4", cookiesFor(store, "http://www.example.com/x", "Mookie"));

        StringBuffer big = new StringBuffer("big=");
        while (big.length() <= 4096)
            big.append('x');
        // A cookie over 4096 characters makes storeFrom answer false, and the cookie after it is
        // not stored either.
        assertFalse(store.storeFrom(new Uri("http://www.example.com/"), answer(200,
                "Set-Cookie", big.toString(), "Set-Cookie", "after=1")));
        assertEquals("a=1; b=5", cookiesFor(store, "http://www.example.com/http/shop", "Cookie"));

        // the same name for a domain inside another's text, or for a path inside another's, is a cookie of its own
        store.storeFrom(new Uri("http://ample.com/http/shop"), answer(200, "Set-Cookie", "a=6; Path=/http/shop"));
        store.storeFrom(new Uri("http://www.example.com/"), answer(200, "Set-Cookie", "a=8; Domain=example.com; Path=/http"));
        assertEquals("a=1; a=8", cookiesFor(store, "http://example.com/http/shop", "Cookie"));
        assertEquals("a=6", cookiesFor(store, "http://ample.com/http/shop", "Cookie"));
    }

    @Test
    public void cacheHeadersDecideStorageFreshnessAndPriority() throws Exception {
        CacheEntry kept = cached("http://ralvenia.test/kept", "Cache-Control", "max-age=60, priority=2");
        assertTrue(kept.isStorable() && kept.isDiskBacked());
        assertFalse("fresh", kept.isExpired());
        assertFalse("no revalidation while fresh", kept.mustRevalidate());
        assertEquals(2, kept.getPriority());
        // expiresAt counts whole seconds from PageEngine.startTimeSeconds, so this puts the expiry
        // one second before now.
        kept.expiresAt = (int) (System.currentTimeMillis() / 1000 - PageEngine.startTimeSeconds) - 1;
        assertTrue("stale", kept.isExpired());

        // Directives may be split by ';', header names match in any case, and storage=heap keeps
        // the entry off disk.
        CacheEntry checked = cached("http://ralvenia.test/checked", "cache-control", "must-revalidate; storage=heap",
                "PRIORITY", "P3");
        assertTrue(checked.isStorable() && checked.mustRevalidate());
        assertFalse(checked.isDiskBacked());
        assertEquals(3, checked.getPriority());
        assertEquals(5, cached("http://ralvenia.test/d", "digest", "1").getPriority());

        assertFalse(cached("http://ralvenia.test/none").isStorable());
        assertFalse(cached("http://ralvenia.test/zero", "Cache-Control", "max-age=0").isStorable());
        // no-cache is not stored and its digest is dropped.
        CacheEntry noCache = cached("http://ralvenia.test/no", "Cache-Control", "no-cache", "digest", DIGEST);
        assertFalse(noCache.isStorable());
        assertNull(noCache.getDigest());
    }

    @Test
    public void theDigestIsEchoedWithoutLeadingZerosAndA304KeepsTheEntry() throws Exception {
        CacheEntry entry = cached("http://ralvenia.test/page", "Digest", DIGEST, "Cache-Control", "must-revalidate");
        assertEquals(DIGEST.substring(2), entry.getDigest());
        // A digest one digit longer than DIGEST is not kept.
        assertNull(cached("http://ralvenia.test/long", "digest", DIGEST + "0", "Cache-Control", "max-age=9").getDigest());

        HttpConnector connector = new HttpConnector("http://127.0.0.1:8765", null);
        HttpConnection notModified = answer(304, "digest", DIGEST);
        // A 304 opens no stream, sends the stored digest without its leading zeros and leaves the
        // entry valid.
        assertNull(connector.openInput(notModified, entry, true));
        assertEquals(DIGEST.substring(2), notModified.getRequestProperty("digest"));
        assertTrue(entry.isValid());
        HttpConnection changed = answer(200, "digest", "1234", "Cache-Control", "must-revalidate");
        // A 200 with another digest returns a stream and marks the old entry invalid.
        assertTrue(connector.openInput(changed, entry, true) != null);
        assertFalse(entry.isValid());
        // Compared as a number, so the check does not depend on how the stored digest is padded.
        assertEquals(0x1234, new java.math.BigInteger(entry.getDigest(), 16).intValue());
    }

    @Test
    public void cacheFlushEvictsEntriesUnderThePrefix() throws Exception {
        CacheIndex cache = CacheIndex.getInstance();
        CacheEntry a = cached("http://ralvenia.test/news/a", "digest", "a1");
        CacheEntry b = cached("http://ralvenia.test/shop", "digest", "b2");
        cache.add(a, true);
        cache.add(b, true);
        // Reading a cache-flush header drops the indexed entries under that prefix; /shop lies
        // outside it and stays.
        cached("http://ralvenia.test/flush", "cache-flush", "http://ralvenia.test/news/");
        assertNull(cache.getEntry(a.url));
        assertSame(b, cache.getEntry(b.url));
    }

    @Test
    public void relativeReferencesResolveAgainstThePageUrl() throws Exception {
        Uri base = new Uri("http://a/b/c/d;p?q");
        String[][] cases = {{"g:h", "g:h"}, {"g", "http://a/b/c/g"}, {"./g", "http://a/b/c/g"}, {"g/", "http://a/b/c/g/"},
            {"/g", "http://a/g"}, {"//g", "http://g"}, {"?y", "http://a/b/c/d;p?y"}, {"g?y#s", "http://a/b/c/g?y#s"},
            {"#s", "http://a/b/c/d;p?q#s"}, {"", "http://a/b/c/d;p?q"}, {".", "http://a/b/c/"},
            {"..", "http://a/b/"}, {"../g", "http://a/b/g"}, {"../../g", "http://a/g"}, {"g/../h", "http://a/b/c/h"}};
        for (String[] c : cases)
            assertEquals(c[0], c[1], new Uri(base, c[0]).toString());
        Uri page = new Uri("http://ralvenia.test:8080/forms/a.pxml#top");
        assertEquals("http://ralvenia.test:8080/forms/b", new Uri(page, "b").toString());
        assertEquals("/forms/b", new Uri(page, "b").path);
    }
}
