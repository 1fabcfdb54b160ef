package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessBrowser.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 10 job 3, first part: a collapsible section, a switch with its cases, tabs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsSwitchTest {
    static PageContext page;

    @BeforeClass
    public static void startOnTheSwitchPage() throws Exception {
        page = startOn("forms-switch", "all");
    }

    @Test
    public void a_sectionOpensWithTheFocusAndTheSwitchTogglesItsCases() throws Exception {
        Widget inside = (Widget) page.getNamed("inside");
        // The section opens once the focus lands on it, which happens asynchronously after the
        // page loads.
        await("the section, first on the page, open", () -> !inside.isCollapsed());
        // No error dialog has been shown.
        assertTrue(page.getNamed("x-ralvenia-errorMessage") == null);
        press(DOWN);                           // to the section's field
        press(DOWN);                           // to the switch: the section closes to its header
        assertTrue(inside.isCollapsed());
        press(UP);                             // back to the section: its header has the focus, not the field
        assertFalse("the field is not drawn focused", ((Widget) page.getNamed("field")).isHovered());
        press(DOWN);
        press(DOWN);
        SelectableContainer sw = (SelectableContainer) page.getNamed("sw");
        assertSame(page.getNamed("c1"), sw.getSelected());
        press(FIRE);                           // "Two": toggle case c2; c1 deselected, then c2 selected
        // The log has a '-' entry for each case deselected and a '+' entry for each case selected,
        // in that order.
        awaitValue("all", "-1+2");
        assertSame(page.getNamed("c2"), sw.getSelected());
        press(FIRE);                           // "One": back to c1
        awaitValue("all", "-1+2-2+1");
        assertSame(page.getNamed("c1"), sw.getSelected());
    }

    @Test
    public void b_tabsChangeWithLeftAndRightAndStopAtTheEnds() throws Exception {
        press(DOWN);                           // to the tabs
        HorizontalMenu tabs = (HorizontalMenu) page.getNamed("tabs");
        for (int key : new int[] {RIGHT, RIGHT, RIGHT})
            press(key);
        // The third RIGHT finds no tab past t3 and leaves the selection there.
        assertSame(page.getNamed("t3"), tabs.getSelected());
        assertTrue(((TooltipItem) page.getNamed("t3")).active);
        assertFalse(((TooltipItem) page.getNamed("t1")).active);
        press(LEFT);
        assertSame(page.getNamed("t2"), tabs.getSelected());
        // The selected tab's tooltip holds its label.
        assertEquals("B", ((TooltipItem) page.getNamed("t2")).tooltip.text);
    }

    @Test
    public void c_aTabShownWholeIsSelectedWithoutScrollingTheStrip() throws Exception {
        HorizontalMenu wide = (HorizontalMenu) page.getNamed("wide");   // tabs at 0+67, 71+67, 142+26
        // The scroll offset is private and is read by reflection.
        java.lang.reflect.Field offset = HorizontalMenu.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);
        for (int i = 0; i < 3; i++)
            press(DOWN);                       // down to the last widget of the page, these tabs
        press(RIGHT);                          // the second tab, drawn to 16 + 138, inside the strip (12 to 160)
        // 71 + 67 = 138; with the offset of 16 the tab ends at 154, inside 160, so the offset does
        // not change.
        assertEquals(16, offset.get(wide));
        press(RIGHT);                          // the third, cut off: the strip scrolls to end with it at 160
        // The third tab ends at 142 + 26 = 168. An offset of -8 puts that end at 160.
        assertEquals(160 - 168, offset.get(wide));
    }
}
