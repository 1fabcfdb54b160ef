package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Support for  text in different fonts beloging to the same line
 *
 */
public final class StyledText extends EditableText {

    /**
     * These are parallel lists: entry i holds the font and the starting text offset of segment i.
     * Offsets ascend, and the first is always 0.
     */
    private Vector styles = new Vector();
    private Vector styleOffsets = new Vector();

    /**
     * This is a cached current segment covering [segmentStart, segmentEnd), with font taken from
     * styles at segmentIndex.
     */
    private int segmentIndex;
    private int segmentStart;
    private int segmentEnd;


    public StyledText(String initialValue, int fontSize, int color) {
        //
        // Style the initial text chunk per the input
        //
        super(initialValue, fontSize, color);
        styles.addElement(BaseFont.getFont(fontSize, color));
        styleOffsets.addElement(new Integer(0));


        //
        // Start with the segment containing the first half-open interval
        // of the accrue text
        //
        segmentIndex = 0;
        segmentStart = 0;
        segmentEnd = text.length();
    }



    public final void append(String more, int fontSize, int color) {
        //
        // A new segment is started only if the new font's metrics differ from the last one.
        //
        BaseFont prevFont = (BaseFont) styles.lastElement();
        BaseFont newFont = BaseFont.getFont(fontSize, color);
        // Only size and color are compared. Appending in the same size and color extends the last
        // segment, so "xyz" plus "ab" stays one segment.
        if (prevFont.size != newFont.size ||
            prevFont.color != newFont.color) {
            //
            // Begin a new font segment
            //
            styles.addElement(newFont);
            // The offset is recorded before the append, so the new segment starts at the first
            // appended character.
            styleOffsets.addElement(new Integer(text.length()));
        }

        text.append(more);
    }

    //
    // Moves the current segment with respect to offset in the text
    // (Assumes that the current segment is properly set; parameter
    // tells where to start search)
    //

    private void seekSegment(int hint, int wantPos) {
        //
        // Typical incremental calls will be caught immediately;
        // but give up and search if there are long jumps
        //

        if (segmentStart <= wantPos && wantPos < segmentEnd) {
            return;
        }


        // The last offset not past wantPos becomes current. With offsets 0 and 5 and wantPos 7,
        // start becomes 5 and the loop ends, so the end is the text length.
        for (int i = hint; i < styleOffsets.size(); ++i) {
            //
            // Move forward till we bracket the wanted position
            //


            Integer nextOffset = (Integer) styleOffsets.elementAt(i);
            if (nextOffset.intValue() > wantPos) {
                //
                // Yes, this is the segment that contains the position.
                // Setup the segment parameters and we're done
                //
                segmentEnd = nextOffset;
                return;
            }
            //
            // Look at the next segment
            //
            segmentIndex = i;
            segmentStart = nextOffset;
            font = (BaseFont) styles.elementAt(i);
        }


        //
        // If we reach here, we've bracket the position at the tail of
        // text, but set the end offset to the end of text
        //
        segmentEnd = text.length();
    }

    public final int charWidth(int charIndex) {
        seekSegment(0, charIndex);
        char c = charAt(charIndex);
        return font.charWidth(c);
    }

    public final int offsetAt(int offset, int len) {
        int offsetPx = 0;
        int end = offset + len;
        if (end > text.length()) {
            end = text.length();
        }
        //
        // Ensure the segment is set correctly, meas the width segment by segment
        //

        seekSegment(0, offset);
        while (offset < end) {
            // Once the current segment reaches the end, the rest is measured with one font in a
            // single call.
            if (segmentEnd >= end) {
                //
                // Rest of string is in one segment,
                // so declare victory and exit
                //
                offsetPx += font.charsWidth(toCharArray(),
                                            offset,
                                            end - offset);
                break;
            }
            //
            // Longer than one segment, so increase width by one segment worth
            //
            int lenSegment = segmentEnd - offset;
            offsetPx += font.charsWidth(toCharArray(),
                                        offset,
                                        lenSegment);
            offset += lenSegment;
            // The search restarts from the current segment, because later positions can only lie
            // in it or in later segments.
            seekSegment(segmentIndex, offset);
        }
        return offsetPx;
    }

    public final void drawText(int offsetParam,
                               int lenParam,
                               int xParam,
                               int yParam,
                               GraphicsWrapper graphics) {
        int offset = offsetParam;
        int end = offset + lenParam;
        int xp = xParam;
        if (end > text.length()) {
            end = text.length();
        }
        seekSegment(0, offset);
        while (offset < end) {
            if (segmentEnd >= end) {
                //
                // Rest of string is in one segment,
                // so declare victory and exit
                //
                this.font.drawChars(toCharArray(), offset, end - offset, xp,
                                    yParam, Graphics.TOP | Graphics.LEFT, graphics);
                break;
            }
            //
            // Longer than one segment,
            // so draw one segment and continue with tail
            int lenSegment = segmentEnd - offset;
            this.font.drawChars(toCharArray(), offset, lenSegment,
                                xp, yParam, Graphics.TOP | Graphics.LEFT, graphics);
            // x advances by the drawn segment's width, so the next segment starts right after it.
            xp += this.font.charsWidth(toCharArray(), offset, lenSegment);
            offset += lenSegment;
            seekSegment(segmentIndex, offset);
        }
    }

    public final void setFont(BaseFont f) {
        //
        // Have the overall font set up as well
        //
        super.setFont(f);
        //
        // If we have only one style
        //
        if (styles.size() == 1) {
            //
            // No segmentation has occurred, so replace attached font
            // with the overall font at the cost of discarding offsets
            //
            styles.setSize(0);
            styles.addElement(f);
        }
    }
}
