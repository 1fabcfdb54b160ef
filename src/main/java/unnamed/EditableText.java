package unnamed;

public class EditableText extends EditableText2
{
    public StringBuffer     text;
    public BaseFont font;
    
    //--- Construction
    
    public EditableText (String sometext, int fontFace, int fontSize)
    {
        font = PageEngine.getHost ().getFont (fontFace, fontSize);
        text = new StringBuffer (sometext);
    }

    
    //--- Text Operations
    
    public final char charAt (int offset)
    {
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
    
    public void drawText (int x, int y, int scrollX, int width, GraphicsWrapper g)
    {
        font.drawChars (toCharArray2 (), x, y, scrollX, width, 20, g);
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
    
    public final char[] toCharArray2 ()
    {
        return text.toString ().toCharArray ();
    }

    public int offsetAt (int k, int l)
    {
        return font.charsWidth (toCharArray2 (), k, l);
    }

    public final void insertString (String someText)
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
    
    public void attach (BaseFont f)
    {
    	font = f;
    }
}
