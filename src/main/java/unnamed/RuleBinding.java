/*
 * Rule attached to one node, where data is a ValueProvider whose result sets a property of target.
 * Kinds 0 to 3 evaluate a boolean into the target's readonly, relevant, required or valid state.
 * Kind 4 evaluates a string into the text of the target's anchor. Dependencies pushed through
 * addDependency are kept in pending, and evaluate reruns the rule only when the touched set meets
 * them. The binding passes itself to the provider as the ItemHolder.
 */
package unnamed;

public final class RuleBinding implements ItemHolder {
   public byte kind;
   public Node target;
   public Object data;
   /**
    * The high 16 bits are the size and the low 16 bits the position, so 0x00030002 gives size 3
    * and position 2.
    */
   public int packedValue;
   public ListCell pending;

   public RuleBinding(byte kind, Node target, Object data, int id) {
      this.kind = kind;
      this.target = target;
      this.data = data;
      this.packedValue = id;
   }

   public final int getSize() {
      return this.packedValue >>> 16;
   }

   public final int getPosition() {
      return this.packedValue & '\uffff';
   }

   public final Node getItem() {
      return this.target;
   }

   public final ItemHolder getParent() {
      return this;
   }

   public final void addDependency(Node item) {
      // Each new dependency is prepended, so the most recent one comes first.
      this.pending = new ListCell(item, this.pending);
   }

   public final void addIndexDependency(String label) {
   }

   public final boolean collectsDependencies() {
      return false;
   }

   public final void applyTo(ItemHolder h) {
      if (this.kind == 4) {
         String text = ((ValueProvider)this.data).evaluateString(h);
         Node anchor = TextUtil.findAnchor(this.target);
         anchor.setText(text);
      }

   }

   public final void evaluate(ObjectSet touched) {
      // Kind 4 also reruns when the target or its anchor was touched, even with no recorded
      // dependency. pending is cleared before the provider is evaluated.
      if (TextUtil.containsAny(touched, this.pending) || this.kind == 4 && (touched.contains(this.target) || touched.contains(TextUtil.findAnchor(this.target)))) {
         this.pending = null;
         boolean bval = this.kind != 4 ? ((ValueProvider)this.data).evaluateBoolean(this) : false;
         switch(this.kind) {
            case 0:
               this.target.setReadonly(bval);
               break;
            case 1:
               this.target.setRelevant(bval);
               break;
            case 2:
               this.target.setRequired(bval);
               break;
            case 3:
               this.target.setValid(bval);
               break;
            case 4:
               String text = ((ValueProvider)this.data).evaluateString(this);
               Node anchor;
               // The text is written only when it differs, and nothing happens when the target has
               // no anchor.
               if ((anchor = TextUtil.findAnchor(this.target)) != null && !text.equals(anchor.getText())) {
                  anchor.setText(text);
               }
         }

      }
   }

   public final boolean equals(Object obj) {
      // Identity is target plus kind, matching hashCode, so a hash-based set holds at most one
      // rule of each kind per node.
      return ((RuleBinding)obj).target == this.target && ((RuleBinding)obj).kind == this.kind;
   }

   public final int hashCode() {
      return this.kind ^ this.target.hashCode();
   }
}
