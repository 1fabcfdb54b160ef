package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessBrowser.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 10 job 2: selection (radio and check boxes, the limited popup list, the numbered menu, pickers). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsSelectTest {
    static PageContext page;

    @BeforeClass
    public static void startOnTheSelectionPage() throws Exception {
        page = startOn("forms-select", "all");
    }

    static ScrollableList rows(String id) {
        // The rows of a selection are the list held by its container.
        return ((ContainerBox) page.getNamed(id)).child;
    }

    @Test
    public void a_radioButtonsTakeTheRowUnderTheCursor() throws Exception {
        press(DOWN);
        press(DOWN);
        paint();
        ScrollableList rows = rows("color");
        // Two DOWNs put the cursor on row 2, "blue".
        assertTrue("the cursor row is shown focused", rows.lookupItem(2).isHovered());
        assertFalse(rows.lookupItem(1).isHovered());
        press(FIRE);
        // The fields in "all" are colour | sizes | fruits | time.
        awaitValue("all", "blue|s l||14:05:00");
        assertTrue(((ItemBase) page.getNamed("color")).isSelected(2));
        assertFalse(((ItemBase) page.getNamed("color")).isSelected(1));
    }

    @Test
    public void b_checkBoxesToggleTheirRowInTheList() throws Exception {
        ItemBase sizes = (ItemBase) page.getNamed("sizes");
        // 8 is the MIDP game action FIRE. It is sent straight to the widget, so the focus stays
        // where a_ left it.
        key(sizes, 8);                 // FIRE on Small: off
        awaitValue("all", "blue|l||14:05:00");
        key(sizes, 8);                 // and on again, after Large
        awaitValue("all", "blue|s l||14:05:00");
    }

    @Test
    public void c_popupListRefusesAThirdChoiceAndDoneClosesIt() throws Exception {
        IndicatorItem fruits = (IndicatorItem) page.getNamed("fruits");
        assertEquals("an empty picker shows the list's label", "Pick two", fruits.getValue());
        // 5 is the game action RIGHT.
        key(fruits, 5);                // RIGHT opens the list
        LimitedSelectionList pick = (LimitedSelectionList) page.getNamed("pick");
        assertTrue(pick.getCheckBox() != null);
        press(FIRE);                           // Red
        awaitValue("all", "blue|s l|red|14:05:00");
        press(DOWN);
        press(DOWN);
        press(FIRE);                           // Blue (the chosen rows move to the top)
        awaitValue("all", "blue|s l|red blue|14:05:00");
        press(DOWN);
        press(FIRE);                           // a third one: refused with the error
        await("selection error", () -> page.getNamed("x-ralvenia-errorMessage") != null);
        // The list allows two choices, so the third press brings up this error and the value stays
        // "red blue".
        assertTrue(((InputField) page.getNamed("x-ralvenia-errorMessage")).getValue().startsWith("You can select only 2"));
        assertEquals("red blue", fruits.getValue());
        press(SOFT1);                          // OK closes the error
        await("error closed", () -> !((ActivatableBox) page.getNamed("x-ralvenia-error")).active);
        press(SOFT2);                          // Done closes the list
        await("list closed", () -> !pick.getCheckBox().active);
    }

    @Test
    public void d_menuRowsCarryNumberBadgesAndADigitChoosesOne() throws Exception {
        press(SOFT1);                          // the page's Menu soft key shows the menu
        MenuForm menu = (MenuForm) page.getNamed("menu");
        // The menu opens asynchronously after the soft key.
        await("menu shown", () -> menu.getCheckBox() != null && menu.getCheckBox().active);
        paint();
        ScrollableList rows = menu.child;
        // The rows are shifted right by at least 25 px to leave room for the number badges.
        assertTrue("room for the badges left of the rows", rows.lookupItem(0).x - menu.x >= 25);
        press('2');
        // The digit '2' activates the second row, index 1.
        await("row 2 activated", () -> "Green *".equals(rows.getLabel(1, 32779)));
        // Choosing a row closes the menu.
        assertFalse(menu.getCheckBox().active);
    }

    @Test
    public void e_timePickerStepsTypesAndTakesAmPmFromItsList() throws Exception {
        // The picker opens on the value 14:05, shown as 02 05 PM.
        key((IndicatorItem) page.getNamed("time"), 5);   // RIGHT opens the picker: 02 05 PM
        for (int key : new int[] {UP, RIGHT, '3', '0', RIGHT, FIRE, UP, FIRE})
            press(key);                        // 03, 30, then AM from the AM/PM list
        awaitValue("all", "blue|s l|red blue|03:30:00");
        key((IndicatorItem) page.getNamed("time"), 5);
        for (int key : new int[] {RIGHT, '7', '5', FIRE})
            press(key);                        // minute 75: refused
        await("time error", () -> "Time is invalid".equals(((InputField) page.getNamed("x-ralvenia-errorMessage")).getValue()));
        // A refused time writes nothing.
        assertEquals("blue|s l|red blue|03:30:00", ((InputField) page.getNamed("all")).getValue());
    }
}
