/*
 * Defines the contract that concrete fonts implement: width, height, ascent and descent metrics,
 * plus drawing of strings, single chars and char ranges. The final helpers combine those metrics
 * with flag bits to turn an anchor point into a drawing position. The static factories hand size
 * and color straight to BitmapFont.getBitmapFont.
 */
package unnamed;

/**
 * Base class for fonts: metrics, drawing and alignment helpers.
 */
public abstract class BaseFont 
{
    //--- Public Static Methods
    
    public static BaseFont createFont (int size, int color)
    {
        return BitmapFont.getBitmapFont (size, color);
    }
    
    public static BaseFont getFont (int size, int color)
    {
        return createFont (size, color);           
    }
    
    //--- Fields
    
    public int size;
    public int color;
    
    //--- Metrics and Drawing
    
    public abstract int stringWidth (String text);
    
    public abstract int charWidth (char ch);
    
    public abstract int getHeight ();
    
    public abstract int getAscent ();
    
    public abstract int getDescent ();
    
    public abstract int drawString (String s, int x, int y, int mode, GraphicsWrapper g, int color, int width);
    
    public abstract void drawChar (char ch, int x, int y, int mode, GraphicsWrapper g);
    
    public abstract int charsWidth (char[] ch, int k, int l);
    
    /**
     * Bit 1 is tested first, so with bits 1 and 8 both set the text is centered, not
     * right-aligned. Example: x = 100 and width 30 give 85 with bit 1 and 70 with bit 8 alone.
     * Integer division drops an odd pixel when centering.
     */
    public final int alignStringX (int x, int flags, String text)
    {
        if ((flags & 1) != 0)   return x - (stringWidth (text) / 2);
        if ((flags & 8) != 0)   return x - stringWidth (text);
        return x;
    }
    
    public final int alignCharsX (int x, int flags, char[] chars, int k, int l)
    {
        if ((flags & 1) != 0)   return x - (charsWidth (chars, k, l) / 2);
        if ((flags & 8) != 0)   return x - charsWidth (chars, k, l);
        return x;
    }
    
    public final int alignCharX (int x, int flags, char ch)
    {
        if ((flags & 1) != 0)   return x - (charWidth (ch) / 2);
        if ((flags & 8) != 0)   return x - charWidth (ch);
        return x;
    }
    
    /**
     * The bits are tested in the order 0x10, 0x20, 0x02, so the first set bit wins, and with none
     * of them set the descent is added. Example: y = 50, ascent 12 and only 0x02 set gives 56.
     */
    public final int alignY (int y, int flags)
    {
        if ((flags & 0x10) != 0)    return y + getAscent ();
        if ((flags & 0x20) != 0)    return  y;
        if ((flags & 0x02) != 0)    return  y + getAscent () / 2;
        return y + getDescent ();
    }

    public abstract int drawChars (char[] chars, int off, int len, int x,
                                   int y, int mode, GraphicsWrapper g);
}
