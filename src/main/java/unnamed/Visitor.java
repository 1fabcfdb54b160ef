/*
 * Interface with one method that visits an XFormsEvent object.
 */
package unnamed;

public interface Visitor {
    public void visit(XFormsEvent obj);

}
