/*
 * Navigation item that, when run, labels the progress dialog with a child's text and asks the page
 * engine to process navigation; an I/O failure sends an abort to the resolver and reports the
 * error. After publishing its state, it marks the nearest node with id 32799 along the tail chain.
 */
package unnamed;

import java.io.IOException;

public final class BackAction extends NavigationItem {

	public BackAction(PageContext ctx) {
		super(ctx, 32809, 0);
	}

	/**
	 * Follows getTail() links until a node with id 32799 is found. That node is cast to BackButton
	 * and flagged; with no such node nothing changes.
	 */
	private void flagBackTarget() {
		Node node = getTail();
		while (node != null && node.getId() != 32799) {
			node = node.getTail();
		}

		if (node != null && node.getId() == 32799) {
			BackButton button = (BackButton) node;
			button.disabledWithoutHistory = true;
		}
	}

	public final void runChildren() {
		PageContext pctx;
		PageEngine engine = (pctx = (PageContext) document).m_browser;

		try {
			String label = getChildText(108);
			ProgressDialog.getInstance().setLabel(label);
			engine.processNavigation();
		} catch (IOException e) {
			DependencyResolver resolver = getEngine();
			getValue();
			DependencyResolver.sendAbort(resolver);
			PageEngine.reportError(e, "Could not go back");
		}
	}

	public final void publishState() {
		// The parent's state is published first, and the back target is flagged after it.
		super.publishState();
		flagBackTarget();
	}
}
