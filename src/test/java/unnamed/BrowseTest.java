package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ralvenia.RalveniaBrowser;

/** Browsing jobs on the MIDlet started headless: keys, popups, links, back, cancel, linked style sheets. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest {
    private static final String LINKS = "GET /http/ralvenia.test/browse-links";
    private static final String TARGET = "GET /http/ralvenia.test/browse-target";

    @BeforeClass
    public static void start() throws Exception {
        HeadlessBrowser.start("browse-links");
        HeadlessBrowser.awaitPage("links");
    }

    private static PageContext page() {
        return RalveniaBrowser.m_browser.document;
    }

    private static boolean backKeyDrawn() {
        // Any pixel of 0xFFFFFF in that area counts as the back key drawn.
        return HeadlessBrowser.count(HeadlessBrowser.shot(), 0xFFFFFF, 86, 200, 79, 20) > 0;
    }

    private static String progressLabel() throws Exception {
        // The dialog's label is private, so it is read through reflection.
        java.lang.reflect.Field label = ProgressDialog.class.getDeclaredField("label");
        label.setAccessible(true);
        return (String) label.get(ProgressDialog.getInstance());
    }

    @Test
    public void a_backKeyShowsOnlyWhenThereIsAPageToGoBackTo() throws Exception {
        assertFalse("no history on the start page", backKeyDrawn());
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.awaitPage("props");
        assertTrue(backKeyDrawn());
        HeadlessBrowser.press(HeadlessBrowser.SOFT2);
        HeadlessBrowser.await("back to the start page", () -> page().getNamed("links") != null);
        // Going back fetched the start page again: two GETs in all.
        assertEquals(2, HeadlessBrowser.seen(LINKS));
        assertFalse(backKeyDrawn());
    }

    @Test
    public void b_linkShowsItsTitleWhileLoadingAndHandsTheFragmentToThePage() throws Exception {
        HeadlessBrowser.open("browse-links", "links");
        // The server holds its answer until the gate is counted down, so the loading state can be
        // checked.
        HeadlessBrowser.gate = new CountDownLatch(1);
        // Taken before the press, so the wait below matches this test's request and not an earlier
        // one.
        final int sent = HeadlessBrowser.seen(TARGET);
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.await("request", () -> HeadlessBrowser.seen(TARGET) == sent + 1);
        assertTrue(ProgressDialog.getInstance().running);
        assertEquals("Going on", progressLabel());
        assertEquals("Cancel", page().formHandler.getItemAt(0).label);
        HeadlessBrowser.gate.countDown();
        PageContext target = HeadlessBrowser.awaitPage("props");
        assertFalse(ProgressDialog.getInstance().running);
        assertEquals("1/two", ((InputField) target.getNamed("props")).getValue());
    }

    @Test
    public void c_hashLinkOpensTheNamedElementAsAPopup() throws Exception {
        final PageContext links = HeadlessBrowser.open("browse-links", "links");
        int before = HeadlessBrowser.requests.size();
        HeadlessBrowser.press(HeadlessBrowser.DOWN);
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.await("popup", () -> Screen.getActiveMenu() == links.getNamed("here"));
        // No new request: a hash link stays on the page.
        assertEquals(before, HeadlessBrowser.requests.size());
    }

    @Test
    public void d_linkShowingAPopupOpensTheDialogOfTheOtherPageOverThisOne() throws Exception {
        final PageContext links = HeadlessBrowser.open("browse-links", "links");
        HeadlessBrowser.press(HeadlessBrowser.DOWN);
        HeadlessBrowser.press(HeadlessBrowser.DOWN);
        HeadlessBrowser.gate = new CountDownLatch(1);
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        // the progress box (its title bar 0xD4D4E5) is on the screen until the answer comes
        HeadlessBrowser.await("progress box", () -> HeadlessBrowser.count(HeadlessBrowser.shot(), 0xD4D4E5, 0, 150, 176, 30) > 100);
        HeadlessBrowser.gate.countDown();
        HeadlessBrowser.await("popup", () -> Screen.getActiveMenu() instanceof PopupContainer);
        assertEquals(32776, Screen.getActiveMenu().getId());
        assertSame(links, page());
        HeadlessBrowser.await("progress box down", () -> !ProgressDialog.getInstance().running);
        assertEquals("no progress box left under the popup", 0,
                HeadlessBrowser.count(HeadlessBrowser.shot(), 0xD4D4E5, 0, 150, 176, 30));
        // its Close closes it, and closes it too when the page is loaded as a popup again
        closePopup(links);
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.await("popup again", () -> Screen.getActiveMenu() instanceof PopupContainer);
        closePopup(links);
    }

    private static void closePopup(final PageContext links) throws Exception {
        // The Close key is third in the list once the popup is up.
        HeadlessBrowser.await("Close key", () -> links.formHandler.getItemAt(2) != null
                && "Close".equals(links.formHandler.getItemAt(2).label));
        HeadlessBrowser.press(HeadlessBrowser.SOFT2);
        HeadlessBrowser.await("popup closed",
                () -> Screen.getActiveMenu() == links.findFirstElement().findChildByNameIndex(32800));
    }

    @Test
    public void e_linkToAJarPageLoadsItFromTheProgram() throws Exception {
        HeadlessBrowser.open("browse-links", "links");
        int before = HeadlessBrowser.requests.size();
        for (int i = 0; i < 3; i++)
            HeadlessBrowser.press(HeadlessBrowser.DOWN);
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.await("jar page", () -> "jar://xml/document.pxml".equals(page().schema.toString())
                && HeadlessBrowser.shown(page()));
        // No request: the jar page comes from the program.
        assertEquals(before, HeadlessBrowser.requests.size());
    }

    @Test
    public void f_keysMoveTheFocusScrollTheScreenAndOpenAPopupOverTheDimmedPage() throws Exception {
        final PageContext nav = HeadlessBrowser.open("browse-nav", "last");
        for (int i = 0; i < 7; i++)
            HeadlessBrowser.press(HeadlessBrowser.DOWN);
        assertSame(nav.getNamed("last"), Screen.getFocused());
        // the focused button, at 21 + 6 * 42 px from the top, is scrolled onto the screen
        assertTrue(HeadlessBrowser.count(HeadlessBrowser.shot(), 0x2F5FB3, 0, 0, 176, 200) > 1000);
        for (int i = 0; i < 7; i++)
            HeadlessBrowser.press(HeadlessBrowser.UP);
        assertSame(nav.getNamed("first"), Screen.getFocused());
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.await("popup", () -> Screen.getActiveMenu() == nav.getNamed("pop"));
        int[] shot = HeadlessBrowser.shot();
        assertTrue("page hatched", HeadlessBrowser.count(shot, 0x000000, 0, 0, 176, 40) > 1000);
        assertTrue("popup clear", HeadlessBrowser.count(shot, 0xF2F2F2, 0, 80, 176, 60) > 2000);
        HeadlessBrowser.press(HeadlessBrowser.SOFT2);
        HeadlessBrowser.await("popup closed",
                () -> Screen.getActiveMenu() == nav.findFirstElement().findChildByNameIndex(32800));
    }

    @Test
    public void g_cancelClosesTheLoadAndKeepsThePage() throws Exception {
        final PageContext links = HeadlessBrowser.open("browse-links", "links");
        HeadlessBrowser.gate = new CountDownLatch(1);
        final int sent = HeadlessBrowser.seen(TARGET);
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        HeadlessBrowser.await("request", () -> HeadlessBrowser.seen(TARGET) == sent + 1);
        HeadlessBrowser.press(HeadlessBrowser.SOFT1);
        HeadlessBrowser.await("progress box down", () -> !ProgressDialog.getInstance().running);
        HeadlessBrowser.gate.countDown();
        // The canceled flag clears once the held answer is dropped; the sleep gives a stray page
        // switch time to happen.
        HeadlessBrowser.await("cancel over", () -> !HeadlessBrowser.view().canceled);
        Thread.sleep(200);
        assertSame(links, page());
        assertFalse(ProgressDialog.getInstance().running);

        // going back can be canceled too
        HeadlessBrowser.press(HeadlessBrowser.FIRE);
        final PageContext target = HeadlessBrowser.awaitPage("props");
        HeadlessBrowser.gate = new CountDownLatch(1);
        final int back = HeadlessBrowser.seen(LINKS);
        HeadlessBrowser.press(HeadlessBrowser.SOFT2);
        HeadlessBrowser.await("back request", () -> HeadlessBrowser.seen(LINKS) == back + 1);
        assertTrue(ProgressDialog.getInstance().running);
        HeadlessBrowser.press(HeadlessBrowser.SOFT1);
        HeadlessBrowser.gate.countDown();
        HeadlessBrowser.await("progress box down", () -> !ProgressDialog.getInstance().running);
        HeadlessBrowser.await("cancel over", () -> !HeadlessBrowser.view().canceled);
        Thread.sleep(200);
        assertSame(target, page());
    }

    @Test
    public void h_styleSheetsLinkedByUrlAreFetchedAndApplied() throws Exception {
        PageContext before = page();
        HeadlessBrowser.open("browse-linked", "linked");
        // Each linked sheet is fetched exactly once, including the one the server does not have.
        assertEquals(1, HeadlessBrowser.seen("GET /http/ralvenia.test/browse-styles"));
        assertEquals(1, HeadlessBrowser.seen("GET /http/ralvenia.test/browse-nostyles"));
        assertTrue(HeadlessBrowser.count(HeadlessBrowser.shot(), 0x006030, 0, 0, 176, 21) > 2000);
        // the missing sheet is left out: no error on the page shown while the sheets load
        assertEquals("", ((ContactsImporter) before.getNamed("error")).model.getNamed("errorCode").getText());
    }

    @Test
    public void i_historyKeepsThePageShownAndEightBeforeIt() throws Exception {
        // Opens n=1 to 12, each on top of the last.
        for (int i = 1; i <= 12; i++)
            HeadlessBrowser.open("browse-target?n=" + i, "props");
        int backs = 0;
        while (RalveniaBrowser.m_browser.hasPendingNavigation()) {
            final PageContext shown = page();
            HeadlessBrowser.press(HeadlessBrowser.SOFT2);
            HeadlessBrowser.await("back", () -> page() != shown && HeadlessBrowser.shown(page()));
            backs++;
        }
        // History keeps only eight pages before the shown one: from n=12, going back ends at n=4.
        assertEquals(8, backs);
        assertEquals("http://ralvenia.test/browse-target?n=4", page().schema.toString());
    }

    @Test
    public void j_linkShowingNewHandsItsResolvedUrlToThePhoneInsteadOfTheProxy() throws Exception {
        final java.util.List<String> messages = new java.util.Vector<String>();
        // Collects the emulator's messages; a platform request for a URL shows up as one of them.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> messages.add(text));
        HeadlessBrowser.open("browse-links", "links");
        final int sent = HeadlessBrowser.seen(TARGET);
        HeadlessBrowser.activate("external");
        HeadlessBrowser.await("platform request", () -> messages.contains(
                "MIDlet requests that the device handle the following URL: http://ralvenia.test/browse-target"));
        Thread.sleep(200);
        // No request to the server: the link went to the phone only.
        assertEquals(sent, HeadlessBrowser.seen(TARGET));
        assertFalse(ProgressDialog.getInstance().running);
    }

    @Test
    public void k_anEmptyScrollPanelIsLaidOut() throws Exception {
        Widget below = (Widget) HeadlessBrowser.open("browse-scroll", "below").getNamed("below");
        assertEquals("laid out under the panel", 42, below.y);
    }

    @Test
    public void l_aMissingFontFileLeavesTheFontUnloaded() throws Exception {
        java.lang.reflect.Constructor<BitmapFont> font = BitmapFont.class.getDeclaredConstructor(String.class);
        font.setAccessible(true);
        // A missing font file gives a font without an atlas instead of an exception.
        assertEquals(null, font.newInstance("/fonts/arial_9_9.bmf").atlas);
    }
}
