package unnamed;

public final class ScrollingTextField extends MultiTapTextField
{
    /**
     * Width reserved at the right for the scroll arrows; the frame and the text are kept out of
     * it.
     */
    private static int margin = 12;
    private TextLayout scroller;

    public ScrollingTextField(PageContext doc, int id)
    {
        super(doc, id);
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        int _width = this.width;
        int _height = this.height;
        super.setBounds(x, y, width, height);
        // The layout is resized only when the size actually changed and the layout already exists.
        if ((_width != this.width || _height != this.height) && scroller != null)
        {
            int h = this.height;
            // A set maxLength reserves 21 pixels at the bottom for the counter; Integer.MIN_VALUE
            // means there is no limit.
            if (maxLength != Integer.MIN_VALUE)
            {
                h -= 21;
            }
            // For example, width 100 gives a text width of 100 - 12 - 8 = 80.
            scroller.setSize((short)(this.width - margin - 8), (short)h);
        }
    }

    private void paintCounter(GraphicsWrapper g)
    {
        int prevColor = g.getColor();
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipHeight = g.getClipHeight();
        int prevClipWidth = g.getClipWidth();
        // Text is clipped to leave out the arrow margin; the previous clip and color are restored
        // afterwards.
        g.setClip(x, y, width - margin, height);
        int color = getStyleInt(0x8048, (short)0);
        int fontSize = getStyleInt(0x8047, (short)0);
        int align = getStyleInt(0x8045, (short)0);
        // 0x80000000 marks an unset style, so alignment falls back to 8.
        if (align == 0x80000000)
        {
            align = 8;
        }
        BaseFont font = PageEngine.getHost().getFont(fontSize, color);
        scroller.paint(g, x + 4, y, font, active ? cursor : -1, isHovered(), align);
        g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
        g.setColor(prevColor);
        if (maxLength != Integer.MIN_VALUE && active)
        {
            // Remaining characters, shown as zero when over the limit.
            int count = maxLength - buffer.length();
            if (count < 0)
            {
                count = 0;
            }
            String s = count + "";
            font.drawString(s, x + width - margin, y + height - 21, 24, g, 0, width);
        }
    }

    public final void applyText(String initialText)
    {
        super.applyText(initialText);
        // The layout is created lazily here or in onLayout, whichever runs first.
        if (scroller == null)
        {
            scroller = new TextLayout(buffer);
        }
        refreshScroll();
    }

    private void refreshScroll()
    {
        // Scrolls only when rewrapping from the cursor reports a change.
        if (scroller.wrapFrom(cursor))
        {
            scrollToCursor();
        }
    }

    private void scrollToCursor()
    {
        int line = scroller.lineAt(cursor);
        if (line < scroller.firstLine)
        {
            scroller.adjustTopAbove(line);
        }
        else
        {
            scroller.adjustTopForLine(line);
        }
    }

    public final void activate()
    {
        super.activate();
        // Editing always starts at offset 0 after activation.
        cursor = 0;
    }

    public final void clearActive(boolean commit)
    {
        super.clearActive(commit);
        scroller.scrollToTop();
    }

    private boolean moveUp()
    {
        int line = scroller.lineAt(cursor);
        if (line <= 1)
        {
            return false;
        }
        int hint = line - 1;
        cursor = scroller.offsetAt(cursor, hint);
        scroller.adjustTopAbove(hint);
        cancelTimer();
        super.resetTapState();
        return true;
    }

    private boolean moveDown()
    {
        int line = scroller.lineAt(cursor);
        // Moving down needs a valid line below the last one, i.e. a line from 1 to lineCount - 1.
        if (line <= 0 || line >= scroller.lineCount)
        {
            return false;
        }
        cancelTimer();
        int hint = line + 1;
        cursor = scroller.offsetAt(cursor, hint);
        scroller.adjustTopForLine(hint);
        super.resetTapState();
        return true;
    }

    public final boolean acceptsValue(int index)
    {
        boolean found = false;
        switch (index)
        {
            case 1:
                if (active)
                {
                    found = moveUp();
                }
                break;
            case 6:
                if (active)
                {
                    found = moveDown();
                }
                break;
        }
        // Up and down codes that did not move the cursor, and all other codes, go to the
        // superclass.
        if (!found)
        {
            found = super.acceptsValue(index);
        }
        return found;
    }

    public final boolean handleKey(int keyCode)
    {
        boolean handled = super.handleKey(keyCode);
        refreshScroll();
        return handled;
    }

    public final boolean moveLeft()
    {
        if (super.moveLeft())
        {
            scrollToCursor();
            return true;
        }
        return false;
    }

    public final boolean moveRight()
    {
        if (super.moveRight())
        {
            scrollToCursor();
            return true;
        }
        return false;
    }

    public final void onLayout()
    {
        super.onLayout();
        if (scroller == null)
        {
            scroller = new TextLayout(buffer);
        }
    }

    public final void backspace()
    {
        super.backspace();
        refreshScroll();
    }

    public final void paint(GraphicsWrapper g)
    {
        short state = getStyleState();
        int fieldHeight = maxLength != Integer.MIN_VALUE ? height - 21 : height;
        drawFill(g, x, y, width - margin, fieldHeight, state);
        drawTiledImage(g, x, y, width - margin, fieldHeight, state);
        drawBorder(g, x, y, width - margin, fieldHeight, state);
        paintCounter(g);
        if (active)
        {
            if (scroller.canScrollUp())
            {
                g.setColor(0xffffff);
                g.fillTriangle(x + width - 5, y + 2, x + width - 2, y + 7, x + width - 8, y + 7);
            }
            if (scroller.canScrollDown())
            {
                g.setColor(0xffffff);
                int bottom = y + height;
                // When a limit is set, the down arrow sits above the counter strip.
                if (maxLength != Integer.MIN_VALUE)
                {
                    bottom -= 21;
                }
                g.fillTriangle(x + width - 5, bottom - 2, x + width - 2, bottom - 7, x + width - 8, bottom - 7);
            }
        }
    }
}
