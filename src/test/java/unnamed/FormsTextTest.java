package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessBrowser.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ralvenia.RalveniaBrowser;

/** Issue 10 job 1: text entry (multi-tap fields, modes, soft keys, types, password, text area). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsTextTest {
    static PageContext page;

    @BeforeClass
    public static void startOnTheTextPage() throws Exception {
        page = startOn("forms-text", "all");
    }

    static MultiTapTextField field(String id) {
        return (MultiTapTextField) page.getNamed(id);
    }

    /** Sends keys to a field as the focused widget gets them (digits as key codes, arrows as game actions). */
    static void keys(String id, int... codes) {
        // Codes below '0' are game actions: 1 UP, 5 RIGHT, 6 DOWN, 8 FIRE.
        for (int code : codes)
            key(field(id), code);
    }

    /** Repaints the browser's screen and looks for a colour in a widget's row. */
    static boolean paintedInRow(Widget w, int rgb) {
        javax.microedition.lcdui.Image image = paint();
        // One row of the widget at a time is read from the painted screen.
        int[] row = new int[w.width];
        for (int y = w.y; y < w.y + w.height; y++) {
            image.getRGB(row, 0, w.width, w.x, y, w.width, 1);
            for (int p : row)
                if ((p & 0xFFFFFF) == rgb)
                    return true;
        }
        return false;
    }

    @Test
    public void a_multiTapTypingReachesTheInstanceWhenEditingEnds() throws Exception {
        // 4 4 = 'h'; RIGHT takes the pending letter; 4 4 4 = 'i'; DOWN ends the editing
        for (int key : new int[] {'4', '4', RIGHT, '4', '4', '4'})
            press(key);
        assertTrue(field("name").active);
        assertEquals("hi", field("name").buffer.toString());
        // The instance value stays empty until the editing ends.
        assertEquals("", field("name").getValue());
        press(DOWN);
        assertFalse(field("name").active);
        awaitValue("all", "hi||||");
    }

    @Test
    public void b_modeSoftKeyCyclesAbc123AbcCapsAndDeleteTakesThePendingLetter() throws Exception {
        // 5 is RIGHT, which takes the pending 'a'.
        keys("word", '2', 5);                  // abc1: 'a', RIGHT takes it; the field is now being edited
        press(SOFT2);                          // Mode: 123
        keys("word", '5');
        press(SOFT2);                          // Mode: ABC1
        keys("word", '6');                     // 'M', still pending
        assertEquals("a5M", field("word").buffer.toString());
        // 0xCCCCCC is the fill that marks the pending letter.
        assertTrue("the pending letter is marked", paintedInRow(field("word"), 0xCCCCCC));
        press(SOFT1);                          // Delete
        press(SOFT2);                          // Mode: back to abc1
        // 6 is DOWN, which ends the editing and writes the value.
        keys("word", '6', 6);                  // 'm', then DOWN ends the editing
        awaitValue("all", "hi|||a5m|");
    }

    @Test
    public void c_integerAndCapsTypesLockTheMode() throws Exception {
        keys("pin", '2');
        // The mode stays at 123, so '3' types a digit.
        press(SOFT2);                          // Mode does nothing on a locked field
        keys("pin", '3', 6);
        awaitValue("all", "hi|23||a5m|");
        // The caps type makes the second press on '2' a 'B', not a 'b'.
        keys("code", '2', '2', 6);
        awaitValue("all", "hi|23|B|a5m|");
    }

    @Test
    public void d_textAreaStopsAtMaxLengthAndMovesTheCursorByLines() throws Exception {
        MultiTapTextField note = field("note");
        keys("note", '1', 5);
        press(SOFT2);                          // 123
        for (int i = 0; i < 45; i++)
            keys("note", '0' + i % 10);
        assertEquals("maxlength 40", 40, note.buffer.length());
        // The cursor stays at the end of the full buffer.
        assertEquals(40, note.cursor);
        keys("note", UP_ACTION);               // the cursor goes one line up, the editing goes on
        assertTrue(note.active);
        assertTrue(note.cursor < 40);
        while (note.active)
            keys("note", UP_ACTION);           // UP on the first line ends the editing
        // Twelve characters were there before, plus the 40 typed.
        await("note written", () -> ((InputField) page.getNamed("all")).getValue().length() == "hi|23|B|a5m|".length() + 40);
    }

    @Test
    public void e_editingAFieldThatHoldsAValueTypesAfterIt() throws Exception {
        // 6 is DOWN, which ends the editing.
        keys("age", '7', 6);                   // the field holds 42: the cursor starts at its end
        awaitValue("age", "427");
    }

    @Test
    public void f_formattedTextShowsABoldSpanOnceAndAnEmptyTextNeitherScrollsNorKeepsItsOldLines() throws Exception {
        java.lang.reflect.Field text = FormattedText.class.getDeclaredField("styledText");
        text.setAccessible(true);
        // The styled text holds the characters without markup, the bold span only once.
        assertEquals("Hithere", text.get(page.getNamed("rich")).toString());
        FormattedText blank = (FormattedText) page.getNamed("blank");
        assertFalse(blank.acceptsValue(6));
        java.lang.reflect.Field layout = FormattedText.class.getDeclaredField("layout");
        layout.setAccessible(true);
        for (String value : new String[] {"x", ""}) {
            // The value is changed on the engine thread, then the test waits for that thread to
            // finish.
            RalveniaBrowser.m_browser.post((Runnable) () -> blank.updateValue(value), 0);
            awaitEngine();
            assertEquals("a layout of the text, none when it is emptied", value.isEmpty(), layout.get(blank) == null);
        }
    }

    @Test
    public void g_theCaretOfCentredOrRightAlignedTextIsDrawnAtItsCharacter() throws Exception {
        EditableText text = new EditableText("abcd", 0, 0);
        int w = text.offsetAt(0, 4);
        // 0x10 is centred and 0x20 is right-aligned, as the expected positions below show.
        for (int align : new int[] {0x10, 0x20}) {
            javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(100, 21);
            new TextLayout(text, (short) 100, (short) 21).paint(new GraphicsWrapper().wrap(image.getGraphics()),
                    0, 0, text.font, 0, true, align);
            int[] row = new int[100];
            image.getRGB(row, 0, 100, 0, 5, 100, 1);
            int grey = 0;
            while ((row[grey] & 0xFFFFFF) != 0xCCCCCC)
                grey++;
            // the line starts at 4 + (92 - w) / 2 or 4 + 92 - w; the mark of its first character 2 px left of it
            assertEquals(align == 0x10 ? 4 + 46 - w / 2 - 2 : 4 + 92 - w - 2, grey);
        }
    }

    /**
     * 1 is the MIDP game action UP.
     */
    static final int UP_ACTION = 1;
}
