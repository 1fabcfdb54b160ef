package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessBrowser.activate;
import static unnamed.HeadlessBrowser.awaitValue;
import static unnamed.HeadlessBrowser.press;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ralvenia.RalveniaBrowser;

/** Issue 10 job 5: actions on events, the timer and XML Events listeners, on pages/actions.xml. */
public class ActionsTest {
    /**
     * All tests share one browser and the page loaded here.
     */
    @BeforeClass
    public static void start() throws Exception {
        HeadlessBrowser.start("actions");
        HeadlessBrowser.awaitPage("insert");
        HeadlessBrowser.awaitFocus("insert");
    }

    /**
     * The log is shared across tests, so each test starts from an empty one.
     */
    @Before
    public void clearLog() throws Exception {
        final FormElement log = (FormElement) RalveniaBrowser.m_browser.document.getNamed("log");
        // The update is posted to the browser's thread rather than made from the test thread, and
        // the wait below confirms it took effect.
        RalveniaBrowser.m_browser.post(new Runnable() {
            public void run() {
                log.updateValue("");
            }
        }, 0);
        awaitValue("log", "");
    }

    @Test
    public void insertSetvalueDeleteAndIf() throws Exception {
        awaitValue("items", "2:ab");
        press(HeadlessBrowser.FIRE);                // insert a copy of the last item after the first, set it
        awaitValue("items", "3:anb");
        activate("if");
        awaitValue("log", "if");                    // if="count > 2" holds
        activate("delete");
        awaitValue("items", "2:an");
        activate("if");
        // The if is activated again while count is 2; recalc comes after it, so once calc has
        // changed the log proves whether the if ran.
        activate("recalc");                         // after the if, which must not run now
        awaitValue("calc", "10/50");                // total is stale until recalculate
        assertEquals("if", HeadlessBrowser.value("log"));
    }

    @Test
    public void listenerPhasesPropagationAndDefaultAction() throws Exception {
        activate("dispatch");
        awaitValue("log", "ctb");                   // capture on the group, target, bubble to the group
        activate("stop");
        awaitValue("log", "ctbcs");                 // ev:propagate="stop" on the target
        activate("send");
        awaitValue("log", "ctbcsC");                // ev:defaultAction="cancel": no request
        // Gives a request that was not cancelled time to reach the server; the only one seen must
        // be the page load.
        Thread.sleep(300);
        assertEquals("[GET /http/ralvenia.test/actions]", HeadlessBrowser.requests.toString());
    }

    @Test
    public void eventsBubbleAndCancelAsTheirFlagsSay() throws Exception {
        assertTrue(new XFormsEvent(12).isBubbling());       // xforms-value-changed bubbles, cannot be cancelled
        assertFalse(new XFormsEvent(12).isCancelable());
        assertTrue(new XFormsEvent(40).isCancelable());     // xforms-next can be cancelled, does not bubble
        assertFalse(new XFormsEvent(40).isBubbling());
        final XFormsEvent event = new XFormsEvent("my-event");
        event.init("my-event", true, false);                // cancelable, not bubbling
        event.preventDefault();
        assertTrue(event.prevented);
        final XFormsEvent dispatched = new XFormsEvent("my-event");
        dispatched.init("my-event", true, false);
        final Node inner = RalveniaBrowser.m_browser.document.getNamed("inner");
        RalveniaBrowser.m_browser.post(new Runnable() {
            public void run() {
                inner.dispatchEvent(dispatched);
            }
        }, 0);
        awaitValue("log", "ct");                            // capture on the group, target, no bubble
        // Waiting for the engine to settle first means a late bubble to the group would already be
        // in the log.
        HeadlessBrowser.awaitEngine();
        assertEquals("ct", HeadlessBrowser.value("log"));
    }

    @Test
    public void timers() throws Exception {
        awaitValue("auto", "3");                    // started at xforms-ready, repeats while its if holds
        activate("start");
        awaitValue("ticks", "2");
        activate("halt");
        // Read after halt; 400 ms later the count must not have moved.
        String ticks = HeadlessBrowser.value("ticks");
        Thread.sleep(400);
        assertEquals(ticks, HeadlessBrowser.value("ticks"));
        // auto stopped at 3 on its own, because its if no longer held.
        assertEquals("3", HeadlessBrowser.value("auto"));
    }

    @Test
    public void setfocusSetindexAndToggle() throws Exception {
        activate("focus");
        HeadlessBrowser.awaitFocus("insert");
        activate("setindex");
        awaitValue("index", "2");
        activate("toggle");
        awaitValue("log", "dS");                    // xforms-deselect on the old case, xforms-select on the new
    }
}
