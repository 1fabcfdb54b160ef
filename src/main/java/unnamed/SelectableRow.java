/*
 * Row container that forwards hover changes to its child box and paints its own background with
 * the child's mark width left out.
 */
package unnamed;

/** Container row whose hover state is passed on to its child */
public final class SelectableRow extends ContainerBox {

    public SelectableRow(PageContext context, int id) {
        super(context, id, 32824);
    }

    /**
     * The child is hovered on every call, but the row's own flag and slots change only when it was
     * not hovered before.
     */
    public final void setHovered() {
        // get the child
        Box box;
        if ((box = this.child) != null) {
            box.setHovered();
        }

        if (!this.isHovered()) {
            this.setHoverFlag(true);
            this.refreshSlots();
        }
    }

    /**
     * Reverse order of setHovered: the row clears its own flag and slots first, then the child.
     */
    public final void clearHovered() {
        if (this.isHovered()) {
            this.setHoverFlag(false); // no longer focused
            this.clearSlots();
        }

        Box box;
        if ((box = this.child) != null) {
            box.clearHovered();
        }
    }

    public final void buildChildren() {
        if (findChild(32773) != null) {
            this.policy = 32773; // scroling list
        }
        super.buildChildren();
        this.child.setMarked(true);
        
    }

    public final void paint(GraphicsWrapper g) {

        short flags;
        flags = this.getStyleState();
        // Tiled image and fill stop short by the child's mark width, while the border spans the
        // whole row.
        byte inset = this.child.markWidth;

        drawTiledImage(g, this.x, this.y, this.width - inset, this.height, flags);
        drawFill(g, this.x, this.y, this.width - inset, this.height, flags);
        drawBorder(g, this.x, this.y, this.width, this.height, flags);
        paintLines(g);
    }

}
