package unnamed;

/**
 * Text input that shows its characters as asterisks.
 */

public final class PasswordField extends MultiTapTextField {

    public PasswordField(PageContext p, int id) {
        super(p, id);
    }

    public final void paint(GraphicsWrapper g) {
        paintAll(g);
        // substitute all characters with asterisks
        StringBuffer sb = new StringBuffer();
        for (int i = 0, slen = buffer.length(); i < slen; ++i) {
            sb.append('*');
        }
        // on the active widget, allow the character at cursor to be read
        if (active && showCursor) {
            sb.deleteCharAt(cursor);
            sb.insert(cursor, buffer.charAt(cursor));
        }
        // continue as normal
        int textColor = getStyleInt(32840, (short) 0);
        int fontSize = getStyleInt(32839, (short) 0);
        paintText(g, new EditableText(sb.toString(), fontSize, textColor));
    }
}
