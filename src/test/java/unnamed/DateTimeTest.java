package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessBrowser.press;

import org.junit.Test;

import ralvenia.RalveniaBrowser;

/** Issue 10 job 7: the time picker; a time out of range shows the Time Error dialog of /xml/errorMsg.pxml. */
public class DateTimeTest {
    @Test
    public void timePickerShowsItsFieldOpensOnTheHourAndRefusesAnInvalidTime() throws Exception {
        HeadlessBrowser.start("datetime");
        HeadlessBrowser.awaitPage("picker");
        HeadlessBrowser.awaitFocus("picker");
        // Key presses are handed to the browser asynchronously.
        press(HeadlessBrowser.RIGHT);               // opens the time picker (it fills the screen) on the hour field
        // A screen capture taken before moving to the minute field, used for comparison.
        int[] onTheHour = HeadlessBrowser.shot();
        press(HeadlessBrowser.RIGHT);               // the minute: its marker moves on the screen
        assertFalse(java.util.Arrays.equals(onTheHour, HeadlessBrowser.shot()));
        press(HeadlessBrowser.UP);
        press(HeadlessBrowser.FIRE);
        HeadlessBrowser.awaitValue("time", "09:31:00");
        HeadlessBrowser.awaitEngine();              // the picker has read the value back, as a user's next key finds it
        press(HeadlessBrowser.RIGHT);               // opens again on the hour
        // Two digits typed on the hour field replace the hour.
        press('1');
        press('1');
        press(HeadlessBrowser.FIRE);
        HeadlessBrowser.awaitValue("time", "11:31:00");
        HeadlessBrowser.awaitEngine();
        press(HeadlessBrowser.RIGHT);
        press('9');
        press('9');
        press(HeadlessBrowser.FIRE);                // hour 99
        // The error dialog takes the focus, so waiting for that focus means the bad time was
        // refused.
        HeadlessBrowser.awaitFocus("x-ralvenia-error");
        PageContext page = RalveniaBrowser.m_browser.document;
        assertEquals("Time Error", ((FormElement) page.getNamed("x-ralvenia-errorTitleMessage")).getValue());
        assertEquals("Time is invalid", ((FormElement) page.getNamed("x-ralvenia-errorMessage")).getValue());
        assertEquals("11:31:00", HeadlessBrowser.value("time"));   // nothing written
    }

    @Test
    public void aDurationNumberNeedsItsUnit() {
        // Every number carries its unit designator, and the seconds may have a fraction.
        assertTrue(Iso8601Parser.parse(57559, "P1Y2DT1H2.5S"));
        assertFalse(Iso8601Parser.parse(57559, "P5"));           // the date part
        assertFalse(Iso8601Parser.parse(57559, "PT1H5"));        // after the hours
        assertFalse(Iso8601Parser.parse(57559, "PT5"));          // the time part
    }
}
