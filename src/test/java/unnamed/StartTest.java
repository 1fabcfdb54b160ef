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
        // Held until countDown below, so the progress box can be checked while the page loads.
        HeadlessBrowser.gate = new CountDownLatch(1);
        HeadlessBrowser.start("start");
        HeadlessBrowser.awaitRequest("GET /http/ralvenia.test/start");
        assertTrue(HeadlessBrowser.view() != null);
        assertTrue("progress box up while the page loads", ProgressDialog.getInstance().running);
        // label is private, so it is read by reflection.
        java.lang.reflect.Field label = ProgressDialog.class.getDeclaredField("label");
        label.setAccessible(true);
        assertEquals("Please wait", label.get(ProgressDialog.getInstance()));
        assertTrue("the box is drawn", HeadlessBrowser.count(HeadlessBrowser.shot(), 0xD4D4E5, 0, 150, 176, 40) > 2000);
        HeadlessBrowser.gate.countDown();
        PageContext page = HeadlessBrowser.awaitPage("greeting");
        assertEquals("Hello from the test start page", ((InputField) page.getNamed("greeting")).getValue());
        assertFalse(ProgressDialog.getInstance().running);
        // The page URL is the site's own, without the /http/ proxy path the request used.
        assertEquals("http://ralvenia.test/start", RalveniaBrowser.m_browser.pageUrl);

        int[] shot = HeadlessBrowser.shot();
        // the banner: the page's style sheet gives its background, its text is drawn in the light glyphs
        assertTrue(HeadlessBrowser.count(shot, 0x1C3C73, 0, 0, 176, 21) > 2000);
        assertTrue(HeadlessBrowser.count(shot, 0xFFFFFF, 0, 0, 176, 21) > 50);
        // the box below it: a border in the colour of the style sheet, dark text inside
        assertTrue(HeadlessBrowser.count(shot, 0xB00000, 0, 21, 176, 25) > 300);
        assertTrue(HeadlessBrowser.count(shot, 0x000000, 4, 24, 168, 19) > 20);
        // the soft-key bar: its built-in background, "Exit" on the right key only
        assertTrue(HeadlessBrowser.count(shot, 0x202020, 0, 200, 176, 20) > 2000);
        // All 70 x 20 = 1400 pixels on the left are bar background, so the left key shows no
        // label.
        assertEquals(0, 70 * 20 - HeadlessBrowser.count(shot, 0x202020, 10, 200, 70, 20));
        assertTrue(HeadlessBrowser.count(shot, 0xFFFFFF, 86, 200, 79, 20) > 20);
    }
}
