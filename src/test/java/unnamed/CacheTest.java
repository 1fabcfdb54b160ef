package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessBrowser.DOWN;
import static unnamed.HeadlessBrowser.FIRE;
import static unnamed.HeadlessBrowser.await;
import static unnamed.HeadlessBrowser.press;
import static unnamed.HeadlessBrowser.answered;
import static unnamed.HeadlessBrowser.requests;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ralvenia.RalveniaBrowser;

/** Issue 11, job 4: answers with a digest and cache-control are kept in record stores and revalidated. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CacheTest {
    /** Number of requests seen (end null) or answered (end: the end of "request -> status") like that. */
    private static int count(String prefix, String end) {
        int n = 0;
        // Holds the lock of requests while iterating either list.
        synchronized (requests) {
            for (String r : end == null ? requests : answered)
                if (r.startsWith(prefix) && (end == null || r.endsWith(end)))
                    n++;
        }
        return n;
    }

    private static PageContext awaitNewPage(final PageContext old, final String named) throws Exception {
        // The new page must differ from the old one, contain the named element and be on the
        // screen.
        await(named + " shown again", () -> RalveniaBrowser.m_browser.document != old
                && RalveniaBrowser.m_browser.document.getNamed(named) != null
                && HeadlessBrowser.shown(RalveniaBrowser.m_browser.document));
        return RalveniaBrowser.m_browser.document;
    }

    private static void awaitCount(final String prefix, final String end, final int n) throws Exception {
        await(n + " x " + prefix + "..." + end, () -> count(prefix, end) == n);
    }

    private static void restart(String prefix, String end, int n, String... jad) throws Exception {
        // A separate browser process on net-checked, with extra JAD lines; it is destroyed even
        // when the wait fails.
        Process again = HeadlessBrowser.restart("net-checked", jad);
        try {
            awaitCount(prefix, end, n);
        } finally {
            again.destroy();
        }
    }

    @Test
    public void freshPagesAreShownWithoutARequestAndStaleOnesRevalidatedUntilFlushedOrPurged() throws Exception {
        // File stores keep the record stores across the restarts at the end.
        HeadlessBrowser.useFileStores();
        HeadlessBrowser.start("net-kept");
        PageContext page = HeadlessBrowser.awaitPage("kept");
        press(FIRE);
        page = awaitNewPage(page, "kept");
        // Still one GET after the reload: the fresh copy was shown without a request.
        assertEquals(1, count("GET /http/ralvenia.test/net-kept", null));
        press(DOWN);
        press(FIRE);
        page = awaitNewPage(page, "checked");
        press(FIRE);
        page = awaitNewPage(page, "checked");
        // A stale page is asked for again with its digest and the server answers 304.
        awaitCount("GET /http/ralvenia.test/net-checked [digest: ", "] -> 304", 1);
        press(DOWN);
        press(FIRE);
        page = awaitNewPage(page, "flushed");
        press(FIRE);
        page = awaitNewPage(page, "kept");
        // After flushing, kept is fetched in full again: its second 200.
        awaitCount("GET /http/ralvenia.test/net-kept -> 200", "", 2);
        press(DOWN);
        press(FIRE);
        page = awaitNewPage(page, "checked");
        awaitCount("GET /http/ralvenia.test/net-checked [digest: ", "] -> 304", 2);
        press(DOWN);
        press(FIRE);
        page = awaitNewPage(page, "flushed");
        press(DOWN);
        press(FIRE);
        page = awaitNewPage(page, "all");
        press(FIRE);
        awaitNewPage(page, "checked");
        // After "all", checked has no kept copy left and is fetched in full again.
        awaitCount("GET /http/ralvenia.test/net-checked -> 200", "", 2);

        // The copy stored before the restart is revalidated: the third 304.
        restart("GET /http/ralvenia.test/net-checked [digest: ", "] -> 304", 3);
        // With this JAD line the page comes back in full instead: the third 200.
        restart("GET /http/ralvenia.test/net-checked -> 200", "", 3,
                "Ralvenia-Client-Version: 2.0");
    }

    /**
     * An answer of that size kept for maxAge seconds (fields as the preload servlet sends them), attached to the
     * cache without saving its index (the restarts above may have left that record half written).
     */
    private static CacheEntry kept(String url, int maxAge, int size) throws Exception {
        java.io.ByteArrayOutputStream fields = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(fields);
        out.writeShort(0);                     // no digest, cached
        out.writeInt(maxAge);
        out.writeByte(0);                      // no priority
        out.writeShort(0);                     // no storage hint, no revalidation
        CacheEntry entry = new CacheEntry(new Uri(url));
        entry.readFields(new java.io.DataInputStream(new java.io.ByteArrayInputStream(fields.toByteArray())));
        // The body is size zero bytes.
        entry.attach(new LimitedInputStream(size, new java.io.ByteArrayInputStream(new byte[size])), false);
        return entry;
    }

    @Test
    public void keptCopiesLeaveMemoryBeforeANewOneWouldPassTheirLimit() throws Exception {
        CacheEntry first = kept("http://ralvenia.test/big-1", 60, 100000);
        assertTrue(first.isCommitted() && first.isStoreAvailable());
        // 100000 plus 260000 bytes must not both stay in memory; the first copy is expected to
        // leave.
        CacheEntry second = kept("http://ralvenia.test/big-2", 600, 260000);
        assertTrue(second.isCommitted() && second.isStoreAvailable());
        assertFalse(first.isStoreAvailable());
    }
}
