/*
 * Base widget that adds geometry, per-state style lookup and painting to a form element. Style
 * values are looked up for a visual state from getStyleState: 0 normal, 1 hovered, 2 locked, 3
 * invisible. layoutChildren first calls ensureInitialized, which resolves the StyleSheetEntry by
 * styleClass and caches the border widths once. It then turns the width and height specs from the
 * keys/values arrays loaded by readFrom into outer content sizes and inner bounds. paintAll draws
 * fill, tiled image and border in that order. stateFlags holds the layout, initialization and
 * hover bits these methods share.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Widget extends FormElement
{
    /**
     * Bounds are shorts, so setBounds truncates larger ints; these are the inner box after border
     * widths are removed.
     */
    public short x;
    public short y;

    public short width;
    public short height;

    /**
     * Outer size including the border widths, e.g. placeAt stores its size argument here and
     * subtracts borders for width and height.
     */
    public int contentWidth;
    public int contentHeight;

    /**
     * Four border widths packed one per byte: byte 0 left, 1 top, 2 right, 3 bottom, as placeAt
     * offsets them. 0x80000000 means not yet resolved, see getBorderFlags.
     */
    public int borderFlags = 0x80000000;

    /**
     * Bits: 0x1 fixed height, 0x2 fixed width, 0x4 auto height, 0x8 auto width, 0x10 initialized,
     * 0x80 laid out, 0x200 hovered.
     */
    public short stateFlags = 0;
    public short extraFlags;

    /**
     * Parallel arrays filled by readFrom; findIntValue compares entries against the query after
     * ConstantPool.lowBits13.
     */
    public int keys[];
    public int values[];

    /**
     * Set from key 57 in readFrom; resolveStyle looks it up in the document's style sheets.
     */
    public String styleClass = null;
    public StyleSheetEntry style = null;

    public boolean collapsed = false;

    /**
     * Bounds start at -1 and style comes from StyleSheet.create(i) until resolveStyle finds a
     * named entry.
     */
    public Widget(PageContext pagecontext, int i, int j)
    {
	super(pagecontext, i, j);
	setBounds(-1, -1, -1, -1);
	style = StyleSheet.create(i);
    }

    /**
     * Runs its body once, with bit 0x10 marking it done; getBorderFlags is called for its caching
     * side effect.
     */
    public void ensureInitialized()
    {
	if ((stateFlags & 0x10) != 16)
	{
	    resolveStyle();
	    getBorderFlags();
            applyDefaultImages();
	    stateFlags |= 0x10;
	}
    }

    /**
     * Requests the style image for all four style states, discarding the returned holders.
     */
    private void applyDefaultImages()
    {
	applyStyleImage(32830, (short)0);
        applyStyleImage(32830, (short)1);
        applyStyleImage(32830, (short)2);
	applyStyleImage(32830, (short)3);
    }

    /**
     * A null or empty name gives null; otherwise the name becomes a Uri through the document,
     * which must be a PageContext.
     */
    public final ImageHolder loadImage(String s)
    {
        if (s != null && s.length() > 0)
        {
            Uri uri = ((PageContext)document).createBinding(s);
            return ((PageContext)document).getResource(uri, this);
        } else
        {
            return null;
        }
    }

    private void applyStyleImage(int i, short word0)
    {
        loadImage(getStyleString(i, word0));
    }

    public void setBounds(int i, int j, int k, int l)
    {
	x = (short)i;
	y = (short)j;
	width = (short)k;
	height = (short)l;
    }




    /**
     * Linear scan; returns 0x80000000 (Integer.MIN_VALUE) when there are no keys or none matches,
     * which callers treat as unset.
     */
    public int findIntValue(int i)
    {
	i = ConstantPool.lowBits13(i);
	if (keys != null)
	{
	    int j = keys.length;
	    for (int k = 0; k < j; k++)
		if (keys[k] == i)
		    return values[k];
	}
	return -0x80000000;
    }

    /**
     * Repeats the style image from the rectangle's top-left corner, skipping a missing image or
     * ImageCache.emptyImage. Mode 115 draws one copy, 114 one column, 113 one row, and any other
     * mode fills the whole rectangle.
     */
    public void drawTiledImage(GraphicsWrapper graphicswrapper, int i, int j, int k, int l, short word0)
    {
        ImageHolder			imageholder;
	if ((imageholder = loadImage(getStyleString(32830, word0))) != null && imageholder != ImageCache.emptyImage)
	{
	    int	mode = getStyleInt(32831, word0);
            int	clipX = graphicswrapper.getClipX();
            int clipY = graphicswrapper.getClipY();
            int clipWidth = graphicswrapper.getClipWidth();
            int clipHeight = graphicswrapper.getClipHeight();

	    int iw = imageholder.width;
            int ih = imageholder.height;

	    int i1 = i + k;
	    int j1 = j + l;

            if (mode == 115)
            {
                        i1 = i + iw;
                        j1 = j + ih;
            } else
            if (mode == 114)
            {
                        i1 = i + iw;
            } else
            if (mode == 113)
            {
                        j1 = j + ih;
            }

            // The clip is replaced by the rectangle so copies overhanging the right or bottom edge
            // are cut; the caller's clip is restored after the loops.
            graphicswrapper.setClip(i, j, k, l);
            int ii = j;
            do
            {
                if (ii >= j1)
                    break;
                int ll = i;
                do
                {
                    if (ll >= i1)
                        break;
                    graphicswrapper.drawImage(imageholder, ll, ii, 20);
                    ll += iw;
                } while (true);
                ii += ih;
            } while (true);
            graphicswrapper.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public void drawFill(GraphicsWrapper g, int x, int y, int width, int height, short state)
    {
        int	color;
	// A negative colour means no fill, including the unset value 0x80000000.
	if ((color = getStyleInt(32833, state)) < 0)
	    return;
	g.setColor(color);
	g.fillRect(x, y, width, height);
    }

    /**
     * Style 32835 holds one flag byte per side and is required, while colour 32836 falls back to
     * 0. Each side is drawn two pixels thick.
     */
    public void drawBorder(GraphicsWrapper graphicswrapper, int i, int j, int k, int l, short word0)
    {
        int j1;
	int l1;

        if ((l1 = getStyleInt(32835, word0)) == -0x80000000)
            return;
        if ((j1 = getStyleInt(32836, word0)) == -0x80000000)
            j1 = 0;
	graphicswrapper.setColor(j1);
	// From here k and l are the exclusive right and bottom edges; e.g. i 10 and k 20 make k 30, so
	// the outer drawRect spans 10 to 29.
	k = i + k;
	l = j + l;
        // When every byte has its low bit set, two nested rectangles replace the per-side lines.
        if ((l1 & 0x1010101) == 0x1010101)
        {
            for (int i1 = 0; i1 < 2; i1++)
                graphicswrapper.drawRect(i + i1, j + i1, k - i - 1 - i1 * 2, l - j - 1 - i1 * 2);

            return;
        }
        // Bytes 0 to 3 select the left, top, right and bottom edges in that order.
        if (TextUtil.extractByte(l1, 0) != 0)
        {
            for (int j2 = 0; j2 < 2; j2++)
                graphicswrapper.drawLine(i + j2, j, i + j2, l - 1);

        }
        if (TextUtil.extractByte(l1, 1) != 0)
        {
            for (int k1 = 0; k1 < 2; k1++)
                graphicswrapper.drawLine(i, j + k1, k - 1, j + k1);

        }
        if (TextUtil.extractByte(l1, 2) != 0)
        {
            for (int l2 = 0; l2 < 2; l2++)
                graphicswrapper.drawLine((k - 1) - l2, j, (k - 1) - l2, l - 1);

        }
        if (TextUtil.extractByte(l1, 3) != 0)
        {
            for (int i2 = 0; i2 < 2; i2++)
                graphicswrapper.drawLine(i, (l - 1) - i2, k - 1, (l - 1) - i2);

        }
    }

    public void paint(GraphicsWrapper g)
    {
	paintAll(g);
    }

    public final void paintAll(GraphicsWrapper g)
    {
	short	s;
	// The fill goes down first so the tiled image and border land on top, all three using one
	// style state.
	s = getStyleState();
	drawFill(g, x, y, width, height, s);
	drawTiledImage(g, x, y, width, height, s);
	drawBorder(g, x, y, width, height, s);
    }

    public void setHovered()
    {
	if (!isHovered())
	    stateFlags = (short)(stateFlags | 0x200);
    }

    public void clearHovered()
    {
	if (isHovered())
	    stateFlags = (short)(stateFlags & 0xfffffdff);
    }

    public boolean isFocusable()
    {
	return true;
    }

    public abstract boolean acceptsValue(int i);

    public void writeTo(Serializer serializer)
	throws IOException
    {
    }

    /**
     * Reads a count, then that many entries, each a key followed by an int, or by a UTF string for
     * key 57, whose int slot stays 0. A negative count throws. The arrays are installed only after
     * every entry is read, then the superclass reads its part.
     */
    public void readFrom(StreamTreeReader streamtreereader)
	throws IOException
    {
        DataInputStream		in;
	in = streamtreereader.in;
        int	i = in.readInt();
	if (i < 0)
	    throw new IOException("Invalid entry count: " + i);
	// Capacity starts at min(count, 64) and grows as entries arrive instead of trusting the count
	// up front.
	int readKeys[] = new int[Math.min(i, 64)];
	int readValues[] = new int[readKeys.length];
	for (int k = 0; k < i; k++)
	{
	    if (k == readKeys.length)
	    {
		// Doubling capped at the count; e.g. count 200 grows capacity 64, then 128, then 200.
		readKeys = growArray(readKeys, (int)Math.min((long)i, (long)k * 2));
		readValues = growArray(readValues, readKeys.length);
	    }
	    readKeys[k] = in.readInt();
	    // Key 57 carries the style name as a string instead of an int value.
	    if (readKeys[k] == 57)
		styleClass = in.readUTF();
	    else
		readValues[k] = in.readInt();
	}
	keys = readKeys;
	values = readValues;

	super.readFrom(streamtreereader);
    }

    /**
     * size must be at least src.length or arraycopy throws.
     */
    private static int[] growArray(int src[], int size)
    {
	int dst[] = new int[size];
	System.arraycopy(src, 0, dst, 0, src.length);
	return dst;
    }

    /**
     * Keeps the current style when there is no document or the lookup returns null.
     */
    public final void resolveStyle()
    {
        Document		page = document;
        StyleSheetEntry	      obj;
	if (page != null && (obj = StyleSheet.lookup(page.styleSheets, styleClass)) != null)
	    style = obj;
    }

    public final boolean isHovered()
    {
	if ((stateFlags & 0x200) != 0)
	    return true;
	return false;
    }

    public abstract boolean hasContent();

    public final boolean isInteractive()
    {
	if (isVisible() && hasContent())
	    return true;
	else
	    return false;
    }

    /**
     * Lowers each RGB channel by channel/j and drops any alpha bits; e.g. 0x808080 with j 4 gives
     * 0x606060. j must not be zero.
     */
    public static int darken(int i, int j)
    {
	int k = i >>> 16 & 0xff;
	int l = i >>> 8 & 0xff;
	i &= 0xff;
	return ((k - k / j) << 16) + ((l - l / j) << 8) + (i - i / j);
    }

    /**
     * Raises each channel by channel/j, capping at 255, and a channel below 3 becomes 3. E.g.
     * 0x000064 with j 2 gives red and green 3 and blue 150, i.e. 0x030396.
     */
    public static int lighten(int i, int j)
    {
	int k = i >>> 16 & 0xff;
	int l = i >>> 8 & 0xff;
	i &= 0xff;
	int i1;
	if ((i1 = k + k / j) > 255)
	    k = 255;
	else
	if (k < 3)
	    k = 3;
	else
	    k = i1;
	if ((i1 = l + l / j) > 255)
	    l = 255;
	else
	if (l < 3)
	    l = 3;
	else
	    l = i1;
	if ((i1 = i + i / j) > 255)
	    i = 255;
	else
	if (i < 3)
	    i = 3;
	else
	    i = i1;
	return (k << 16) + (l << 8) + i;
    }

    /**
     * Draws across the widget's own bounds with the font (32839) and colour (32840) of the current
     * state; i and j are the horizontal and vertical alignment flags.
     */
    public void drawLabel(GraphicsWrapper graphicswrapper, String s, int i, int j, boolean flag)
    {
        short	k;
        int	color, font;
	k = getStyleState();
	color = getStyleInt(32840, k);
	 font = getStyleInt(32839, k);
	 drawText(graphicswrapper, s, x, y, width, height, i, j, font, color, flag);
    }

    /**
     * State-0 lookup in which an unset value becomes 1.
     */
    public final int getStyleIntOrOne(int i)
    {
	int j;
        j = getStyleInt(i, (short)0);
        if (j == 0x80000000)
            j = 1;
        return j;
    }

    public final void drawLabel(GraphicsWrapper g, String text, boolean z)
    {
        int	i, j;
	// Unset alignments default to 8, which drawTextLine takes as left-aligned horizontally and as
	// no centring vertically.
	if ((i = styleIntForState(   32837)) == 0x80000000)
	    i = 8;
        if ((j = styleIntForState(   32838)) == 0x80000000)
            j = 8;
	drawLabel(g, text, i, j, z);
    }

    /**
     * Clips to the box, inset 4 pixels on each side when align has 0x10, and restores the caller's
     * clip after drawing.
     */
    public void drawText(GraphicsWrapper g, String str, int x, int y, int w, int h, int align, int valign, int font, int color, boolean wrap)
    {
	int	graphicsx, graphicsy, graphicsheight, graphicswidth;
	graphicsx = g.getClipX();
	graphicsy = g.getClipY();
	graphicsheight = g.getClipHeight();
	graphicswidth = g.getClipWidth();
	if ((align & 0x10) != 0)
	    g.clipRect(x + 4, y, w - 8, h);
	else
	    g.clipRect(x, y, w, h);
	drawTextLine(g, str, x, y, w, h, align, valign, font, color, wrap);
	g.setClip(graphicsx, graphicsy, graphicswidth, graphicsheight);
    }

    /**
     * Builds the anchor from the flags: 16 by default, or 2 with y moved to mid-height for valign
     * 0x2. Horizontally, align 0x8 adds 4 at x plus 4, 0x20 adds 8 at the right edge minus 4, and
     * otherwise 1 is added at the centre. E.g. x 0, w 100 and no flags give x 50 and anchor 17.
     * With wrap the width w is passed, else 0.
     */
    public static int drawTextLine(GraphicsWrapper graphicswrapper, String s, int x, int y, int w, int h, int align, int valign, int font, int color, boolean wrap)
    {
	int i1, j1;
	j1 = 16;
        if ((valign & 0x2) != 0)
        {
            j1 = 2;
            y += h >> 1;
        }
	if ((align & 0x8) != 0)
	{
	    x += 4;
	    i1 = 4;
	} else
	if ((align & 0x20) != 0)
	{
	    x = (x + w) - 4;
	    i1 = 8;
	} else
	{
	    x += w + 1 >> 1;
	    i1 = 1;
	}
	j1 |= i1;
	PageEngine.getHost().setTextMetrics(font, color);
	return PageEngine.getHost().drawString(graphicswrapper, s, x, y, j1, color, wrap ? w : 0);
    }
    public final void layoutNow()
    {
	onLayout();
    }

    public void onLayout()
    {
    }

    public int getDefaultSize(int i)
    {
	return 0x80000000;
    }

    public final void setBorderFlags(int i, int j, int k, int l)
    {
	borderFlags = TextUtil.packBytes(i, j, k, l);
    }

    /**
     * The first call replaces the sentinel with style 32834 for state 0, or 0 when unset; later
     * calls return that cached value.
     */
    public int getBorderFlags()
    {
	if (borderFlags == 0x80000000)
	{
	    borderFlags = getStyleInt(32834, (short)0);
	    if (borderFlags == 0x80000000)
		borderFlags = 0;
	}
	return borderFlags;
    }

    /**
     * Width uses spec 32828 against i, height spec 32829 against j, each from keys/values or else
     * getDefaultSize, with the border bytes read after ensureInitialized. Any resolved spec sets
     * the fixed flag (2 or 1). Bounds end at the origin with the inner size.
     */
    public final void layoutChildren(int i, int j)
    {
	ensureInitialized();
	int k = borderFlags;
	int l = 0;
        int i1 = 0;
	int k1 = 0x80000000;
	contentWidth = findIntValue(32828);
	if (contentWidth == 0x80000000)
	    k1 = contentWidth = getDefaultSize(32828);
	if (contentWidth != 0x80000000)
	{
	    // Positive values are percentages of the available size.
	    if (contentWidth > 0 && k1 == 0x80000000)
	    {
		// E.g. spec 50 with i 200 gives outer 100, and borders of 2 and 2 leave inner 96, clamped
		// at 0.
		contentWidth = scaleFixed(contentWidth, i);
		if ((l = contentWidth - TextUtil.extractByte(k, 0) - TextUtil.extractByte(k, 2)) < 0)
		    l = 0;
	    } else
	    {
		// An explicit or default zero means auto width: flag 8 is set and the inner width is 0
		// before borders are added.
		if (contentWidth == 0)
		{
		    stateFlags = (short)(stateFlags | 8);
		    l = 0;
		} else {
		    if (k1 == 0x80000000)
			k1 = negateScaled(contentWidth, 8);
                    contentWidth = k1;
                    l = k1;
                }
		contentWidth += TextUtil.extractByte(k, 0) + TextUtil.extractByte(k, 2);
	    }
	    stateFlags = (short)(stateFlags | 2);
	}
	int l1 = 0x80000000;
	contentHeight = findIntValue(32829);
	if (contentHeight == 0x80000000)
	    l1 = contentHeight = getDefaultSize(32829);
	if (contentHeight != 0x80000000)
        {
            // Same rules as width, with factor 21 for negative specs and the top and bottom border
            // bytes.
            if (contentHeight > 0 && l1 == 0x80000000)
            {
                contentHeight = scaleFixed(contentHeight, j);
                if ((i1 = contentHeight - TextUtil.extractByte(k, 1) - TextUtil.extractByte(k, 3)) < 0)
                    i1 = 0;
            } else {
                if (contentHeight == 0)
                {
                    stateFlags = (short)(stateFlags | 4);
                    i1 = 0;
                } else {
                    if (l1 == 0x80000000)
                        l1 = negateScaled(contentHeight, 21);
                    contentHeight = l1;
                    i1 = l1;
                }
                contentHeight += TextUtil.extractByte(k, 1) + TextUtil.extractByte(k, 3);
            }
            stateFlags = (short)(stateFlags | 1);
        }
	setBounds(0, 0, l, i1);
    }

    /**
     * E.g. (-3, 8) gives 24.
     */
    public static int negateScaled(int i, int j)
    {
	return -i * j;
    }


    // Scales i percent of j using 10-bit fixed point arithmetic.
    public static int scaleFixed(int i, int j)
    {
	 long	k, l;
	k = ((long)i << 10);
	l = ((long)j << 10);
	// i*2^10 * j*2^10 / 102400 shifted right by 10 equals i*j/100 truncated; e.g. 50 and 200 give
	// 100.
	k = (k * l) / 102400L;
	i = (int)(k >> 10);
	return i;
    }

    /**
     * width and contentWidth move by the same delta, so the border allowance between them is kept.
     */
    public final void setWidth(int i)
    {
	int j = i;
	j -= width;
	width = (short)i;
	contentWidth += j;
    }

    public final boolean hasAutoWidth()
    {
	if ((stateFlags & 8) == 8)
	    return true;
	else
	    return false;
    }

    public final void clearAutoWidth()
    {
	stateFlags = (short)(stateFlags & 0xfffffff7);
    }

    public final boolean hasFixedWidth()
    {
	if ((stateFlags & 2) == 2)
	    return true;
	else
	    return false;
    }

    public final void setHeight(int i)
    {
	int j = i;
	j -= height;
	height = (short)i;
	contentHeight += j;
    }

    public final boolean hasAutoHeight()
    {
	if ((stateFlags & 4) == 4)
	    return true;
	else
	    return false;
    }


    public final void clearAutoHeight()
    {
	stateFlags = (short)(stateFlags & 0xfffffffb);
    }

    public final boolean hasFixedHeight()
    {
	if ((stateFlags & 1) == 1)
	    return true;
	else
	    return false;
    }


    /**
     * Takes outer position and size, stores the outer size, then sets bounds inset by the borders
     * with the inner size clamped at 0. E.g. k 50 with left 2 and right 3 gives width 45 at i+2.
     */
    public final void placeAt(int i, int j, int k, int l)
    {
	this.contentWidth = k;
	byte byte0 = (byte)(k = TextUtil.extractByte(this.borderFlags, 0));
	byte byte1 = (byte)(k = TextUtil.extractByte(this.borderFlags, 1));
	byte byte2 = (byte)(k = TextUtil.extractByte(this.borderFlags, 2));
	byte byte3 = (byte)(k = TextUtil.extractByte(this.borderFlags, 3));
	this.contentHeight = l;
	int i1;
	k = (i1 = this.contentWidth - byte0 - byte2) >= 0 ? i1 : 0;
	l = (i1 = this.contentHeight - byte1 - byte3) >= 0 ? i1 : 0;
	setBounds(i + byte0, j + byte1, k, l);
    }

    /**
     * The arguments are overwritten: the inner size is recomputed from contentWidth and
     * contentHeight, and x and y are kept.
     */
    public void resizeTo(int i, int j)
    {
	byte byte0 = (byte)TextUtil.extractByte(borderFlags, 0);
	byte byte1 = (byte)TextUtil.extractByte(borderFlags, 1);
	byte byte2 = (byte)TextUtil.extractByte(borderFlags, 2);
	byte byte3 = (byte)TextUtil.extractByte(borderFlags, 3);
	i = ((contentWidth - byte0) - byte2) < 0 ? 0 : ((contentWidth -byte0
			   - byte2));	
	j = (contentHeight - byte1 - byte3) >= 0 ? (contentHeight - byte1 - byte3 ) : 0;
	setBounds(x, y, i, j);
    }

    public void setPosition(int i, int j)
    {
	// Moves the outer box to i,j by offsetting the inner origin by the left and top borders.
	setBounds(i + TextUtil.extractByte(borderFlags, 0), j + TextUtil.extractByte(borderFlags, 1), width, height);
    }

    public boolean isCollapsed()
    {
        return collapsed;
    }

    public final void setHoverFlag(boolean flag)
    {
	if (flag)
	    stateFlags = (short)(stateFlags | 0x200);
	else
	    stateFlags = (short)(stateFlags & 0xfffffdff);
    }

    public void onResize(int i)
    {
    }

    /**
     * Splits h into one chunk per item: the thumb starts at first and leaves out the items after
     * last. E.g. h 100, count 10, first 2 and last 5 give chunk 10, offset 20, bottom gap 40 and
     * thumb 40. A thumb covering the whole track becomes a single chunk at cursor.
     */
    public static void drawItemScrollBar(GraphicsWrapper g, int x, int y, int h, int count, int first, int last, int cursor, boolean showThumb, int trackColor, int thumbColor, int barColor)
    {
	if (count <= 0)
	    return;
	int chunkSize = h / count;
	int offset = chunkSize * first;
	int j2;
	if ((j2 = chunkSize * (count - last - 1)) < 0)
	    j2 = 0;
	int l1 = h - j2 - offset;
	if (l1 >= h)
	{
	    offset = chunkSize * cursor;
	    l1 = chunkSize;
	}
        drawScrollBar(g, x, y, 3, h, y + offset, l1, trackColor, thumbColor, barColor, showThumb);
    }

    /**
     * Fills the track w wide starting one pixel right of i, draws edge lines at i and i+4 whatever
     * w is, and fills a 5-pixel-wide thumb only when showThumb.
     */
    public static void drawScrollBar(GraphicsWrapper graphicswrapper, int i, int j, int w, int h, int thumbY, int thumbHeight, int trackColor, int thumbColor, int barColor, boolean showThumb)
    {
        graphicswrapper.setColor(trackColor);
        graphicswrapper.fillRect(i + 1, j, w, h);
        graphicswrapper.setColor(barColor);
        int j2 = ((j + h) - 1) + 0;
        int k2 = i + 3 + 1;
        graphicswrapper.drawLine(i, j, i, j2);
        graphicswrapper.drawLine(k2, j, k2, j2);
        if (!showThumb)
        {
            return;
        } else
        {
            graphicswrapper.setColor(thumbColor);
            graphicswrapper.fillRect(i, thumbY, 5, thumbHeight);
            return;
        }
    }

    public int getStyleInt(int property, short i)
    {
	return StyleSheet.lookupInt(style, getId(), property, i);
    }

    public final int styleIntForState(int property)
    {
	short	s;
	s = getStyleState();
	return getStyleInt(property, s);
    }

    /**
     * Invisible wins over hovered, and hovered over locked.
     */
    public final short getStyleState()
    {
	    int i = 0;
		    if (!isVisible())
			        i = 3;
			    else
	if (isHovered())
		            i = 1;
			    else
	if (isLocked())
		            i = 2;
			    else
		            i = 0;
			    return (short)i;
    }

    public final String getStyleString(int i, short word0)
    {
        return StyleSheet.lookupString(style, getId(), i, word0);
    }

    /**
     * A positive stored value is a percentage of k, zero or negative is multiplied by -j, and
     * unset returns 0x80000000.
     */
    public final int resolveScaled(int i, int j, int k)
    {
        int l;
	
        if ((l = findIntValue(i)) != 0x80000000)
        {
            if (l > 0)
            {
                l = scaleFixed(l, k);
            } else {
                l = negateScaled(l, j);
            }
        }
        return l;
    }

    /**
     * Reuses the node from TextUtil.findAnchor when there is one. Otherwise a new string node goes
     * just after the last child with id 40973, or first when no child has that id.
     */
    public void setLabelText(String s)
    {
	Node	child;
	Node	last;
	Node	previous;
	if ((child = TextUtil.findAnchor(this)) != null)
	{
	    child.setText(s);
	    return;
	}
	child = document.createStringNode(s);
 	last = getLastChild();
	do
	{
	    if (last != null && last.getId() != 40973)
		 last = last.getPrevious();
	    else
	    {
		previous = last;
		break;
	    }
	} while (true);
	if (previous == null)
	    insertBefore(child, getFirstChild());
	else
	    insertBefore(child, previous.getNext());
    }





    public final boolean isLaidOut()
    {
	if ((stateFlags & 0x80) != 0)
	    return true;
	else
	    return false;
    }




    /**
     * When the superclass's processing changes visibility, each Box reached in turn through
     * getTail gets visibleState -1.
     */
    public void process(FormElement formelement, ViewState viewstate, CompactHashMap compacthashmap, int i)
    {
	boolean visible = isVisible();
	super.process(formelement, viewstate, compacthashmap, i);
	if (visible != isVisible())
	{
	    Box box;
	    for (Node node = getTail(); node instanceof Box & node != null; node = box.getTail())
	    {
		box = (Box)node;
		box.visibleState = -1;
	    }
        }
    }

    /**
     * Falls back to the screen's state-0 value when this widget's value is unset.
     */
    public final int lookupStyleInt(Screen screen, int i)
    {
        int	j = styleIntForState(i);
	if (j == 0x80000000 && screen != null)
	    j = screen.getStyleInt(i, (short)0);
	return j;
    }


    /**
     * keys, values and style are shared with the copy by reference; stateFlags and the content
     * sizes are not copied.
     */
    public void copyFieldsTo(Node node)
    {
	super.copyFieldsTo(node);
	Widget widget = (Widget)node;
	widget.height = height;
	widget.width = width;
	widget.borderFlags = borderFlags;
	widget.x = x;
	widget.y = y;
	widget.style = style;
	widget.keys = keys;
	widget.values = values;
	widget.styleClass = styleClass;
    }

    /**
     * Clears bits 0x1fc00000 of flags and formFlags, then ORs in the parent's getFlagMask when a
     * parent is given.
     */
    public void setParent(Node node, int i)
    {
	value = node;
	formFlags = formFlags & 0xe03fffff;
	flags = flags & 0xe03fffff;
	if (value != null)
	{
	    flags = flags | value.getFlagMask();
	    formFlags = formFlags | value.getFlagMask();
	}
    }

    public final void setLaidOut(boolean laidOut)
    {
	if (laidOut)
	    stateFlags = (short)(stateFlags | 0x80);
	else
	    stateFlags = (short)(stateFlags & 0xffffff7f);
    }
}
