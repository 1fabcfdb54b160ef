/*
 * Holds a public lcdui Font and passes its line height through unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontWrapper
{
    public Font font;

    public FontWrapper(Font fontValue)
    {
        font = fontValue;
    }

    public final int getHeight()
    {
        return font.getHeight();
    }
}
