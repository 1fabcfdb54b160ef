package unnamed;

/**
 * A form element that takes its text from its handler.
 */
public final class TextAnchor extends FormElement {

    /**
     * Constructs a form element with the context and id.
     * 
     * @param context
     * @param id
     */
    public TextAnchor(PageContext context, int id) {
        super(context, id, 2);
    }

    public final void process
            (FormElement p, ViewState s, CompactHashMap namespaces, int depth) {
        super.process(p, s, namespaces, depth);

        int propertyMask = adjustFlags(p, depth);

        // Re-links when any masked flag is set or a pending node appears in namespaces.
        if ((propertyMask & 0x2e) != 0
                || TextUtil.containsAny(namespaces, pendingNodes)) {
            attachLink(p, s);
        }
    }

    /**
     * Attach the link to listener given the value.
     */
    private void attachLink(FormElement p, ViewState s) {
        if (!(handler instanceof ValueProvider)) {
            return;
        }

        // Parent state and this listener are set before evaluation; pendingNodes is cleared once
        // handled.
        p.writeTo(s);
        s.listener = this;
        pendingNodes = null;

        String newRef =
                ((ValueProvider) handler).evaluateString(s);

        // A null or empty result keeps the previous data.
        if (newRef != null && newRef.length() > 0) {
            data = newRef;
        }
    }

    public final String getText() {
        if (isDirty()) {
            return super.getText();
        }

        // When not dirty, the text comes from the first child, or null when there is none.
        Node child;
        if ((child = getFirstChild()) != null) {
            return child.getText();
        }

        return null;
    }

}
