package unnamed;

import java.io.IOException;

// Referenced classes of package unnamed:
//            InputField, Screen, StyledText, Node, 
//            TextLayout, Widget, BaseFont, 
//            GraphicsWrapper, Serializer, StreamTreeReader

public final class FormattedText extends InputField {

    private StyledText styledText;
    private TextLayout layout;
    public int fgColor;
    public int bgColor;
    public int borderColor;
    public short savedState;
    public short state;

    public FormattedText(PageContext pagecontext, int i) {
        super(pagecontext, i);
        savedState = 0;
        state = 0;
    }

    public final void resizeTo(int width, int height) {
        super.resizeTo(width, height);
        init();
    }

    private boolean buildText() {
        short state = getStyleState();
        int fg = getStyleInt(32840, state);
        int font = getStyleInt(32839, state);
        styledText = new StyledText("", font, fg);
        Node root;
        if (value != null) {
            root = value;
        } else {
            root = this;
        }
        if (root != null) {
            collectText(root, font, fg);
        }
        return styledText.length() != 0;
    }

    private void collectText(Node node, int font, int fg) {
        styledText.append(node.getText(), font, fg);
        for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
            int childFont = font;
            int childFg = fg;
            if (child.getType() == 0x60000000) {
                styledText.append(child.getText(), childFont, childFg);
            } else if (child.getId() == 8518) {
                collectText(child, 121, childFg);
            } else if (child.getId() == 8524) {
                styledText.append("\u000B", childFont, childFg);
            } else if (child.getId() == 32840 || child.getId() == 32839) {
                Node styleNode;
                if ((styleNode = child.findChild(40)) != null) {
                    String attr = styleNode.getText();
                    if (child.getId() == 32840) {
                        if (attr.startsWith("#")) {
                            childFg = Integer.parseInt(attr.substring(1), 16);
                        }
                    } else if ("bold".equals(attr.toLowerCase())) {
                        childFont = 121;
                    } else if ("normal".equals(attr.toLowerCase())) {
                        childFont = 122;
                    }
                }
                if (child.isDirty()) {
                    styledText.append(child.getText(), childFont, childFg);
                } else {
                    collectText(child, childFont, childFg);
                }
            } else {
                collectText(child, childFont, childFg);
            }
        }

    }

    public final void init() {
        // no text or no room: nothing is drawn or scrolled
        state = 0;
        layout = null;
        if (!buildText()) {
            return;
        }
        short width;
        if ((width = (short) (this.width - 11 - 4)) < 0) {
            return;
        }
        state = savedState;
        layout = new TextLayout(styledText, width, height);
        layout.rewrap();
        if (hasAutoHeight()) {
            stateFlags |= 0x100;
            setHeight(layout.lineCount * 21);
            layout.setHeight(height);
            state = 0;
        }
        if (layout.lineCount <= layout.linesPerPage && state == 1) {
            state = 0;
        }
    }

    public final void ensureInitialized() {
        super.ensureInitialized();
        if ((stateFlags & 0x400) != 1024) {
            Screen screen;
            screen = (Screen) document.findFirstElement().findChildByNameIndex(32800);
            borderColor = lookupStyleInt(screen, 32847);
            fgColor = lookupStyleInt(screen, 32845);
            bgColor = lookupStyleInt(screen, 32846);
            stateFlags |= 0x400;
        }
    }

    public final void paint(GraphicsWrapper screen) {
        super.paintAll(screen);
        if (layout == null) {
            return;
        }
        short state = getStyleState();
        int fg = getStyleInt(32840, state);
        int font = getStyleInt(32839, state);
        int align;
        if ((align = getStyleInt(32837, state)) == 0x80000000) {
            align = 8;
        }
        layout.paint(screen, x + 2 + 1, y, BaseFont.getFont(font, fg), -1, false, align);
        if (this.state == 1 && layout.lineCount >= layout.linesPerPage) {
            Widget.drawItemScrollBar(screen, (x + width) - 5, y, height, layout.lineCount, layout.firstLine - 1, (layout.firstLine + layout.linesPerPage) - 2, 0, true, fgColor, bgColor, borderColor);
        }
    }

    public final boolean hasContent() {
        return (stateFlags & 0x100) == 0 && state == 1;
    }

    public final void setHovered() {
        if (!isHovered()) {
            setHoverFlag(true);
        }
    }

    public final void clearHovered() {
        if (isHovered()) {
            setHoverFlag(false);
        }
    }

    public final boolean acceptsValue(int value) {
        if (state == 0) {
            return false;
        }
        boolean result = false;
        switch (value) {
            case 1:
                result = layout.scrollUp();
                break;

            case 6:
                result = layout.scrollDown();
                break;
        }
        return result;
    }

    public final void setLabelText(String labelText) {
        super.setLabelText(labelText);
        init();
    }

    public final void writeTo(Serializer serializer) throws IOException {
    }

    public final void readFrom(StreamTreeReader reader) throws IOException {
        savedState = state = reader.in.readShort();
        super.readFrom(reader);
    }

}
