/*
 * Navigation item of kind 2 whose run does nothing.
 */
package unnamed;

public final class PlaceholderAction extends NavigationItem {

	public PlaceholderAction(PageContext ctx, int targetId) {
		super(ctx, targetId, 2);
	}

	public final void runChildren() {
	}
}
