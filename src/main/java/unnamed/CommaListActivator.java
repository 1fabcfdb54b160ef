/*
 * Replaces the inherited child-running step. It reads child 101 as a comma-separated list of names
 * and looks each one up in the document. Matching ActivatableBox nodes are refreshed directly, and
 * a LimitedSelectionList is refreshed through its check box; names that resolve to nothing or to
 * other types are skipped.
 */
package unnamed;

public final class CommaListActivator extends NavigationItem {
    public CommaListActivator(PageContext ui, int tag) {
        super(ui, tag, 2);
    }

    public final void runChildren() {
        String text = getChildText(101);
        ActivatableBox poppedIndex = null;
        if (text == null) {
            return;
        }
        Tokenizer tokens = new Tokenizer(text, ",");
        while (tokens.hasMoreTokens()) {
            String str = tokens.nextToken();
            TreeNode node;
            if ((node = document.getNamed(str)) == null) {
                continue;
            }
            if (node instanceof ActivatableBox) {
                ((ActivatableBox) node).refreshNow();
                continue;
            }
            if (node instanceof LimitedSelectionList && (poppedIndex = ((LimitedSelectionList) node).getCheckBox()) != null) {
                poppedIndex.refreshNow();
                continue;
            }
        }
    }
}
