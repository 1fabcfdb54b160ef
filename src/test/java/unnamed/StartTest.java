package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import ralvenia.RalveniaBrowser;

public class StartTest {
    @Test
    public void startShowsPleaseWaitThenTheStartPageFromTheProxy() throws Exception {
        HeadlessBrowser.gate = new CountDownLatch(1);
        HeadlessBrowser.start("start");
        HeadlessBrowser.awaitRequest("GET /http/ralvenia.test/start");
        assertTrue(HeadlessBrowser.view() != null);
        assertTrue("progress box up while the page loads", ProgressDialog.getInstance().running);
        HeadlessBrowser.gate.countDown();
        PageContext page = HeadlessBrowser.awaitPage("greeting");
        assertEquals("Hello from the test start page", ((InputField) page.getNamed("greeting")).getValue());
        assertFalse(ProgressDialog.getInstance().running);
        assertEquals("http://ralvenia.test/start", RalveniaBrowser.m_browser.pageUrl);
    }
}
