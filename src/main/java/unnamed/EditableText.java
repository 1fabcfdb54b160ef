/*
 * Editable text kept in a StringBuffer and measured and drawn with a BaseFont taken from the host
 * at construction. It supports character access, insertion, removal and pixel-width calculations.
 */
package unnamed;

public class EditableText extends EditableTextBase
{
    public StringBuffer     text;
    public BaseFont font;
    
    //--- Construction
    
    public EditableText (String sometext, int fontSize, int color)
    {
        font = PageEngine.getHost ().getFont (fontSize, color);
        text = new StringBuffer (sometext);
    }

    
    //--- Text Operations
    
    public final char charAt (int offset)
    {
        // An offset outside 0..length-1 yields NUL instead of throwing, so charWidth then measures
        // NUL.
        if ((offset < 0) || (offset > (text.length () - 1))) return '\0';
        
        return text.charAt (offset);
    }
    
    public int charWidth (int offset)
    {
        char ch = charAt (offset);
        
        return font.charWidth (ch);
    }
    
    public final int length ()
    {
        return text.length ();
    }
    
    public final void setLength (int length)
    {
        text.setLength (length);
    }
    
    public void drawText (int offset, int length, int x, int y, GraphicsWrapper g)
    {
        // Copies the whole buffer into a new array on every call; offset and length choose the
        // range that is drawn.
        font.drawChars (toCharArray (), offset, length, x, y, 20, g);
    }
    
    public final void removeAt (int offset)
    {
        text.deleteCharAt (offset);
    }
    
    public final void insertChar (char ch, int offset)
    {
        text.insert (offset, ch);
    }
    
    public final int getHeight ()
    {
        return font.getHeight ();
    }
    
    public final char[] toCharArray ()
    {
        return text.toString ().toCharArray ();
    }

    /**
     * Pixel width of length characters starting at offset. For example, offsetAt(0, 3) is the
     * width of the first three characters.
     */
    public int offsetAt (int offset, int length)
    {
        return font.charsWidth (toCharArray (), offset, length);
    }

    public final void setText (String someText)
    {
        text = new StringBuffer (someText);
    }
   
    public String toString ()
    {
        return text.toString ();
    }
    
    public final void select (int start, int end)
    {
    	text.insert (start, end);
    }
    
    public void setFont (BaseFont f)
    {
    	font = f;
    }
}
