package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.HeadlessBrowser.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ralvenia.RalveniaBrowser;

/** Issue 17 job 1: the log screen, opened with '*' on the page, and the error reports it keeps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogTest {
    /**
     * One start for the whole class. The tests run in name order and share the browser's state.
     */
    @BeforeClass
    public static void start() throws Exception {
        startOn("browse-links", "links");
    }

    /** The lines the log keeps, oldest first. */
    private static List<String> lines() throws Exception {
        // Private fields: only the first size entries of lines hold lines.
        java.lang.reflect.Field lines = LogScreen.class.getDeclaredField("lines");
        java.lang.reflect.Field size = LogScreen.class.getDeclaredField("size");
        lines.setAccessible(true);
        size.setAccessible(true);
        return Arrays.asList((String[]) lines.get(RalveniaBrowser.logScreen)).subList(0, size.getInt(RalveniaBrowser.logScreen));
    }

    @Test
    public void a_starOpensTheLogWhereFireSendsItAndAnotherKeyReturnsToThePage() throws Exception {
        PageContext page = RalveniaBrowser.m_browser.document;
        press('*');
        await("log shown", () -> screen() == RalveniaBrowser.logScreen);
        press(FIRE);
        // FIRE sends the log. With no server configured, the log gets this line instead.
        await("not configured", () -> lines().contains("[SYSTEM] Server is not configured!"));
        // Any key other than FIRE returns to the page.
        press('1');
        await("page shown", () -> screen() == view());
        assertSame(page, RalveniaBrowser.m_browser.document);
    }

    @Test
    public void b_errorReportsWithAMessageGoIntoTheLogOnALineEach() throws Exception {
        int before = lines().size();
        PageEngine.reportError(null, null);      // as a link's load ends (LinkPage.finishLoad): no message
        PageEngine.reportError(new java.io.IOException("gone"), "Could not go back");
        // Only the report with a message added a line.
        assertEquals(Arrays.asList("Could not go back"), lines().subList(before, lines().size()));
    }

    @Test
    public void c_starOnATextFieldTypesAndLeavesTheLogClosed() throws Exception {
        PageContext page = open("forms-text", "all");
        press('*');
        press(DOWN);                             // ends the editing, after the screen a '*' would show
        assertSame(view(), screen());
        awaitValue("all", ".||||");
        assertSame(page, RalveniaBrowser.m_browser.document);
    }
}
