/*
 * Provides a back button widget that passes activation to a handler and draws its label as
 * underlined text. onLayout must run before painting, because it fills in either `label` or
 * `labelField`, and paint and hasText read whichever of the two was set. When
 * `disabledWithoutHistory` is set and the browser has no pending navigation, paint draws nothing.
 * getKey looks up its key lazily and caches it in `cachedKey`.
 */
package unnamed;

public class BackButton extends Widget {

    // Notified on activation; a Widget or a PageContext.
    private Object handler;
    public String label;
    /**
     * Set only by onLayout when the node has no text of its own; while it is non-null, its current
     * value is shown instead of `label`.
     */
    private InputField labelField = null;

    // Set to true if this back button is to be disabled if
    // there is no history to go back.
    public boolean disabledWithoutHistory = false;

    /**
     * Cached value of the key that identifies the button.
     */
    public int cachedKey = Integer.MIN_VALUE;

    public BackButton(PageContext o) {
        super(o, 32799, 2);
    }

    public BackButton(PageContext o, Object handler, int k) {
        this(o);
        this.handler = handler;
        // If k is Integer.MIN_VALUE, getKey still looks the key up on first use.
        this.cachedKey = k;
    }

    /**
     *
     * Notify the handler to process the event
     *
     */
    public void onAction() {
        if (this.handler != null) {
            // A Widget handler gets onResize with this button's key, and a PageContext handler
            // gets onSoftKey; a handler of any other type is ignored.
            if (this.handler instanceof Widget) {
                ((Widget) this.handler).onResize(this.getKey());
            } else if (this.handler instanceof PageContext) {
                ((PageContext) this.handler).onSoftKey(this);
            }
        } else {
            // With no handler at all, activation falls back to the inherited reset.
            super.handleReset();
        }
    }

    public final void onLayout() {
        super.onLayout();

        // Pick up the text value (or the label field if it's not a value).
        label = TextUtil.getNodeString(this);
        // When a label field is found, `label` stays null; with neither text nor field it becomes
        // empty, so hasText returns false.
        if (label == null) {
            labelField = (InputField) findChildByNameIndex(32781);
            if (labelField == null) {
                label = "";
            }
        }
    }

    public final boolean hasText() {
        String textValue = labelField != null ? labelField.getValue() : label;
        if (textValue == null) {
            return false;
        }
        if (textValue.compareTo("") == 0) {
            return false;
        }
        return true;
    }

    public void paint(GraphicsWrapper graphics) {
        int textColor;
        int fontSize;

        // The inner test repeats the outer condition, so the message prints every time painting is
        // skipped.
        if (disabledWithoutHistory && !((PageContext) document).m_browser.hasPendingNavigation()) {
            if (disabledWithoutHistory) {
                System.out.println("Back button without history");
            }
            return;
        }
        textColor = getStyleInt(32840, (short) 0);
        fontSize = getStyleInt(32839, (short) 0);

        String textValue = labelField != null ? labelField.getValue() : label;
        if (textValue != null && textValue.length() > 0) {
            drawText(graphics, textValue, x, y + 1, width, height - 1,
                     16, 8, fontSize, textColor, false);
            drawUnderline(graphics, textColor);
        }
    }

    public void drawUnderline(GraphicsWrapper graphics, int underlineColor) {
        graphics.setColor(underlineColor);
        // The two lines make a two-pixel underline along the bottom edge; the upper line is
        // shortened by one pixel at each end.
        graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
        graphics.drawLine(x + 1, y + height - 2, x + width - 1, y + height - 2);
    }

    public void setLabel(String v) {
        this.label = v;
    }

    public final int getKey() {
        // Integer.MIN_VALUE means the key was not looked up yet; if findIntValue returns that
        // value too, the lookup repeats on every call.
        if (cachedKey == Integer.MIN_VALUE) {
            cachedKey = findIntValue(98);
        }
        return cachedKey;
    }

    public final boolean acceptsValue(int eventid) {
        // Only event 8 activates the button, and the event is never reported as consumed.
        if (eventid == 8) {
            onAction();
        }
        return false;
    }

    public final boolean hasContent() {
        return false;
    }
}
