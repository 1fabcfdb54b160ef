package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.HeadlessBrowser.press;

import org.junit.Test;

import ralvenia.RalveniaBrowser;

/** Issue 10 job 7: a time out of range shows the Time Error dialog of /xml/errorMsg.pxml. */
public class DateTimeTest {
    @Test
    public void invalidTimeShowsTheTimeErrorDialog() throws Exception {
        HeadlessBrowser.start("datetime");
        HeadlessBrowser.awaitPage("picker");
        HeadlessBrowser.awaitFocus("picker");
        press(HeadlessBrowser.RIGHT);               // opens the time picker on the hour field
        press('9');
        press('9');
        press(HeadlessBrowser.FIRE);                // hour 99
        HeadlessBrowser.awaitFocus("x-ralvenia-error");
        PageContext page = RalveniaBrowser.m_browser.document;
        assertEquals("Time Error", ((FormElement) page.getNamed("x-ralvenia-errorTitleMessage")).getValue());
        assertEquals("Time is invalid", ((FormElement) page.getNamed("x-ralvenia-errorMessage")).getValue());
        assertEquals("09:30:00", HeadlessBrowser.value("time"));   // nothing written
    }
}
