package unnamed;

/** <code>BorderedBox</code> displays its label text inside a box with a border.
 * On receiving input 8 it activates.
 */
public final class BorderedBox extends Widget {
        
    private String value = null;
    
    /** Used instead of value if the label was a widget reference. */
    private InputField labelField = null;
    
    public BorderedBox(PageContext owner, int id) {
        super(owner, id, 2);
    }

    public final void onLayout() {
        super.onLayout();
        value = TextUtil.getNodeString(this);
        if (value == null) {
            labelField = (InputField) findChildByNameIndex(32781);
            if (labelField == null) {
                value = "";
            }
        }
    }

    public final void paint(GraphicsWrapper graphics) {
        // Alignment of the label, 16 and 8 unless styled
        int align = getStyleInt(32837, (short) 0);
        int valign = getStyleInt(32838, (short) 0);
        // Integer.MIN_VALUE means the style is unset, so alignment falls back to 16 and 8, the
        // same pair BackButton passes to drawText.
        if (align == Integer.MIN_VALUE) {
            align = 16;
        }
        if (valign == Integer.MIN_VALUE) {
            valign = 8;
        }
        // The base paint runs first so the label is drawn over whatever it paints.
        super.paint(graphics);
        drawLabel(graphics, labelField != null ? labelField.getValue() : value,
                align, valign, false);
    }
    
    /**
     * Draw the text label for the button.
     *
     * @param graphics
     */
    public final void drawLabel(GraphicsWrapper graphics, String label, int align, int valign,
                                    boolean noClip) {
        // Color and size follow the current style state, whereas the alignment in paint is looked
        // up with state 0.
        short state = getStyleState();
        final int textColor = getStyleInt(32840, state);
        final int fontSize = getStyleInt(32839, state);
        drawText(graphics, label, x, y - 2, width, height, align, valign, fontSize, textColor, noClip);
    }
    
    public final void drawFill(GraphicsWrapper graphics,
                               int x,
                               int y,
                               int w,
                               int h,
                               short stateMask) {
        // We inset the fill so that the border is visible
        super.drawFill(graphics, x + 1, y + 1, w - 2, h - 2, stateMask);
    }

    public final void drawBorder(GraphicsWrapper graphics,
                                 int xParam,
                                 int yParam,
                                 int wParam,
                                 int hParam,
                                 short stateMask) {
        final int cornerStyle = 0;
        final int lineColor;
        int c;
        // The first style color is used when set; otherwise the second one is used.
        if ((c = getStyleInt(32836, stateMask)) != Integer.MIN_VALUE) {
            lineColor = c;
        } else {
            lineColor = getStyleInt(32833, stateMask);
        }
        drawBorder(graphics, xParam, yParam, wParam, hParam, lineColor);
    }
    
    public static void drawBorder(GraphicsWrapper graphics,
                           int xParam,
                           int yParam,
                           int wParam,
                           int hParam,
                           int lineColor
                           ) {

        // Inner corner and size of the box
        int x = xParam + 1;
        int y = yParam + 1;
        int w = wParam - 2;
        int h = hParam - 2;

        // Draw the border with width 2
        if (lineColor > -1) {
            graphics.setColor(lineColor);
            // Draw the four sides twice, one pixel apart
            for (byte xx = 0; xx < 2; ++xx) {
                graphics.drawLine(x + xx, yParam + xx, xParam + w - xx, yParam + xx);
                graphics.drawLine(xParam + xx, y + 1 + xx, xParam + xx, yParam + h - xx);
                graphics.drawLine(x + xx, y + h - xx, xParam + w - xx, y + h - xx);
                graphics.drawLine(x + w - xx, y + xx, x + w - xx, yParam + h - xx);
            }
        }
    }

    public final boolean acceptsValue(int eventid) {
        if (eventid == 8) {
            // Event 8 resets the box and reports true; every other event reports false.
            handleReset();
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasContent() {
        return true;
    }

    public final void setPosition(int xVal, int yVal) {
        // We leave space for the border
        
        setBounds(xVal + TextUtil.extractByte(borderFlags, 0) + 2,
                  yVal + TextUtil.extractByte(borderFlags, 1) + 2, width - 4, height - 4);
    }
}
