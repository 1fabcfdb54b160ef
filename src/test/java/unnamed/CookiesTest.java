package unnamed;

import static unnamed.HeadlessBrowser.DOWN;
import static unnamed.HeadlessBrowser.FIRE;
import static unnamed.HeadlessBrowser.awaitRequest;
import static unnamed.HeadlessBrowser.press;


import org.junit.Test;

/** Issue 11, job 3: Set-Cookie and Mookie answers are kept, sent back where they match, and kept over a restart. */
public class CookiesTest {
    @Test
    public void cookiesAreSentBackWhereTheyMatchAndThoseWithMaxAgeSurviveARestart() throws Exception {
        // File stores let cookies outlive the process that set them, which the restart step needs.
        HeadlessBrowser.useFileStores();
        HeadlessBrowser.start("net-cookies");
        HeadlessBrowser.awaitPage("cookies");
        press(FIRE);
        // Cookie and Mookie values are sent as separate headers, each in the order it was kept.
        awaitRequest("GET /http/ralvenia.test/net-cookies [Cookie: user=ann; session=s1, Mookie: nick=annie]");
        press(DOWN);
        press(FIRE);
        // "other" is added here only; it matches this path and not the page above.
        awaitRequest("GET /http/ralvenia.test/private/net-account [Cookie: user=ann; session=s1; other=o, Mookie: nick=annie]");
        // The restarted browser sends only "user" and "nick". "session" had no Max-Age, so it is
        // dropped.
        Process again = HeadlessBrowser.restart("net-cookies");
        try {
            awaitRequest("GET /http/ralvenia.test/net-cookies [Cookie: user=ann, Mookie: nick=annie]");
        } finally {
            // The child process is killed even when the wait fails, so it does not outlive the
            // test.
            again.destroy();
        }
    }
}
