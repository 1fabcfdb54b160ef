package unnamed;

/** A text field for user input
 */
public abstract class TextInputItem extends Item {

    /** Cursor position within the text
     */
    public int cursor;

    /** Maxium length of text allowed
     */
    public int maxLength = Integer.MIN_VALUE;

    /** Current text field state
     */
    public EditableTextBase buffer = null;

    /** Should we show the cursor ?
     */
    public boolean showCursor = false;

    /** Construct new text field
     */
    public TextInputItem(PageContext context, int id) {
        super(context, id, 1);
    }

    public final void update() {
        super.update();
    }

    /** Paint the item and its text
     */
    public void paint(GraphicsWrapper graphics) {
        super.paint(graphics);

        paintText(graphics, this.buffer);
    }

    /** Paint the text, scrolling it left only if the cursor
     * exceeds the bounds
     */
    public final void paintText(GraphicsWrapper graphics, EditableTextBase text) {

        int oldColor = graphics.getColor();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();

        // Get colors onto the screen
        int cursorColor = getStyleInt(32832, (short) 0);
        int textColor = getStyleInt(32840, (short) 0);
        int fontSize = getStyleInt(32839, (short) 0);

        // Work out max text width we're willing to paint (as total width)
        int textPaintableWidth = width - 8;
        int offsetX = x + 4;

        // Work out how far we'd have to offset what is being printed to see the last entered character
        int lastCharWidth;
        // A non-positive width for the character at the cursor, for example at the end of the
        // text, falls back to 8.
        if ((lastCharWidth = text.charWidth(this.cursor)) <= 0) {
            lastCharWidth = 8;
        }
        
        int cursorX;
        // Scrolls the text left so the cursor character ends at the right edge. Example: paintable
        // width 100, cursorX 120, char width 8 shifts the text 28 pixels left.
        if ((cursorX = text.offsetAt(0, this.cursor)) >= textPaintableWidth - lastCharWidth) {
            offsetX-= cursorX + lastCharWidth - textPaintableWidth;
        }

        // Render everything with a clip restricting it to the available area on the page
        graphics.clipRect(x + 4, y, textPaintableWidth, height);
        int extent = offsetX;

        // Display cursor if this field is selected
        if (this.active) {
            graphics.setColor(cursorColor);
            // Text metrics are set on the host before paintCaret runs.
            PageEngine.getHost().setTextMetrics(fontSize, textColor);

            // Work out x position of cursor
            if (cursorX == 0) {
                // If there is no text yet, then display cursor at the left of the text box
                cursorX = extent > offsetX ? extent : x + 4;
            } else {
                // Otherwise, display cursor at the end of the text already in it...
                cursorX = extent > offsetX ? extent + cursorX : offsetX + cursorX;
            }

            text.paintCaret(this.cursor, cursorX, y, this.showCursor, graphics);
        }

        // Display the text
        text.drawText(0, text.length(), offsetX, y, graphics);
        graphics.setColor(oldColor);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Moves the cursor to the end of the text
     */
    public void activate() {
        String text = getValue();

        if (this.maxLength != Integer.MIN_VALUE) {
            text.length();
        }

        // Assumes the buffer already exists, which onLayout, process or updateValue ensure.
        this.cursor = this.buffer.length();
        super.activate();
    }

    public void clearActive(boolean commit) {
        if (this.active) {
            // Forwards only while active.
            super.clearActive(commit);
        }
    }

    /** Process content of the text when it has been updated now
     */
    public void process(FormElement element, ViewState state,
                        CompactHashMap names, int position) {
        super.process(element, state, names, position);
        applyText(getValue());
    }

    /** Update this text field w/ some new text
     */
    public final void updateValue(String text) {

        super.updateValue(text);

        applyText(text);
    }

    /** Update text and truncate it if it is too long
     */
    public void applyText(String text) {
        // Runs first so that maxLength has been read before truncation.
        ensureBuffer();

        if (this.maxLength != Integer.MIN_VALUE && text.length() > this.maxLength) {
            // Example: maxLength 5 turns "abcdefgh" into "abcde".
            text = text.substring(0, this.maxLength);
        }

        if (this.buffer.toString() != text) {
            this.buffer.setText(text);
        }
    }

    public void onLayout() {

        super.onLayout();

        // create buffer and look for maximum length property
        ensureBuffer();
    }

    // create the text buffer on first use
    private void ensureBuffer() {

        // Created once. maxLength and the font and color styles are read only at that point.
        if (this.buffer == null) {
            // ensure max length of text defined
            maxLength = findIntValue(123);
            
            int fontSize;
            int textColor;
            textColor = getStyleInt(32840, (short) 0);
            fontSize = getStyleInt(32839, (short) 0);
            this.buffer = new EditableText("", fontSize, textColor);
        }
    }
}
