package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessBrowser.DOWN;
import static unnamed.HeadlessBrowser.FIRE;
import static unnamed.HeadlessBrowser.SOFT1;
import static unnamed.HeadlessBrowser.UP;
import static unnamed.HeadlessBrowser.await;
import static unnamed.HeadlessBrowser.press;

import org.junit.Test;

import ralvenia.RalveniaBrowser;

/** Issue 11, job 1: error answers fill the page's error instance and show the error form; server actions. */
public class NetworkErrorsTest {
    /**
     * Set by the test that starts the browser; the helpers read it.
     * aCodeWithoutAMessageGetsTheGeneralOne needs no browser.
     */
    private static PageContext page;

    private static String shown(String name) {
        return ((InputField) page.getNamed(name)).getValue();
    }

    /** The label of the soft key in that slot (0 left, 2 right). */
    private static String softKey(int slot) {
        // A slot without a soft key gives null.
        BackButton key = page.getFormHandlerOrCreate().getItemAt(slot);
        return key == null ? null : key.label;
    }

    /** Waits for the error form with that code and returns the text it shows, then closes it. */
    private static String errorForm(final String code) throws Exception {
        await("error form " + code, () -> {
            PopupContainer form = (PopupContainer) page.getNamed("x-ralvenia-errorForm");
            // While the form is open, the left soft key is its OK.
            return form != null && form.active && "OK".equals(softKey(0))
                    && shown("x-ralvenia-errorCode").equals("Error " + code);
        });
        String text = shown("x-ralvenia-errorText");
        // SOFT1 presses that OK, which closes the form.
        press(SOFT1);
        await("error form closed", () -> !((PopupContainer) page.getNamed("x-ralvenia-errorForm")).active);
        assertEquals("the page's own soft key back", "Home", softKey(2));
        return text;
    }

    @Test
    public void aCodeWithoutAMessageGetsTheGeneralOne() {
        assertEquals("System Error. Please retry", ErrorMessages.getMessage(-1));   // no valid status line
    }

    @Test
    public void errorAnswersShowTheErrorFormAndServerActionsRun() throws Exception {
        HeadlessBrowser.start("net-errors");
        page = HeadlessBrowser.awaitPage("missing");
        // Each DOWN moves the focus to the next link, which FIRE follows.
        press(FIRE);
        assertEquals("No page at /http/ralvenia.test/net-none", errorForm("404"));
        press(DOWN);
        press(FIRE);
        assertEquals("The name Ann is taken.", errorForm("409"));
        press(DOWN);
        press(FIRE);
        await("the imported action run", () -> shown("status").equals("Saved by the proxy"));
        assertFalse(((PopupContainer) page.getNamed("x-ralvenia-errorForm")).active);

        // The dialog is shown from the engine's thread, as the engine would show it.
        RalveniaBrowser.m_browser.post(new Runnable() {
            public void run() {
                RalveniaBrowser.m_browser.showErrorDialog("Pick one colour", "Selection Error");
            }
        }, 0);
        await("error dialog", () -> page.getNamed("x-ralvenia-error") != null
                && ((PopupContainer) page.getNamed("x-ralvenia-error")).active && "OK".equals(softKey(0)));
        assertEquals("Selection Error", shown("x-ralvenia-errorTitleMessage"));
        assertEquals("Pick one colour", shown("x-ralvenia-errorMessage"));
        press(SOFT1);
        await("error dialog closed", () -> !((PopupContainer) page.getNamed("x-ralvenia-error")).active);

        HeadlessBrowser.server.stop(0);
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals("Data Connection problems. Please retry", errorForm("1"));
        // A failed load leaves the current page in place.
        assertTrue(page == RalveniaBrowser.m_browser.document);
    }
}
