/*
 * Wraps a Box so that painting, hover changes, content and value acceptance take effect only while
 * active is true. activate sets the flag, lays the box out if needed and then hovers. deactivate
 * clears hover before it drops the flag.
 */
package unnamed;

public class ActivatableBox extends Box {

    public boolean active = false;

    public ActivatableBox(PageContext context, int id) {
        this(context, id, 0, (short) 2);
    }

    public ActivatableBox(PageContext context, int id, int type, short layoutMode) {
        super(context, id, type, layoutMode);
    }

    public void activate() {
        // Set before refresh and setHovered, because setHovered does nothing while the box is
        // inactive.
        active = true;

        refresh();
        setHovered();
    }

    public void deactivate() {
        // Must run before the flag is cleared, because clearHovered is ignored once the box is
        // inactive.
        clearHovered();
        active = false;
    }

    public void refresh() {
        if (!isLaidOut()) {

            PageEngine.getHost().beginUpdate();

            layoutAt(x, y, width, height);

            PageEngine.getHost().endUpdate();
        }
    }

    public final void refreshNow() {
        // Clearing the laid-out flag makes refresh call layoutAt even if the box was already laid
        // out.
        super.setLaidOut(false);
        refresh();
    }

    public void setHovered() {
        if (active) {
            super.setHovered();
        }
    }

    public void clearHovered() {
        if (active) {
            super.clearHovered();
        }
    }

    public final boolean hasContent() {
        if (active) {
            return super.hasContent();
        }
        else {
            return false;
        }
    }

    public void paint(GraphicsWrapper g) {
        if (active) {
            super.paint(g);
        }
    }

    public final boolean acceptsValue(int mask) {
        if (active) {
            return super.acceptsValue(mask);
        }

        return false;
    }

}
