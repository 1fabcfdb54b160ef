package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import ralvenia.RalveniaBrowser;

public class ExitTest {
    private static boolean engineRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("unnamed.PageEngine") && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }

    @Test
    public void exitAsksFirstPauseAndResumeStopAndRestartTheEngine() throws Exception {
        HeadlessBrowser.start("browse-exit");
        final PageContext page = HeadlessBrowser.awaitPage("exit");
        final ActivatableBox screen = Screen.getActiveMenu();
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.await("exit popup", () -> Screen.getActiveMenu() == page.getNamed("x-ralvenia-exitPopup"));
        HeadlessBrowser.press(HeadlessBrowser.SOFT2);                          // No
        HeadlessBrowser.await("popup closed", () -> Screen.getActiveMenu() == screen);

        RalveniaBrowser.getMidlet().pauseApp();
        HeadlessBrowser.await("engine stopped", () -> !engineRunning());
        RalveniaBrowser.getMidlet().startApp();
        HeadlessBrowser.await("engine running", () -> engineRunning());
        HeadlessBrowser.press(HeadlessBrowser.DOWN);
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.await("page loaded again", () -> RalveniaBrowser.m_browser.document != page
                && HeadlessBrowser.shown(RalveniaBrowser.m_browser.document));
        assertEquals(2, HeadlessBrowser.seen("GET /http/ralvenia.test/browse-exit"));

        final PageContext again = RalveniaBrowser.m_browser.document;
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.await("exit popup", () -> Screen.getActiveMenu() == again.getNamed("x-ralvenia-exitPopup"));
        HeadlessBrowser.press(HeadlessBrowser.SOFT1);                          // Yes
        HeadlessBrowser.await("engine stopped", () -> !engineRunning());
        assertNull(RalveniaBrowser.m_browser);
        assertNull(RalveniaBrowser.m_view);
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals("notifyDestroyed", true, destroyed.get(RalveniaBrowser.getMidlet()));
    }
}
