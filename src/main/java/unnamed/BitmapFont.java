/*
 * Draws text from a bitmap font whose resource file lists the character set, each glyph's advance
 * and a strip image with the glyphs side by side. A glyph's x position in the strip is the sum of
 * the advances before it. Each draw method aligns a start point, then paintGlyph copies glyph
 * regions one by one and advances cursorX, which is state shared between those calls.
 * getBitmapFont maps a size and colour to one of four cached fonts and falls back to the first
 * slot when a file does not load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapFont extends BaseFont
{

  // FIELDS
  public int charCount;

  public int baselineOffset;

  private int lineHeight;

  public ImageHolder atlas;

  private byte[] advances;

  private short[] offsets;

  private String chars;

  public int cursorX;

  public int cursorY;

  /**
   * Indexed [fsize][fstyle], each 0 or 1, and filled on demand by getBitmapFont.
   */
  private static BaseFont[][] fontCache;

  //////////////////////////////////////////////////////////////////////////////
  // STATIC INITIALIZATION
  ////////////////////////////////////////////////////////////////////////////// 
  static
  {
    BitmapFont.fontCache = new BaseFont[][]
    {
    { null, null },
    { null, null } };
  }

  //////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  ////////////////////////////////////////////////////////////////////////////// 
  private BitmapFont(String src)
  {
    this.baselineOffset = 0;
    this.atlas = null;
    this.load(src);
  }

  //////////////////////////////////////////////////////////////////////////////
  // HELPER METHODS  
  ////////////////////////////////////////////////////////////////////////////// 
  private void load(String src)
  {
    try
    {
      InputStream is = this.getClass().getResourceAsStream(src);
      if (is == null)
      {
        throw new IOException(src);
      }
      DataInputStream dis = new DataInputStream(is);
      // The leading boolean is read only to move past it.
      dis.readBoolean();
      this.chars = dis.readUTF();
      this.charCount = this.chars.length();
      this.advances = new byte[this.charCount];
      this.offsets = new short[this.charCount];
      // Offsets are running sums of advances: advances 5, 7, 4 give offsets 0, 5, 12.
      short offset = 0;
      for (int i = 0; i < this.charCount; ++i)
      {
        byte advance = dis.readByte();
        this.advances[i] = advance;
        this.offsets[i] = offset;
        offset += advance;
      }
      // The image is read from the same stream right after the advance table, so the file order
      // must be boolean, UTF character string, one advance byte per character, then the image.
      this.atlas = ImageHolder.loadImage(is);
      this.lineHeight = this.atlas.height;
      // Integer division after negation: a 20-pixel strip gives baselineOffset -4, so getAscent
      // returns 16 and getDescent returns 4.
      this.baselineOffset = -this.lineHeight / 5;
    } catch (IOException e)
    {
      this.atlas = null;
      this.advances = null;
      this.offsets = null;
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS  
  ////////////////////////////////////////////////////////////////////////////// 
  public final int drawString(String str, int x, int y, int mode, GraphicsWrapper gfx, int color, int width)
  {
    // The 3-pixel shift is applied before alignment and is also the y the ellipsis is placed from.
    y += 3;
    if (this.atlas == null)
    {
      return -1;
    }
    x = this.alignStringX(x, mode, str);
    this.cursorX = x;
    this.cursorY = this.alignY(y, mode);
    int n = str.length();
    // When the string is wider than width, 9 pixels are set aside for the ellipsis and n is cut
    // back from the end of the string; only the first n characters are painted.
    if (width > 0)
    {
      int w = this.stringWidth(str);
      if (w > width)
      {
        width -= 9;
        n--;
        while (n >= 0 && width < w)
        {
          w -= this.charWidth(str.charAt(n));
          n--;
        }
      }
    }
    for (int j = 0; j < n; ++j)
    {
      this.paintGlyph(str.charAt(j), gfx);
    }
    // The ellipsis appears only when characters were dropped, and it sits just after the last
    // painted glyph, at the cursor.
    if (n < str.length())
    {
      drawEllipsis(gfx, this.cursorX + 1, y + 10, color);
    }
    return x;
  }

  public final int drawChars(char[] cs, int off, int len, int x, int y, int mode, GraphicsWrapper gfx)
  {
    y += 3;
    if (this.atlas == null)
    {
      return -1;
    }
    x = this.alignCharsX(x, mode, cs, off, len);
    this.cursorX = x;
    this.cursorY = this.alignY(y, mode);
    int n = off + len;
    for (int j = off; j < n; ++j)
    {
      this.paintGlyph(cs[j], gfx);
    }
    return x;
  }

  /**
   * Three 2x2 dots at x, x+3 and x+6, with the caller's colour saved and restored around them.
   */
  private static void drawEllipsis(GraphicsWrapper g, int tx1, int ty1, int col)
  {
    int savedColor = g.getColor();
    g.setColor(col);
    ty1 -= 2;
    g.fillRect(tx1, ty1 + 1, 2, 2);
    g.fillRect(tx1 + 2 + 1, ty1 + 1, 2, 2);
    g.fillRect(tx1 + 2 + 2 + 2, ty1 + 1, 2, 2);
    g.setColor(savedColor);
  }

  public final void drawChar(char c, int x, int y, int mode, GraphicsWrapper gfx)
  {
    y += 3;
    if (this.atlas == null)
    {
      return;
    }
    x = this.alignCharX(x, mode, c);
    this.cursorX = x;
    this.cursorY = this.alignY(y, mode);
    this.paintGlyph(c, gfx);
  }

  private void paintGlyph(char c, GraphicsWrapper gfx)
  {
    // Characters outside the font's set draw nothing and do not move the cursor.
    int ind = this.chars.indexOf(c);
    if (ind == -1)
    {
      return;
    }
    byte advance = this.advances[ind];
    short offset = this.offsets[ind];
    int lineAdv = this.lineHeight;
    // For these five characters, the copied region loses its bottom descent rows and the
    // destination y moves up by the same amount. Every other glyph copies the full lineHeight.
    if (c == 'i' || c == 'x' | c == 'o')
    {
      lineAdv -= this.getDescent();
    } else if (c == 'r' || c == 'h')
    {
      lineAdv -= this.getDescent();
    }
    gfx.drawRegion(this.atlas, offset, 0, advance, lineAdv, this.cursorX, this.cursorY - this.lineHeight + lineAdv, 36);
    this.cursorX += advance;
  }

  /**
   * Characters outside the font count as 0 wide.
   */
  public final int stringWidth(String str)
  {
    int iw = 0;
    int n = str.length();
    for (int i = 0; i < n; ++i)
    {
      iw += this.charWidth(str.charAt(i));
    }
    return iw;
  }

  public final int charWidth(char c)
  {
    int i = this.chars.indexOf(c);
    if (i != -1)
    {
      return this.advances[i];
    }
    return 0;
  }

  public final int charsWidth(char[] c, int i, int l)
  {
    int iw = 0;
    int ed = i + l;
    // The end is clamped to the array length, so an l that runs past the end is cut short.
    if (ed > c.length)
    {
      ed = c.length;
    }
    for (int j = i; j < ed; ++j)
    {
      iw += this.charWidth(c[j]);
    }
    return iw;
  }

  public final int getHeight()
  {
    // Fixed, whatever the loaded image's height.
    return 17;
  }

  public final int getAscent()
  {
    return this.lineHeight + this.baselineOffset;
  }

  public final int getDescent()
  {
    return -this.baselineOffset;
  }

  private static BaseFont loadFont(int size, int style)
  {
    StringBuffer src = new StringBuffer("/fonts/arial_");
    src.append(String.valueOf(size));
    src.append("_");
    src.append(String.valueOf(style));
    src.append(".bmf");
    String file = src.toString();
    BitmapFont font = new BitmapFont(file);
    if (font.atlas != null)
    {
      return font;
    }
    return null;
  }

  public static BaseFont getBitmapFont(int size, int color)
  {
    int fsize = 0;
    int fstyle = 0;
    // Size 121 selects size slot 1 and a colour above 8355711 selects style slot 1; any other
    // value maps to 0. So size 121 with colour 16777215 loads /fonts/arial_1_1.bmf into slot
    // [1][1].
    if (size == 121)
    {
      fsize = 1;
    }
    if (color > 8355711)
    {
      fstyle = 1;
    }
    BaseFont font;
    if ((font = BitmapFont.fontCache[fsize][fstyle]) != null)
    {
      return font;
    }
    // If the file for this slot does not load, the [0][0] font is used instead, loaded first if
    // needed, and cached under this slot too. If [0][0] itself fails, the result is null.
    if ((font = BitmapFont.loadFont(fsize, fstyle)) == null)
    {
      // the default font, loaded into its slot if it is not there yet
      if ((font = fsize + fstyle == 0 ? null : BitmapFont.getBitmapFont(0, 0)) == null)
      {
        return null;
      }
    }
    // The cached object is shared, so setting color and size here changes them for every caller
    // already holding this font.
    BitmapFont.fontCache[fsize][fstyle] = font;
    font.color = color;
    font.size = size;
    return font;
  }

}
