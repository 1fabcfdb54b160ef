package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.HeadlessBrowser.awaitValue;
import static unnamed.HeadlessBrowser.press;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 10 job 4: the XForms model (instances, binds, their events) and XPath, on pages/model.xml. */
public class ModelTest {
    /**
     * One start for the class. The XPath tests only read values computed when the page loaded, so
     * their order does not matter.
     */
    @BeforeClass
    public static void start() throws Exception {
        // The fragment supplies who=ann to the instance's src template.
        HeadlessBrowser.start("model#who=ann");
        HeadlessBrowser.awaitPage("total");
        // Key presses below rely on the focus starting on "more".
        HeadlessBrowser.awaitFocus("more");
    }

    @Test
    public void instancesBindsAndRecalculation() throws Exception {
        awaitValue("greeting", "Hello Ann");        // instance src="model-${who}", who from the URL fragment
        awaitValue("total", "12");                  // calculate ../price * ../qty
        press(HeadlessBrowser.FIRE);                // More: qty 3 -> 4
        awaitValue("total", "16");
        awaitValue("events", "V");                  // xforms-value-changed on the control bound to total
        press(HeadlessBrowser.DOWN);
        press(HeadlessBrowser.FIRE);                // Long: note too long (constraint), still required
        awaitValue("events", "VWEIQ");              // readwrite, enabled, invalid, required
        press(HeadlessBrowser.UP);
        press(HeadlessBrowser.FIRE);
        awaitValue("events", "VWEIQV");
        press(HeadlessBrowser.FIRE);                // qty 6: readonly
        awaitValue("events", "VWEIQVVR");
        press(HeadlessBrowser.FIRE);
        press(HeadlessBrowser.FIRE);                // qty 8: not relevant
        awaitValue("events", "VWEIQVVRVVD");
        Widget note = (Widget) ralvenia.RalveniaBrowser.m_browser.document.getNamed("note");
        // Every pixel of the note's rectangle is white, so nothing of the control was drawn there.
        assertEquals("a control bound to a non-relevant node is not drawn", note.width * note.height,
                HeadlessBrowser.count(HeadlessBrowser.shot(), 0xFFFFFF, note.x, note.y, note.width, note.height));
        press(HeadlessBrowser.DOWN);
        press(HeadlessBrowser.DOWN);
        HeadlessBrowser.awaitFocus("num");
        press('2');                                 // type="xsd:integer": the field types digits
        press(HeadlessBrowser.UP);                  // leaving the field writes its value
        awaitValue("num", "2");
        press(HeadlessBrowser.DOWN);
        press(HeadlessBrowser.DOWN);
        HeadlessBrowser.awaitFocus("bad");
        press('3');                                 // a value that breaks its constraint can still be edited
        press(HeadlessBrowser.UP);
        awaitValue("bad", "503");
    }

    @Test
    public void namedNodesAndChangeFlags() throws Exception {
        Document doc = new Document(null);
        TreeNode a = doc.createElement(1), b = doc.createElement(1), c = doc.createElement(1);
        // Three nodes under one name.
        doc.putNamed(a, "x");
        doc.putNamed(b, "x");
        doc.putNamed(c, "x");
        doc.removeNamed(doc.createElement(1), "x");     // a node not under that name leaves the name as it is
        doc.removeNamed(a, "x");
        // With a removed, the name resolves to b, not c.
        assertEquals(b, doc.getNamed("x"));

        PageContext page = ralvenia.RalveniaBrowser.m_browser.document;
        FormElement child = new FormElement(page, 1, 0x10);
        child.value = a;
        FormElement source = new FormElement(page, 1, 0);
        assertEquals(2, child.adjustFlags(source, 2));  // a source without a value: the change stays
    }

    @Test
    public void xpathAxesOperatorsAndFunctions() throws Exception {
        awaitValue("axes", "1893bb3bb");            // parent without duplicates, preceding, following, ...
        awaitValue("ops", "2 -1 3.5 false true true true");
        awaitValue("funcs", "NaN 4 -3 3 3 234 ABc a b big");
        awaitValue("length", "2");                   // string-length() of the context node
        awaitValue("dates", "19783 86400 93630 14 NaN");   // a year needs four digits
        awaitValue("union", "1");                    // a union evaluated again for the next row
    }

    @Test
    public void comparisonsAndPredicatesEvaluatedAgain() throws Exception {
        // a < b: the smallest left value comes last; NaN on the right (an empty node set, texts) is never larger
        awaitValue("compare", "true false false false NaN");   // and "1.2.3" is no number
        // [position() < n] and [1] stop at the limit on a union, a sorted path and a filtered step; a predicate
        // with position() < n, on a reverse axis or with last() gives the same nodes when evaluated again
        awaitValue("limits", "111222");
    }

    @Test
    public void nowSortingAndStoredExpressions() throws Exception {
        // Berlin is tried first, and Sydney if Berlin is not in daylight saving time now.
        java.util.TimeZone host = java.util.TimeZone.getDefault(), zone = java.util.TimeZone.getTimeZone("Europe/Berlin");
        if (!zone.inDaylightTime(new java.util.Date()))
            zone = java.util.TimeZone.getTimeZone("Australia/Sydney");
        java.util.TimeZone.setDefault(zone);                       // a zone in daylight saving time now
        // The host zone is restored in finally so later tests see the default they started with.
        try {
            String now = new Function((short) 11, null).evaluateString(null);
            long seconds = new Function((short) 14, new Object[] {new ExpressionNode((short) 4, now, null)}).evaluateNumber(null);
            // The number is fixed-point: truncated to whole seconds, it must be within 5 seconds
            // of the clock.
            assertEquals(now, System.currentTimeMillis() / 1000, FixedPoint.truncate(seconds), 5);
        } finally {
            java.util.TimeZone.setDefault(host);
        }
        RedBlackTree tree = new RedBlackTree();                    // node sets put into document order
        for (int order : new int[] {1, 2, 4, 6, 8, 3, 9, 10, 7, 5}) {   // rebalances right-then-left
            Node node = new Node();
            node.flags = order;
            tree.add(node);
        }
        RedBlackTree.NodeIterator nodes = tree.iterator();
        // The iterator must give ascending order whatever the insertion order was.
        for (int order = 1; order <= 10; order++)
            assertEquals(order, nodes.next().flags);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(
                new byte[] {0, 1, (byte) 0x80, 0x32, 0, 0, 0, 0}));
        // Both expressions come from the one stream, the second read where the first ended.
        assertEquals(98354, Expression.readExpression(in).code);   // the empty node set: a code with no argument
        assertEquals(null, Expression.readExpression(in));         // a zero word: a missing child
    }
}
