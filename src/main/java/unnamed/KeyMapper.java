package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the application's Canvases: paints through a GraphicsWrapper and
 * hands the key events to its subclass. Also holds the multi-tap key helpers
 * on the table of KeyMap.
 */
public abstract class KeyMapper extends Canvas
{
    /** The one wrapper around the Graphics of each paint */
    private final GraphicsWrapper graphics = new GraphicsWrapper();

    protected final void paint(Graphics g)
    {
        paint(graphics.wrap(g));
    }

    protected final void keyPressed(int keyCode)
    {
        handleKeyPressed(keyCode);
    }

    protected final void keyRepeated(int keyCode)
    {
        handleKeyRepeated(keyCode);
    }

    protected final void showNotify()
    {
        refresh();
    }

    /** Paints the canvas */
    public abstract void paint(GraphicsWrapper g);

    /** A key was pressed */
    public abstract void handleKeyPressed(int keyCode);

    /** A key is held down */
    public abstract void handleKeyRepeated(int keyCode);

    /** Brings the canvas up to date (also called when it is shown) */
    public abstract void refresh();

    /**
     * Returns the index of the key in KeyMap.MULTI_TAP_CHARS: the digits 0-9,
     * then '*' (10) and '#' (11); -1 for any other key.
     */
    private static int tableIndex(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR)
        {
            return 10;
        }
        if (keyCode == KEY_POUND)
        {
            return 11;
        }
        return -1;
    }

    /**
     * Returns the digit character code of a digit key, 0 for any other key.
     */
    public static int digitOf(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return keyCode;
        }
        return 0;
    }

    /**
     * Returns how many characters the key cycles through; a key that types
     * its own character (a keyboard key) has one, any other key none.
     */
    public static int cycleLength(int keyCode)
    {
        int index;
        if ((index = tableIndex(keyCode)) >= 0)
        {
            return KeyMap.MULTI_TAP_CHARS[index].length();
        }
        return keyCode >= 32 ? 1 : 0;
    }

    /**
     * Returns the character typed by the tapIndex-th tap on the key, 0 if the
     * key types nothing. A character that replaces an upper-case one while
     * cycling stays upper case.
     */
    public static char charOf(int keyCode, int tapIndex, char previous)
    {
        int index;
        char typed;
        if ((index = tableIndex(keyCode)) >= 0)
        {
            String chars = KeyMap.MULTI_TAP_CHARS[index];
            typed = chars.charAt(tapIndex % chars.length());
        }
        else if (keyCode >= 32)
        {
            typed = (char) keyCode;
        }
        else
        {
            return 0;
        }
        if (Character.isUpperCase(previous))
        {
            typed = Character.toUpperCase(typed);
        }
        return typed;
    }
}
