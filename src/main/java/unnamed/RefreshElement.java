/*
 * A form element that schedules itself on its page document as task 10 when it is attached, has an
 * ancestor form and a handler, and flags 0x20 and 0x40 are clear. The delay comes from the
 * handler's value. checkRefresh, restart and event 44 lead to scheduling; event 45 sets 0x40,
 * which blocks it.
 */
package unnamed;

import java.io.IOException;

public final class RefreshElement extends FormElement {
    public ValueProvider condition;

    public RefreshElement(PageContext javaClass) {
        super(javaClass, 41124, 0);
    }

    public final void checkRefresh() {
        String flagStr = this.getChildText(211);
        // A missing child value counts as true, so scheduling happens by default.
        if (TextUtil.isTrue(flagStr) || flagStr == null) {
            this.schedule();
        }
    }

    /**
     * Walks getTail links to the first node of type 0. A page context qualifies only if it is its
     * browser's current document; any other such node qualifies, and reaching null does not.
     */
    private boolean isTopLevel() {
        Node ancestor;
        for (ancestor = this; ancestor != null && ancestor.getType() != 0; ancestor = ancestor.getTail()) {
        }
        if (ancestor instanceof PageContext) {
            return ancestor == ((PageContext) ancestor).m_browser.document;
        }
        return ancestor != null;
    }

    private final void scheduleIfReady() {
        if (!this.isAttached()) return;
        if ((this.formFlags & 0x60) != 0) return;
        FormElement form = this.findAncestorForm();
        if (form == null) return;

        ViewState vs = new ViewState();
        form.writeTo(vs);

        // A null condition counts as satisfied; otherwise it is evaluated against the form state
        // just written into vs.
        if (this.condition == null || this.condition.evaluateBoolean(vs)) {
            this.schedule();
        }
    }

    private final void schedule() {
        if (!this.isAttached()) return;
        if ((this.formFlags & 0x60) != 0) return;
        FormElement form = this.findAncestorForm();
        if (form == null) return;

        ViewState vs = new ViewState();
        form.writeTo(vs);

        if (this.handler != null) {
            // The handler value is scaled by 1000 in fixed point and truncated, so 2.5 gives 2500.
            long delay = FixedPoint.multiply(((ValueProvider) this.handler).evaluateNumber(vs), FixedPoint.fromLong(1000L));
            long delayMs = FixedPoint.truncate(delay);
            ((PageContext) this.document).scheduleTask(this, 10, delayMs);
        }
    }

    public final void restart() {
        // 0x20 is cleared before the checks, so it is cleared even when nothing gets scheduled.
        this.formFlags &= ~0x20;
        if (!this.isTopLevel()) return;
        if ((this.formFlags & 0x40) != 0) return;

        this.dispatchEvent(Document.createGroup(43));
        this.scheduleIfReady();
    }

    public final void handleEvent(XFormsEvent xfe) {
        super.handleEvent(xfe);
        switch (xfe.code) {
            case 44: {
                this.formFlags &= ~0x40;
                this.schedule();
                break;
            }
            case 45: {
                this.formFlags |= 0x40;
            }
        }
    }

    public final void readFrom(StreamTreeReader reader) throws IOException {
        super.readFrom(reader);
        // The handler and the condition are read as object indices, in that order.
        this.handler = reader.getObject(reader.readShort());
        this.condition = (ValueProvider) reader.getObject(reader.readShort());
    }

    public final void writeTo(Serializer writer) throws IOException {
        super.writeTo(writer);
    }

    public final void copyFieldsTo(Node node) {
        super.copyFieldsTo(node);
        ((RefreshElement) node).condition = this.condition;
    }
}
