package unnamed;

public final class IndicatorItem extends InputField
{
    private Widget source = null;

    public IndicatorItem(PageContext owner, int tagId)
    {
        super(owner, tagId);
    }

    public final void onLayout()
    {
        Widget child = (Widget)getFirstChild();
        if (child instanceof LimitedSelectionList || child instanceof PickerWidget)
        {
            // Only a list or picker as the first child becomes the source; any other first child
            // leaves source unchanged.
            source = child;
        }
        super.onLayout();
    }

    public final boolean acceptsValue(int c)
    {
        boolean handled = false;
        // Code 5 hands activation to the source and code 8 resets; any other code returns false.
        if (c == 5)
        {
            SwitchAction.enable(source);
            handled = true;
        }
        else if (c == 8)
        {
            handleReset();
            handled = true;
        }
        return handled;
    }

    public final String getValue()
    {
        String value = super.getValue();
        // An empty own value falls back to the list's title; a picker or no source gives the empty
        // string.
        if (value.length() > 0)
        {
            return value;
        }
        return (source instanceof LimitedSelectionList) ? ((LimitedSelectionList)source).getTitle() : "";
    }

    public final boolean hasContent()
    {
        return true;
    }

    public final void paint(GraphicsWrapper g)
    {
        super.paint(g);
        paintIndicator(g);
    }

    private void paintIndicator(GraphicsWrapper g)
    {
        int s = 7;
        // With s = 7 the triangle is 4 columns wide, spanning x + width - 7 to x + width - 4, and
        // is centred vertically.
        int dx = x + width - 4 - s / 2;
        int dy = y + ((height - s) >> 1);
        int color = (isHovered() ? 0xffffff : 0);
        fillVerticalBand(g, (short)dx, (short)dy, s, color);
    }

    public final void drawTiledImage(GraphicsWrapper g, int x, int y, int width, int height, short state)
    {
        // Narrows the area so the indicator strip at the right is excluded; image and text give up
        // 10 pixels, border and fill 9.
        width -= 10;
        super.drawTiledImage(g, x, y, width, height, state);
    }

    public final void drawBorder(GraphicsWrapper g, int x, int y, int width, int height, short state)
    {
        width -= 9;
        super.drawBorder(g, x, y, width, height, state);
    }

    public final void drawFill(GraphicsWrapper g, int x, int y, int width, int height, short state)
    {
        width -= 9;
        super.drawFill(g, x, y, width, height, state);
    }

    public final void drawText(GraphicsWrapper g, String text, int x, int y, int width, int height, int paddingLeft, int paddingRight, int style, int font, boolean clip)
    {
        width -= 10;
        super.drawText(g, text, x, y, width, height, paddingLeft, paddingRight, style, font, clip);
    }

    // Draws a right-pointing triangle as a series of shrinking vertical lines.
    private static void fillVerticalBand(GraphicsWrapper g, int x, int y, int height, int color)
    {
        g.setColor(color);
        int y0 = y;
        int y1 = y + height - 1;
        // Each column is two pixels shorter than the last, so height 7 draws columns of 7, 5, 3
        // and 1.
        while (y0 <= y1)
        {
            g.drawLine(x, y0, x, y1);
            y0++;
            y1--;
            x++;
        }
    }
}
