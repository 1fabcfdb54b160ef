package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import ralvenia.RalveniaBrowser;

public class ExitTest {
    /** Number of threads running the run() of that class: the engine's and the network loader's. */
    private static int running(String className) {
        // Every matching frame counts, so a thread with run() nested twice in its stack counts
        // twice.
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(className) && frame.getMethodName().equals("run"))
                    n++;
        return n;
    }

    private static boolean engineRunning() {
        // A class name as a string: if the class is renamed, this reads 0 and the "stopped" waits
        // pass without checking anything.
        return running("unnamed.PageEngine") > 0;
    }

    @Test
    public void exitAsksFirstPauseAndResumeStopAndRestartTheEngine() throws Exception {
        HeadlessBrowser.start("browse-exit");
        final PageContext page = HeadlessBrowser.awaitPage("exit");
        final ActivatableBox screen = Screen.getActiveMenu();
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        // FIRE on the page's exit control must open the confirmation popup, not exit at once.
        HeadlessBrowser.await("exit popup", () -> Screen.getActiveMenu() == page.getNamed("x-ralvenia-exitPopup"));
        HeadlessBrowser.press(HeadlessBrowser.SOFT2);                          // No
        HeadlessBrowser.await("popup closed", () -> Screen.getActiveMenu() == screen);

        // Pausing must end both threads, engine and loader, not just idle them.
        RalveniaBrowser.getMidlet().pauseApp();
        HeadlessBrowser.await("engine and loader stopped", () -> !engineRunning()
                && running("unnamed.LoadQueue") == 0);
        RalveniaBrowser.getMidlet().startApp();
        HeadlessBrowser.await("engine running", () -> engineRunning());
        // Resuming must not leave a second loader running beside an old one.
        assertEquals("one network loader", 1, running("unnamed.LoadQueue"));
        HeadlessBrowser.press(HeadlessBrowser.DOWN);
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.await("page loaded again", () -> RalveniaBrowser.m_browser.document != page
                && HeadlessBrowser.shown(RalveniaBrowser.m_browser.document));
        // One fetch at start and one after resuming, so the reload really went to the network.
        assertEquals(2, HeadlessBrowser.seen("GET /http/ralvenia.test/browse-exit"));

        final PageContext again = RalveniaBrowser.m_browser.document;
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.await("exit popup", () -> Screen.getActiveMenu() == again.getNamed("x-ralvenia-exitPopup"));
        HeadlessBrowser.press(HeadlessBrowser.SOFT1);                          // Yes
        HeadlessBrowser.await("engine stopped", () -> !engineRunning());
        // Exiting clears the static browser and view.
        assertNull(RalveniaBrowser.m_browser);
        assertNull(RalveniaBrowser.m_view);
        // Reads a private field of the MIDlet class on the test class path to see that
        // notifyDestroyed() was called.
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals("notifyDestroyed", true, destroyed.get(RalveniaBrowser.getMidlet()));
    }
}
