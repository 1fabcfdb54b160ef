/*
 * A widget whose label shows either its bound value or the text of the anchor TextUtil finds for
 * it. During form processing the label is re-evaluated through the handler when relevant changes
 * are reported. Auto-submit drawing comes from a child node's text.
 */
package unnamed;

public class InputField extends Widget
{
  private boolean autoSubmit = false;
  
  public InputField(final PageContext pageContext, final int n) {
    super(pageContext, n, 2);
  }
  
  public void onLayout() {
    super.onLayout();
    final Node child;
    // Only the exact text "true" in the child with id 103 turns autoSubmit on; any other text
    // turns it off, and a missing child keeps the last value.
    if ((child = this.findChildById(103)) != null) {
      this.autoSubmit = "true".equals(child.getText());
    }
  }
  
  public void paint(final GraphicsWrapper graphicsWrapper) {
    super.paint(graphicsWrapper);
    final String value;
    if ((value = this.getValue()) == null || value.length() == 0) {
      return;
    }
    this.drawLabel(graphicsWrapper, value, this.autoSubmit);
  }
  
  public boolean acceptsValue(final int n) {
    return false;
  }
  
  public String getValue() {
    if (this.hasBinding()) {
      return super.getValue();
    }
    final Node anchor;
    if ((anchor = TextUtil.findAnchor(this)) != null) {
      return anchor.getText();
    }
    return "";
  }
  
  public boolean hasContent() {
    return false;
  }
  
  public final void process(final FormElement formElement, final ViewState viewState, final CompactHashMap compactHashMap, final int n) {
    if (this.hasBinding()) {
      // Bound fields defer to the base class, with bit 0x40 of the flags cleared.
      super.process(formElement, viewState, compactHashMap, n & 0xFFFFFFBF);
      return;
    }
    if (this.handler != null) {
      // Flag bit 0 resets the label and the pending nodes instead of evaluating.
      if ((n & 0x1) != 0x0) {
        this.setLabelText("");
        this.pendingNodes = null;
      }
      else {
        // Evaluates only when adjustFlags reports any of bits 0x2E or the changed nodes include a
        // pending one. The form state is written into viewState first, so the handler computes the
        // label from current values.
        if ((this.adjustFlags(formElement, n) & 0x2E) != 0x0 || TextUtil.containsAny(compactHashMap, this.pendingNodes)) {
          this.pendingNodes = null;
          formElement.formFlags &= 0xFFFFFBFF;
          formElement.writeTo(viewState);
          viewState.listener = this;
          this.setLabelText(((ValueProvider)this.handler).evaluateString(viewState));
        }
      }
    }
    this.propagate(formElement, viewState, compactHashMap, n);
  }
  
  public final void onChanged() {
    super.onChanged();
    this.setLabelText(this.getValue());
  }
}
