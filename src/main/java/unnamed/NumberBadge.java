/*
 * Shared digit badges 0 to 9, plus a blank one, each drawn as a filled box with a two-tone border
 * and its digit text, placed just left of a given x. Border shades are derived once for each base
 * colour and kept in a static cache.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A numbered BADGE.
 */
public final class NumberBadge extends InputField {

    /**
     * Regular values.
     */
    public static NumberBadge[] VALUES = {
            new NumberBadge(0), new NumberBadge(1), new NumberBadge(2),
            new NumberBadge(3), new NumberBadge(4), new NumberBadge(5),
            new NumberBadge(6), new NumberBadge(7), new NumberBadge(8),
            new NumberBadge(9), new NumberBadge(-1)
    };

    /**
     * Values 0 to 9 show that digit; -1 and any other negative show a single space.
     */
    public int digit = 0;

    /**
     * Maps a border colour to its lighter and darker shades. It is static and gains one entry for
     * each distinct colour drawn.
     */
    private static Hashtable cache = new Hashtable();

    /**
     * Constructs a number with the given digit.
     *
     * @param digit
     */
    private NumberBadge(int digit) {
        this(null, digit);
    }

    /**
     * Constructs a number with the given context and digit.
     *
     * @param context
     * @param digit
     */
    private NumberBadge(PageContext context, int digit) {
        super(context, 32779);
        this.digit = digit;
    }

    public final int findIntValue(int property) {
        switch (ConstantPool.lowBits13(property)) {
            case 60:
                return -3;
            case 61:
                return 0;
        }

        return super.findIntValue(property);
    }

    public final boolean isCollapsed() {
        return true;
    }

    public final String getValue() {
        if (digit == -1) {
            return " ";
        }
        else if (digit >= 0) {
            return String.valueOf(digit);
        }
        else {
            return " ";
        }
    }

    public final void paint(GraphicsWrapper gfx) {
    }

    private static void drawBorder
            (GraphicsWrapper gfx, int x, int y, int width, int height, int borderCol) {
        // Far edges are inclusive, so a 24-pixel box spans x to x + 23.
        int x2 = x + width - 1;
        int y2 = y + height - 1;

        Integer colorKey = new Integer(borderCol);
        int[] colors = (int[]) cache.get(colorKey);

        if (colors == null) {
            colors = new int[2];
            colors[0] = Widget.lighten(borderCol, 3);
            colors[1] = Widget.darken(borderCol, 3);
            cache.put(colorKey, colors);
        }

        // The lighter shade goes on the right and bottom edges, the darker one on the top and
        // left.
        gfx.setColor(colors[0]);
        gfx.drawLine(x2, y, x2, y2);
        gfx.drawLine(x, y2, x2, y2);

        gfx.setColor(colors[1]);
        gfx.drawLine(x, y, x2, y);
        gfx.drawLine(x, y, x, y2);
    }

    /**
     * Draws the element on the graphics context.
     *
     * @param g
     * @param x
     * @param y
     * @param width
     * @param col
     */
    public final void paint(GraphicsWrapper g, int x, int y, int width, int col) {
        String value = getValue();

        if ((value == null) || (value.length() == 0)) {
            return;
        }

        // The badge sits left of x, with its 24-pixel border starting 25 pixels before it; the
        // width argument serves as the box height.
        x -= 25;
        drawBorder(g, x, y, 24, width, col);

        // Steps inside the border so that the 22-pixel fill covers exactly x + 1 to x + 22,
        // between the two side edge lines.
        x++;
        g.setColor(col);
        g.fillRect(x, y + 1, 22, width - 2);

        drawText(g, value, x, y, 22, width, 16,
                8, 121, 0xffffff, false);
    }

}
