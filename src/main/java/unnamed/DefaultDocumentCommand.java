/*
 * Loads the browser's start page. If that throws an IOException, it sends an abort to the engine
 * from getEngine and reports the error, and the exception does not propagate to the caller.
 */
package unnamed;

import java.io.IOException;

public final class DefaultDocumentCommand extends NavigationItem {

    public DefaultDocumentCommand(PageContext pagecontext) {
        super(pagecontext, 32858, 6);
    }

    public final void runChildren() {
        PageContext pagecontext = (PageContext) document;
        try {
            pagecontext.m_browser.loadStartPage();
            return;
        } catch (IOException ioexception) {
            DependencyResolver engine = getEngine();
            getValue();
            DependencyResolver.sendAbort(engine);
            PageEngine.reportError(ioexception, "Could not load  default document");
            return;
        }
    }
}
