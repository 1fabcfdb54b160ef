package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessBrowser.activate;
import static unnamed.HeadlessBrowser.awaitRequest;
import static unnamed.HeadlessBrowser.awaitValue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ralvenia.RalveniaBrowser;

/** Issue 10 job 6: submissions (FormSubmitItem) through the stand-in proxy, on pages/submit.xml. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubmitTest {
    /**
     * All tests share this one browser and run in name order, each starting from the page state
     * the one before left; cb_ sorts between c_ and d_.
     */
    @BeforeClass
    public static void start() throws Exception {
        HeadlessBrowser.start("submit");
        HeadlessBrowser.awaitPage("out");
        HeadlessBrowser.awaitFocus("b-post");
    }

    @Test
    public void a_postReplacesTheInstance() throws Exception {
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        awaitRequest("POST /http/ralvenia.test/submit-answer");
        awaitValue("out", "Ann/7/Got Ann aged 7/D");   // the proxy read the pxml body; submit-done
    }

    @Test
    public void b_replaceNoneUpdatesThePageFromTheAnswer() throws Exception {
        activate("b-part");
        awaitValue("out", "Ann/7/Got Ann aged 7/DN");
        Vector children = ((Box) RalveniaBrowser.m_browser.document.getNamed("t2").getTail()).children;
        PageContext page = RalveniaBrowser.m_browser.document;
        // Replace none dropped t1 and set n1, n2, t2 and n3 next to each other in that order.
        assertEquals(null, page.getNamed("t1"));
        assertEquals(children.indexOf(page.getNamed("n1")) + 2, children.indexOf(page.getNamed("t2")));
        assertEquals(children.indexOf(page.getNamed("n2")) + 1, children.indexOf(page.getNamed("t2")));
        assertEquals(children.indexOf(page.getNamed("n3")) - 1, children.indexOf(page.getNamed("t2")));
        awaitValue("n1", "new one for Ann");
        Widget n2 = (Widget) page.getNamed("n2"), t2 = (Widget) page.getNamed("t2");
        assertTrue("laid out again: " + n2.y + " " + t2.y, n2.y < t2.y && t2.y < ((Widget) page.getNamed("n3")).y);
        HeadlessBrowser.awaitFocus("b-post");           // the screen, reset, has the focus on its first control
    }

    @Test
    public void c_errorsStopTheSubmission() throws Exception {
        activate("b-missing");
        awaitValue("out", "Ann/7/Got Ann aged 7/DNE");  // 404: xforms-submit-error
        // Requests so far; the three failing submissions below must add none.
        int sent = HeadlessBrowser.requests.size();
        activate("b-required");                        // required node empty: "Failed required check"
        activate("b-invalid");                         // constraint false: "Validity check failed"
        activate("b-get-bad");                         // GET: "required not filled out", error 5
        awaitValue("out", "Ann/7/Got Ann aged 7/DNEG");
        assertEquals("5", ((ContactsImporter) RalveniaBrowser.m_browser.document.getNamed("error")).model
                .getNamed("errorCode").getText());
        // Gives a late request time to show up before the count is compared.
        Thread.sleep(300);
        assertEquals(sent, HeadlessBrowser.requests.size());
    }

    @Test
    public void cb_getSendsTextBeyondAsciiEncoded() throws Exception {
        activate("b-get-text");
        awaitValue("got", "Got \u00c5sa \u00d6berg aged 7");   // the output shows the tab as a space
        // Text beyond ASCII is sent as percent-encoded UTF-8 and the tab as %09: Å becomes %C3%85.
        assertTrue(HeadlessBrowser.requests.toString().contains("=%C3%85sa%09%C3%96berg&"));
    }

    @Test
    public void d_getReplacesThePage() throws Exception {
        activate("b-get");
        awaitRequest("GET /http/ralvenia.test/submit-page?%23");
        HeadlessBrowser.awaitPage("page");
        awaitValue("page", "Page for Ann 7");
        assertTrue(HeadlessBrowser.requests.toString().contains("=Ann&"));
    }
}
