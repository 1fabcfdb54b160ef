package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessBrowser.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 10 job 3, second part: a repeat over a node-set with insert and delete, a list view with columns. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsRepeatTest {
    static PageContext page;

    @BeforeClass
    public static void startOnTheRepeatPage() throws Exception {
        // The tests share this page and run in name order; each one starts where the last left the
        // focus.
        page = startOn("forms-repeat", "all");
    }

    /** The rows the repeat shows once the screen is painted. */
    static String rows() {
        // The rows are built when the list is laid out, so the screen is painted first.
        paint();
        ScrollableList r = (ScrollableList) page.getNamed("r");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < r.children.size(); i++)
            s.append(((Widget) r.lookupItem(i).getFirstChild()).getValue()).append(' ');
        return s.toString();
    }

    @Test
    public void a_repeatShowsARowPerNodeAndInsertAndDeleteWorkAtItsIndex() throws Exception {
        assertEquals("one two three ", rows());
        press(FIRE);                           // Insert: a copy of the last node after the index (1); the index is now 2
        // Count of nodes, then the node values, then the list view's choice after '|'.
        awaitValue("all", "4:one,three,two,three|");
        await("four rows", () -> "one three two three ".equals(rows()));
        press(RIGHT);
        press(FIRE);                           // Delete the node at the index, the inserted one
        awaitValue("all", "3:one,two,three,|");
        // The index stays at 1, which now holds "three".
        press(FIRE);                           // the index stays at the row now at that place
        awaitValue("all", "2:one,three,,|");
        press(FIRE);                           // the last row, then the index is the new last row
        awaitValue("all", "1:one,,,|");
        await("one row", () -> "one ".equals(rows()));
    }

    @Test
    public void b_listViewOpensAColumnWithFireAndActivatesItsEntries() throws Exception {
        press(DOWN);
        press(DOWN);                           // through the repeat's row to the list view, on "Fruits"
        ListControl fruits = (ListControl) page.getNamed("fruits");
        // A closed column lists its header alone.
        assertEquals("closed: its header only", 1, fruits.itemCount());
        press(FIRE);
        // The header and its two entries.
        assertEquals(3, fruits.itemCount());
        press(DOWN);
        press(DOWN);
        press(FIRE);                           // "Pear"
        awaitValue("all", "1:one,,,|pear");
        press(DOWN);
        // Opening one column closes the other.
        press(FIRE);                           // "Numbers": its rows come from the node-set, "Fruits" closes
        assertEquals(1, fruits.itemCount());
        assertEquals(3, ((ListControl) page.getNamed("numbers")).itemCount());
        assertFalse(((ListControl) page.getNamed("numbers")).getChildAt(2) == null);
        assertTrue(((Widget) ((ListControl) page.getNamed("numbers")).getChildAt(2).getFirstChild()).getValue().equals("Two"));
    }

    @Test
    public void c_theHeaderOfAColumnIsUnlockedWhenTheFocusLeavesTheListView() throws Exception {
        // Element 0 of the column is its header.
        Widget header = (Widget) ((ListControl) page.getNamed("numbers")).children.elementAt(0);
        press(DOWN);
        press(DOWN);                           // "Two"
        press(DOWN);                           // out of the list view to the button below
        press(UP);                             // back to "Two": the column is locked, its header drawn so
        assertTrue(header.isLocked());
        press(DOWN);
        assertFalse(header.isLocked());
    }
}
