/*
 * When the child text with id 111 is absent, this shows the browser's exit popup; when that text
 * is present, it exits the host immediately.
 */
package unnamed;

public final class BackOrExitCommand extends NavigationItem {

    public BackOrExitCommand(PageContext pagecontext, int i) {
        super(pagecontext, i, 2);
    }

    public final void runChildren() {
        String title;
        if ((title = getChildText(111)) == null) {
            ((PageContext) document).m_browser.showExitPopup();
            return;
        } else {
            PageEngine.getHost().exit();
            return;
        }
    }
}
