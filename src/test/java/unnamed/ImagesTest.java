package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ImagesTest {
    @Test
    public void imagesShowAPlaceholderThenComeScaledFromTheImageServletsPendingOnesInOneBatch() throws Exception {
        CountDownLatch page = new CountDownLatch(1);
        // Set before start so the page request itself is held.
        HeadlessBrowser.gate = page;
        HeadlessBrowser.start("browse-images");
        HeadlessBrowser.awaitRequest("GET /http/ralvenia.test/browse-images");
        // Gives the handler time to reach await on the first latch. It reads gate again, so
        // swapping sooner could hold the page request on the new latch.
        Thread.sleep(200);
        HeadlessBrowser.gate = new CountDownLatch(1);          // holds the image requests
        // Releases only the page request; the image requests then wait on the new gate.
        page.countDown();
        final PageContext doc = HeadlessBrowser.awaitPage("red");
        HeadlessBrowser.await("image request", () -> HeadlessBrowser.requests.size() > 1);
        // while the images are held, their placeholders are drawn (the first paint may come before them)
        HeadlessBrowser.await("placeholders", () -> HeadlessBrowser.count(HeadlessBrowser.shot(), 0xB4B4B4, 0, 0, 176, 105) > 300);
        int[] shot = HeadlessBrowser.shot();
        assertEquals(0, HeadlessBrowser.count(shot, 0xFF0000, 0, 0, 176, 200));

        HeadlessBrowser.gate.countDown();
        // The pending images are fetched together in one POST to the preload servlet.
        HeadlessBrowser.awaitRequest("POST /preload");
        HeadlessBrowser.await("images", () -> HeadlessBrowser.count(HeadlessBrowser.shot(), 0x0000FF, 0, 0, 176, 63) > 0
                && HeadlessBrowser.count(HeadlessBrowser.shot(), 0xFF0000, 0, 63, 176, 42) > 0);
        shot = HeadlessBrowser.shot();
        // 40x20 red into 84x59 and 172x38, 20x40 blue into 84x59: scaled to fit, not drawn as they are
        assertEquals(84 * 42 + 76 * 38, HeadlessBrowser.count(shot, 0xFF0000, 0, 0, 176, 200), 200);
        // 20x40 in 84x59 is x1.475, giving about 30x59.
        assertEquals(30 * 59, HeadlessBrowser.count(shot, 0x0000FF, 0, 0, 176, 200), 100);
        assertEquals(0, HeadlessBrowser.count(shot, 0xB4B4B4, 0, 0, 176, 105));
        // At most one image goes singly through the image servlet.
        assertTrue(HeadlessBrowser.seen("GET /http/ralvenia.test/image/http://ralvenia.test/pics/") <= 1);
        // the icon comes from the program's own jar
        Widget icon = (Widget) doc.getNamed("icon");
        HeadlessBrowser.await("icon", () -> !doc.getResource(doc.createBinding("jar://img/sys_server.png"), icon).dirty);
        assertEquals(16, doc.getResource(doc.createBinding("jar://img/sys_server.png"), icon).width);
        assertFalse(ProgressDialog.getInstance().running);

        // a jar fetch taken off the loader's queue runs itself: the fetches behind it are not batched in its place
        LoadQueue loads = new LoadQueue(ralvenia.RalveniaBrowser.m_browser);
        NodeList queued = new NodeList();
        KeyIndexPair jar = new KeyIndexPair(new LoadTask(doc.createBinding("jar://img/sys_server.png"), null), 12);
        queued.append(jar);
        queued.append(new KeyIndexPair(new LoadTask(doc.createBinding("pics/blue.png"), null), 12));
        for (KeyIndexPair task = jar; task != null; task = (KeyIndexPair) task.next)
            loads.enqueue(task.value, 12, false);
        assertSame(jar, loads.nextTask(queued, (KeyIndexPair) queued.removeFirst()));
    }
}
