/*
 * Base form element for items that run an action when an event reaches them, with an enabled flag
 * that a bound script can switch off. visit runs performAction directly on the loader thread or
 * posts the item to the page engine otherwise. performAction wraps runChildren in a document batch
 * that is ended even if the action throws. process re-evaluates the script when the relevant flags
 * or pending names change.
 */
package unnamed;

import java.io.IOException;

public class NavigationItem extends FormElement implements Visitor {
    public boolean enabled = true;

    public NavigationItem(PageContext ui, int tag, int sign) {
        super(ui, tag, sign);
    }

    /**
     * The stop and cancel checks on children 65854 and 65855 run whether the action ran at once or
     * was posted; a disabled item skips both.
     */
    @Override
    public final void visit(XFormsEvent event) {
        PageEngine browser = ((PageContext) document).m_browser;
        if (!enabled) {
            return;
        }
        if (browser.isLoaderThread()) {
            performAction();
        } else {
            browser.post(this, 7);
        }
        if ("stop".equals(getChildText(65854))) {
            event.stopPropagation();
        }
        if ("cancel".equals(getChildText(65855))) {
            event.preventDefault();
        }
    }

    public void performAction() {
        ((PageContext) document).beginBatch();
        try {
            if (enabled) {
                runChildren();
                return;
            }
        } finally {
            ((PageContext) document).endBatch();
        }
    }

    /**
     * Default action: runs each enabled NavigationItem child recursively and ignores other
     * children.
     */
    public void runChildren() {
        Node child = null;
        for (child = getFirstChild(); child != null; child = child.getNext()) {
            if (child instanceof NavigationItem) {
                NavigationItem item;
                if ((item = (NavigationItem) child).enabled) {
                    item.runChildren();
                }
            }
        }
    }

    @Override
    public void process(FormElement root, ViewState frame, CompactHashMap names, int flags) {
        super.process(root, frame, names, flags);
        if ((adjustFlags(root, flags) & 0x2e) != 0 || TextUtil.containsAny(names, pendingNodes)) {
            applyScript(root, frame);
        }
    }

    public final void applyScript(FormElement root, ViewState frame) {
        if (handler instanceof ValueProvider) {
            root.writeTo(frame);
            frame.listener = this;
            pendingNodes = null;
            String text = ((ValueProvider) handler).evaluateString(frame);
            // Any result other than false or 0, including an empty string, leaves the item
            // enabled.
            enabled = !"false".equals(text) && !"0".equals(text);
        }
    }

    @Override
    public void readFrom(StreamTreeReader reader) throws IOException {
        super.readFrom(reader);
    }
}
