package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.HeadlessBrowser.DOWN;
import static unnamed.HeadlessBrowser.FIRE;
import static unnamed.HeadlessBrowser.await;
import static unnamed.HeadlessBrowser.press;
import static unnamed.HeadlessBrowser.answered;
import static unnamed.HeadlessBrowser.requests;


import org.junit.Test;

import ralvenia.RalveniaBrowser;

/** Issue 11, job 4: answers with a digest and cache-control are kept in record stores and revalidated. */
public class CacheTest {
    /** Number of requests seen (end null) or answered (end: the end of "request -> status") like that. */
    private static int count(String prefix, String end) {
        int n = 0;
        synchronized (requests) {
            for (String r : end == null ? requests : answered)
                if (r.startsWith(prefix) && (end == null || r.endsWith(end)))
                    n++;
        }
        return n;
    }

    private static PageContext awaitNewPage(final PageContext old, final String named) throws Exception {
        await(named + " shown again", () -> RalveniaBrowser.m_browser.document != old
                && RalveniaBrowser.m_browser.document.getNamed(named) != null
                && HeadlessBrowser.shown(RalveniaBrowser.m_browser.document));
        return RalveniaBrowser.m_browser.document;
    }

    private static void awaitCount(final String prefix, final String end, final int n) throws Exception {
        await(n + " x " + prefix + "..." + end, () -> count(prefix, end) == n);
    }

    private static void restart(String prefix, String end, int n, String... jad) throws Exception {
        Process again = HeadlessBrowser.restart("net-checked", jad);
        try {
            awaitCount(prefix, end, n);
        } finally {
            again.destroy();
        }
    }

    @Test
    public void freshPagesAreShownWithoutARequestAndStaleOnesRevalidatedUntilFlushedOrPurged() throws Exception {
        HeadlessBrowser.useFileStores();
        HeadlessBrowser.start("net-kept");
        PageContext page = HeadlessBrowser.awaitPage("kept");
        press(FIRE);
        page = awaitNewPage(page, "kept");
        assertEquals(1, count("GET /http/ralvenia.test/net-kept", null));
        press(DOWN);
        press(FIRE);
        page = awaitNewPage(page, "checked");
        press(FIRE);
        page = awaitNewPage(page, "checked");
        awaitCount("GET /http/ralvenia.test/net-checked [digest: ", "] -> 304", 1);
        press(DOWN);
        press(FIRE);
        page = awaitNewPage(page, "flushed");
        press(FIRE);
        page = awaitNewPage(page, "kept");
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
        awaitCount("GET /http/ralvenia.test/net-checked -> 200", "", 2);

        restart("GET /http/ralvenia.test/net-checked [digest: ", "] -> 304", 3);
        restart("GET /http/ralvenia.test/net-checked -> 200", "", 3,
                "Ralvenia-Client-Version: 2.0");
    }
}
