/*
 * Stand-in for the cache headers of the Ralvenia proxy (not part of the MIDlet): digest, cache-control,
 * cache-flush and the 304 answer to a revalidation.
 */
package standin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Element;

import com.sun.net.httpserver.Headers;

/**
 * A page asks to be cached with the root attribute cache-control="max-age=60, must-revalidate,
 * no-cache, priority=2, storage=heap" (passed on as the cache-control header), and flushes the browser's
 * cache with cache-flush="all" or cache-flush="URL prefix". Both are taken off the root before the page is
 * encoded. An answer with cache-control carries a digest header: the SHA-1 of the encoded answer in hex.
 * A GET whose digest request header names the digest of the answer it would get is answered 304 without
 * a body (the browser serves its kept copy).
 */
final class Caching {
    private final String control;
    private final String flush;

    /** Takes the cache attributes off the root. */
    Caching(Element root) {
        control = root.hasAttribute("cache-control") ? root.getAttribute("cache-control") : null;
        flush = root.hasAttribute("cache-flush") ? root.getAttribute("cache-flush") : null;
        root.removeAttribute("cache-control");
        root.removeAttribute("cache-flush");
    }

    /** Sets the answer's cache headers; true if the request already holds this answer (answer 304). */
    boolean notModified(String method, Headers request, Headers reply, byte[] answer) {
        if (flush != null) reply.set("cache-flush", flush);
        if (control == null) return false;
        reply.set("cache-control", control);
        String digest = digest(answer);
        reply.set("digest", digest);
        String kept = request.getFirst("digest");
        return "GET".equals(method) && kept != null && sameDigest(kept, digest);
    }

    /** The SHA-1 of the bytes in 40 hex digits. */
    static String digest(byte[] bytes) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(bytes);
            return String.format("%040x", new BigInteger(1, sha));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The browser sends the digest back without its leading zeros. */
    private static boolean sameDigest(String a, String b) {
        try {
            return new BigInteger(a.trim(), 16).equals(new BigInteger(b, 16));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
