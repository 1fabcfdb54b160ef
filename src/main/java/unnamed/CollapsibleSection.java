package unnamed;

/**
 * Section whose children except the header can be shown or hidden.
 */
public final class CollapsibleSection extends ActivatableBox {

    private boolean expanded = false;
    private AlwaysVisibleElement header;

    public CollapsibleSection(PageContext context) {
        // The section is forced active, so it always stays visible itself; only its non-header
        // children are hidden.
        super(context, 32807);
        this.active = true; // enforced visible !
    }

    public final void paint(GraphicsWrapper g) {
        // When collapsed, the base paintAll runs first and the header is painted again on top of
        // it.
        if (!expanded) {
            super.paintAll(g);
            
            // paint the closed form: the header only
            if (header != null) {
                header.paint(g);
            }
        } else {
            super.paint(g); // simple paint call
        }
    }

    public final void buildChildren() {
        super.buildChildren();
        // The header must be found before setChildrenCollapsed runs, because that loop skips only
        // the child identical to it. If no such child exists, every child is hidden.
        header = (AlwaysVisibleElement) findChildByNameIndex(32778);
        
        setChildrenCollapsed(true);
    }

    public final void clearHovered() {
        // record state
        
        expanded = false;

        super.clearHovered();
        selectedIndex = 0;

        // hide all children, leaving the header
        setChildrenCollapsed(true);
        Screen.getActiveMenu().refreshNow();
    }

    public final void setHovered() {

        expanded = true;
        selectedIndex = 0;

        super.setHovered();

        // show all children
        setChildrenCollapsed(false);
        Screen.getActiveMenu().refreshNow();
    }

    private void setChildrenCollapsed(boolean collapsed) {
        Widget element;
        for (int i = 0; i < this.children.size(); i++) {
            if ((element = (Widget) children.elementAt(i)) != header) {
                element.collapsed = collapsed;
            }
        }
    }

    /**
     * Never reports collapsed. Only the children flagged by setChildrenCollapsed are hidden.
     */
    public final boolean isCollapsed() {
        return false;
    }
}
