package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ralvenia.RalveniaBrowser;
import standin.ProxyServer;

/**
 * Starts the browser as the program itself starts, headless: MicroEmulator's org.microemu.app.Headless
 * with an app descriptor whose proxy URLs point at the stand-in proxy, here on a free loopback port,
 * serving the test pages of src/test/resources/pages. One start per JVM (surefire forks per class).
 */
final class HeadlessBrowser {
    /** Requests the stand-in saw: "GET /http/host/path", with " [...]" of their sign-in, cookie and cache headers. */
    static final List<String> requests = new ArrayList<String>();
    /** The requests the stand-in has answered, each with " -> status". */
    static final List<String> answered = new ArrayList<String>();
    static int port;
    /** While set, the stand-in holds every request until it is counted down. */
    static volatile java.util.concurrent.CountDownLatch gate;
    static HttpServer server;
    /** The record stores: "memory", or "file" (under user.home, kept for a later start in a new JVM). */
    static String rms = "memory";

    /** File record stores under a new home in target/, kept for a restart(); call before start(). */
    static void useFileStores() throws IOException {
        // createTempDirectory needs target/ to exist already. restart() passes this home on with
        // -Duser.home, so the new JVM opens the same file record stores.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory(java.nio.file.Paths.get("target"),
                "home").toAbsolutePath().toString());
        rms = "file";
    }

    private HeadlessBrowser() {
    }

    /** Starts the stand-in and the MIDlet; startPage is a page of the test pages, extra are JAD lines. */
    static void start(String startPage, String... extra) throws Exception {
        final ProxyServer proxy = new ProxyServer(new File("src/test/resources/pages"));
        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The request is recorded before the gate is awaited, so awaitRequest and seen
                // also see requests that are still held.
                String request = ex.getRequestMethod() + " " + ex.getRequestURI() + ProxyServer.shown(ex.getRequestHeaders());
                synchronized (requests) {
                    requests.add(request);
                    // Wakes awaitRequest, which waits on the same monitor.
                    requests.notifyAll();
                }
                try {
                    // A held request is answered only after the gate's count reaches zero. While
                    // gate is null, requests pass straight through.
                    if (gate != null)
                        gate.await();
                } catch (InterruptedException e) {
                    // An interrupted wait ends the exchange with an exception instead of a proxy
                    // answer.
                    throw new IOException(e);
                }
                // answered is filled only after the proxy has handled the request. HttpExchange
                // gives -1 here if no response headers were sent.
                proxy.handle(ex);
                synchronized (requests) {
                    answered.add(request + " -> " + ex.getResponseCode());
                }
            }
        });
        server.start();
        // Read after start(), because jad() below needs the real port.
        port = server.getAddress().getPort();
        // Runs in this JVM, so the tests can reach the MIDlet's statics (RalveniaBrowser.m_browser
        // and others) directly.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl", "standin.PhoneHttp",
                "--rms", rms, "--propertiesjad", jad(startPage, extra), "ralvenia.RalveniaBrowser"});
    }

    /**
     * Starts the program again in a JVM of its own with the same record stores (if rms is "file": same user.home)
     * and the same stand-in, as after the phone's restart; stop it with destroy().
     */
    static Process restart(String startPage, String... extra) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless", "--usesystemclassloader",
                "--impl", "standin.PhoneHttp", "--rms", rms, "--propertiesjad", jad(startPage, extra),
                "ralvenia.RalveniaBrowser").redirectErrorStream(true).redirectOutput(new File("target/restart.log"))
                .start();
    }

    /** An app descriptor pointing at the stand-in, with extra lines. */
    private static String jad(String startPage, String... extra) throws IOException {
        String base = "http://127.0.0.1:" + port + "/";
        File jad = File.createTempFile("ralvenia", ".jad");
        jad.deleteOnExit();
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        // One "Name: value" line per attribute, each ending in \n. The extra lines are appended
        // after these and need the same form.
        w.write("MIDlet-1: Ralvenia Browser,,ralvenia.RalveniaBrowser\nMIDlet-Name: Ralvenia Browser\n"
                + "MIDlet-Vendor: Ralvenia\nMIDlet-Version: 1.0\nRalvenia-Client-Version: 1.0\n"
                + "Ralvenia-Proxy-URL: " + base + "\nRalvenia-Secure-Proxy-URL: " + base + "\n"
                + "Ralvenia-Image-Servlet-URL: http://ralvenia.test/image/\n"
                + "Ralvenia-Preload-Images-Servlet-URL: " + base + "preload\n"
                + "Ralvenia-Upload-Images-Servlet-URL: " + base + "upload/\n"
                + "default_url: http://ralvenia.test/" + startPage + "\n");
        for (String line : extra)
            w.write(line + "\n");
        // Closing flushes the writer before the path is handed to the emulator.
        w.close();
        return jad.getPath();
    }

    /** Waits until the stand-in has seen a request starting with the given text. */
    static void awaitRequest(String prefix) throws InterruptedException {
        // Waits at most 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        synchronized (requests) {
            while (true) {
                for (String r : requests)
                    if (r.startsWith(prefix))
                        return;
                long left = end - System.currentTimeMillis();
                // left must stay positive, because wait(0) would wait without a limit.
                assertTrue("no request " + prefix + " in " + requests, left > 0);
                // wait releases the monitor so the handler can add requests. Every wake-up,
                // spurious or not, scans the list again.
                requests.wait(left);
            }
        }
    }

    /** Waits until the engine's thread has run what was queued before (the refresh after a value was written). */
    static void awaitEngine() {
        // An empty task is posted behind the queued work. When it has run, the engine's queue has
        // reached it.
        runOn(work -> RalveniaBrowser.m_browser.post(work, 0), "the engine ran its queue", () -> {});
    }

    /** Waits until the engine shows a page whose root has a named node of that id. */
    static PageContext awaitPage(String namedNode) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            PageEngine engine = RalveniaBrowser.m_browser;
            // Parsing is not enough: the page must also be on the screen with its load over.
            if (engine != null && engine.document != null && engine.document.getNamed(namedNode) != null
                    && shown(engine.document))
                return engine.document;
            assertTrue("no page with " + namedNode, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The value of the named element of the shown page (FormElement.getValue), or null. */
    static String value(String id) {
        PageContext page = RalveniaBrowser.m_browser.document;
        Object node = page == null ? null : page.getNamed(id);
        // A missing node, or one that is not a FormElement, gives null.
        return node instanceof FormElement ? ((FormElement) node).getValue() : null;
    }

    /** Waits until the named element of the shown page has that value. */
    static void awaitValue(String id, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String value = null;
        // The last value read is kept for the failure message.
        while (System.currentTimeMillis() < end) {
            value = value(id);
            if (expected.equals(value))
                return;
            Thread.sleep(20);
        }
        org.junit.Assert.assertEquals(id, expected, value);
    }

    /** Waits until the named widget of the shown page has the focus. */
    static void awaitFocus(String id) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            PageContext page = RalveniaBrowser.m_browser.document;
            Object node = page == null ? null : page.getNamed(id);
            if (node instanceof Widget && ((Widget) node).isHovered())
                return;
            assertTrue("no focus on " + id, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** FIRE on the named widget of the shown page, wherever the focus is. */
    static void activate(String id) {
        // 8 is MIDP's Canvas.FIRE game action, handed to the widget. It is not the device key code
        // FIRE (-5) that press() takes.
        key((Widget) RalveniaBrowser.m_browser.document.getNamed(id), 8);
    }

    /** A key (a game action or a character) to one widget, wherever the focus is, on the device's thread. */
    static void key(final Widget widget, final int code) {
        // The code goes straight to the widget, so the focus is neither needed nor moved.
        onDevice(() -> widget.acceptsValue(code));
    }

    /**
     * Runs a key's work on the device's event thread, where the device hands keys and paints (a key handled
     * on the test's thread would race the device's paint), and waits until it is done.
     */
    private static void onDevice(final Runnable work) {
        runOn(RalveniaBrowser.m_display::callSerially, "the device ran the key", work);
    }

    /** Queues the work on a thread (the device's, the engine's) and waits until it is done. */
    private static void runOn(java.util.function.Consumer<Runnable> queue, String what, final Runnable work) {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        queue.accept(() -> {
            try {
                work.run();
            } finally {
                // Counting down in finally means a throwing task still releases the waiter. The
                // exception itself stays on the queue's thread.
                done.countDown();
            }
        });
        try {
            // Fails with the given text if the task has not run within 10 seconds.
            assertTrue(what, done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Key codes of MicroEmulator's default device. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Presses a key on the screen shown (the browser's canvas, the log, the camera, its preview) as the device would. */
    static void press(final int keyCode) {
        onDevice(() -> screen().keyPressed(keyCode));
    }

    /** The screen the device shows. */
    static KeyMapper screen() {
        return RalveniaBrowser.m_display.getCurrentScreen();
    }

    /** Presses the device's soft button that shows the MIDP command of that label, as the device would. */
    static void command(String label) {
        // Only a command that a soft button currently shows can be pressed this way.
        for (Object button : org.microemu.device.DeviceFactory.getDevice().getSoftButtons()) {
            final javax.microedition.lcdui.Command c = ((org.microemu.device.impl.SoftButton) button).getCommand();
            if (c != null && label.equals(c.getLabel())) {
                final org.microemu.DisplayAccess display =
                        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
                // The command goes to the displayable shown now, on the device's thread.
                onDevice(() -> display.commandAction(c, display.getCurrent()));
                return;
            }
        }
        throw new AssertionError("no soft button " + label);
    }

    static BrowserView view() {
        return RalveniaBrowser.m_view;
    }

    /** Loads a test page the way the start page is loaded and waits until it shows its named node. */
    static PageContext open(String page, final String namedNode) throws Exception {
        final PageEngine engine = RalveniaBrowser.m_browser;
        final PageContext old = engine.document;
        // The page is loaded through the start-page path, with this URL in place of the
        // descriptor's.
        engine.pageUrl = "http://ralvenia.test/" + page;
        engine.loadStartPage();
        // Comparing against the old document keeps the previous page, even with a node of the same
        // name, from ending the wait.
        await("page " + page, () -> engine.document != old && engine.document.getNamed(namedNode) != null
                && shown(engine.document));
        return engine.document;
    }

    /** Starts the program on a test page and waits until the page is shown with the focus on its screen. */
    static PageContext startOn(String startPage, String namedNode) throws Exception {
        start(startPage);
        PageContext page = awaitPage(namedNode);
        // Also waits for the focus to reach the page's screen, so key presses that follow land on
        // it.
        await("the page shown", () -> Screen.getActiveMenu() != null && Screen.getActiveMenu().isHovered());
        return page;
    }

    /**
     * Repaints the browser's canvas on the device's own thread (a paint on the test's thread would race the
     * device's) and returns the device's screen.
     */
    static javax.microedition.lcdui.Image paint() {
        // serviceRepaints blocks until the requested paint is done, so the image read next
        // includes it.
        view().repaint();
        view().serviceRepaints();
        return ((org.microemu.device.j2se.J2SEDeviceDisplay)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    }

    /** The page is on the screen, its load over. */
    static boolean shown(PageContext page) {
        ActivatableBox screen = Screen.getActiveMenu();
        // A running progress dialog means the load has not ended yet.
        return screen != null && screen.document == page && !ProgressDialog.getInstance().running;
    }

    /** Number of requests the stand-in has seen that start with the given text. */
    static int seen(String prefix) {
        synchronized (requests) {
            int n = 0;
            for (String r : requests)
                if (r.startsWith(prefix))
                    n++;
            return n;
        }
    }

    /** Waits until the condition holds. */
    static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The device's screen after a repaint, 0xRRGGBB, row by row. */
    static int[] shot() {
        javax.microedition.lcdui.Image image = paint();
        // Assumes a 176 by 220 screen. The pixel at (x, y) is at index y * 176 + x.
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    /** Number of pixels of that colour in the rectangle of a shot. */
    static int count(int[] shot, int rgb, int x, int y, int w, int h) {
        int n = 0;
        // There is no bounds check: the rectangle must lie inside 176 by 220.
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if (shot[j * 176 + i] == rgb)
                    n++;
        return n;
    }
}
