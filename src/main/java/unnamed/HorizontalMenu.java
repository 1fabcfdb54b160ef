/*
 * Lays out its children, each cast to TooltipItem, as one row of tabs in a 21-pixel strip above
 * the inherited content, and moves the selection along that row. placeVertical places the tabs
 * from a running width. When the row is wider than the space between a 12-pixel left margin and a
 * 16-pixel right margin, paint clips it and shifts it by scrollOffset. clampScroll runs on every
 * selection change and keeps the selected tab inside that space.
 */
package unnamed;

public final class HorizontalMenu extends SelectableContainer
{
    private int scrollOffset;
    private short anchorX;
    /**
     * Sum of the tab widths plus a 4-pixel gap after each; placeVertical rebuilds it and paint
     * compares it with the visible width.
     */
    private int totalWidth;

    public HorizontalMenu(PageContext context)
    {
        super(context, 32796);

        anchorX = -32768;

        scrollOffset = 16;
    }

    public final void ensureInitialized()
    {
        super.ensureInitialized();

        int count = children.size();
        for (int i = 0; i < count; i++)
        {
            TooltipItem child = (TooltipItem)children.elementAt(i);
            child.ensureInitialized();
        }
    }

    public final void sizeVertical(int w, int h)
    {
        // Reserves the 21-pixel tab strip, matching the offset in placeVertical and the clip
        // height in paint.
        super.sizeVertical(w, h - 21);
    }

    public final void placeVertical(int x, int y)
    {
        super.placeVertical(x, y + 21);

        // currentX stays 0, so each tab's x is the running total: widths 30 and 20 give x 0 and
        // 34, and a total of 58.
        int currentX = 0;
        totalWidth = 0;

        int count = children.size();
        for (int i = 0; i < count; i++)
        {
            TooltipItem wrapper = (TooltipItem)children.elementAt(i);
            TooltipItem.Tooltip widget = wrapper.tooltip;
            if (widget != null)
            {
                widget.measure();
                widget.setPosition((short)(currentX + totalWidth), (short)y);
                totalWidth = totalWidth + widget.width + 4;
            }
        }
    }

    public final boolean acceptsValue(int direction)
    {
        // The inherited handling sees the key first. If it declines, code 5 moves to the next
        // child and code 2 to the previous one; at either end the key stays unhandled.
        boolean handled = super.acceptsValue(direction);
        if (!handled)
        {
            switch (direction)
            {
                case 5:
                    if (selectedIndex + 1 < children.size())
                    {
                        TooltipItem item = (TooltipItem)children.elementAt(selectedIndex + 1);
                        if (item != null)
                        {
                            select(item);
                            handled = true;
                            clampScroll();
                        }
                    }
                    break;

                case 2:
                    if (selectedIndex - 1 >= 0)
                    {
                        TooltipItem item = (TooltipItem)children.elementAt(selectedIndex - 1);
                        if (item != null)
                        {
                            select(item);
                            handled = true;
                            clampScroll();
                        }
                    }
                    break;
            }
        }

        return handled;
    }

    public final void paint(GraphicsWrapper g)
    {
        super.paintAll(g);

        if (anchorX == -32768)
        {
            anchorX = x;
        }

        // Visible width: the full width less both margins.
        short canvasWidth = (short)(width - 12 - 16);
        if (totalWidth > canvasWidth)
        {
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();

            g.setClip(x + 12, y, canvasWidth, 21);
            g.translate(scrollOffset, 0);
            paintItems(g);
            g.translate(-scrollOffset, 0);

            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);

            // Arrows show that items are scrolled out of view on that side
            TooltipItem.Tooltip first = ((TooltipItem)children.elementAt(0)).tooltip;
            int centerY = y + first.height / 2;

            // A left-pointing arrow with its tip at x+4 marks tabs scrolled off the left. The
            // right-pointing arrow below has its tip 8 pixels inside the right edge.
            if (first.x + scrollOffset < x)
            {
                g.setColor(0x000000);
                int arrowX = (short)(x + 4);
                g.fillTriangle(arrowX, centerY, arrowX + 4, centerY - 4, arrowX + 4, centerY + 4);
            }

            TooltipItem.Tooltip last = ((TooltipItem)children.elementAt(children.size() - 1)).tooltip;
            if (last.x + last.width + scrollOffset > x + width - 16)
            {
                int arrowX = (short)(x + width - 16 + 4 + 4);
                g.setColor(0x000000);
                g.fillTriangle(arrowX, centerY, arrowX - 4, centerY - 4, arrowX - 4, centerY + 4);
            }
        }
        else
        {
            // Without overflow the row is only shifted 5 pixels right, and scrollOffset is
            // ignored.
            int translateX = x + 5;
            g.translate(translateX, 0);
            paintItems(g);
            g.translate(-translateX, 0);
        }

        TooltipItem selected = getSelected();
        if (selected != null)
        {
            selected.paint(g);
        }
    }

    /**
     * Moves scrollOffset by the least amount that brings the selected tab between x+12 and the
     * right margin. With x 0 and width 100 the limit is 84: a tab at 90 of width 20 with offset 16
     * ends at 126, so the offset becomes -26 and the tab sits at 64 to 84. Selecting a tab at 0
     * then gives -26 < 12, so the offset becomes 12.
     */
    private void clampScroll()
    {
        TooltipItem.Tooltip widget = ((TooltipItem)getSelectedChild()).tooltip;
        int canvasRight = x + width - 16;

        if (widget.x + widget.width + scrollOffset > canvasRight)
        {
            scrollOffset = canvasRight - widget.x - widget.width;
        }
        else if (widget.x + scrollOffset < x + 12)
        {
            scrollOffset = x + 12 - widget.x;
        }
    }

    private void paintItems(GraphicsWrapper g)
    {
        int count = children.size();
        for (int i = 0; i < count; i++)
        {
            TooltipItem wrapper = (TooltipItem)children.elementAt(i);
            TooltipItem.Tooltip widget = wrapper.tooltip;
            widget.paintTooltip(g);
        }
    }

    public final boolean hasContent()
    {
        return true;
    }

    public final void setHovered()
    {
        if (!isHovered())
        {
            setHoverFlag(true);

            // With no selection the first tab is chosen, so getSelectedChild has something to
            // hover.
            if (selectedIndex < 0)
            {
                selectedIndex = 0;
            }

            getSelectedChild().setHovered();
        }
    }

    public final void select(TooltipItem item)
    {
        super.select(item);
        clampScroll();
    }
}
