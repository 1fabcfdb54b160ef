package unnamed;

public final class TooltipItem extends ActivatableBox
{
    public Tooltip tooltip = new Tooltip();

    public TooltipItem(PageContext owner, int tagId)
    {
        super(owner, tagId, 2, (short)2);
    }

    public final void activate()
    {
        XFormsEvent evt = Document.createGroup(13);
        // Closes any open screen before activating, then dispatches event group 13.
        Screen.closeActive();
        super.activate();
        dispatchEvent(evt);
        getEngine().setFlag((short)3);
        // With no selected child, the first visible widget inside the tail's tail is attached,
        // descending through boxes until a widget is found. Nothing is attached when nothing is
        // visible.
        if (getSelectedChild() == null)
        {
            Box child = (Box)getTail();
            Box contents = (Box)child.getTail();
            Node firstVisible = contents.findFirstVisible();
            if (firstVisible == null)
            {
                return;
            }
            while (!(firstVisible instanceof Widget))
            {
                firstVisible = ((Box)firstVisible).findFirstVisible();
            }
            Screen.attachToRoot((Widget)firstVisible);
            return;
        }
        Screen.attachToRoot(this);
    }

    public final void deactivate()
    {
        XFormsEvent evt = Document.createGroup(14);
        dispatchEvent(evt);
        getEngine().setFlag((short)3);
        super.deactivate();
    }

    public final void refresh()
    {
        // Bit 0x80 skips relayout here, while paint draws only when that bit is set.
        if ((stateFlags & 0x80) != 0)
        {
            return;
        }
        SelectableContainer contents = (SelectableContainer)getTail();
        // Grows the contents by its four border bytes. For example, left 2 and right 3 widen it by
        // 5 and move it 2 to the left.
        int left = TextUtil.extractByte(contents.borderFlags, 0);
        int top = TextUtil.extractByte(contents.borderFlags, 1);
        int right = TextUtil.extractByte(contents.borderFlags, 2);
        int bottom = TextUtil.extractByte(contents.borderFlags, 3);
        contents.layoutAt(contents.x - left, contents.y - top, contents.width + left + right, contents.height + top + bottom);
    }

    public final void paint(GraphicsWrapper g)
    {
        if ((stateFlags & 0x80) != 0)
        {
            super.paint(g);
        }
    }

    public final void buildChildren()
    {
        super.buildChildren();
        String tooltip = getChildText(13);
        if (tooltip != null && tooltip.length() > 0)
        {
            this.tooltip.text = tooltip;
        }
    }

    public final void process(FormElement handler, ViewState state, CompactHashMap nameSet, int flags)
    {
        super.process(handler, state, nameSet, flags);
        // Unlike buildChildren, this falls back to the item's value when there is no tooltip text
        // child.
        String tooltip = getChildText(13);
        if (tooltip != null && tooltip.length() > 0)
        {
            this.tooltip.text = tooltip;
        }
        else
        {
            this.tooltip.text = getValue();
        }
    }

    public final void sizeVertical(int w, int h)
    {
        // While a tooltip object exists, a one-pixel inset is kept on each side, so the size
        // shrinks by 2 and the position moves by 1.
        if (tooltip != null)
        {
            w -= 2;
            h -= 2;
        }
        super.sizeVertical(w, h);
    }

    public final void placeVertical(int x, int y)
    {
        if (tooltip != null)
        {
            x += 1;
            y += 1;
        }
        super.placeVertical(x, y);
    }

    public final class Tooltip
    {
        public String text;
        public short x, y;
        public short width, height;
        public Widget owner;

        {
            text = null;
            owner = TooltipItem.this;
        }

        public final void setPosition(short x, short y)
        {
            this.x = x;
            this.y = y;
        }

        public final void paintTooltip(GraphicsWrapper g)
        {
            short state = TooltipItem.this.getStyleState();
            int fillColor = owner.getStyleInt(0x8041, state);
            int borderColor = owner.getStyleInt(0x8040, state);
            int borderStyle = owner.getStyleInt(0x8044, state);
            int textColor = owner.getStyleInt(0x8048, state);
            int face = owner.getStyleInt(0x8047, state);
            // A negative fill color skips the background.
            if (fillColor >= 0)
            {
                g.setColor(fillColor);
                g.fillRect(x, y + 1, width, height - 1);
            }
            g.drawLine(x + 1, y, x + width - 2, y);
            g.setColor(borderColor);
            // The border is drawn 2 pixels taller than the tooltip.
            BorderedBox.drawBorder(g, x, y, width, height + 2, borderStyle);
            Widget.drawTextLine(g, text, x, y, width, height, 16, 8, face, textColor, false);
        }

        public final void measure()
        {
            int textColor = owner.getStyleInt(0x8048, (short)0);
            int face = owner.getStyleInt(0x8047, (short)0);
            BaseFont font = PageEngine.getHost().getFont(face, textColor);
            // Width is the text width plus 10; height is fixed at 21.
            width = (short)(font.stringWidth(text) + 10);
            height = 21;
        }
    }
}
