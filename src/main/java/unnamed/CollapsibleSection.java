package unnamed;

/**
 * Section whose children except the header can be shown or hidden.
 */
public final class CollapsibleSection extends ActivatableBox {

    private boolean collapsed = false; // expanded
    private AlwaysVisibleElement header;

    public CollapsibleSection(PageContext context) {
        super(context, 32807);
        this.active = true; // enforced visible !
    }

    public final void paint(GraphicsWrapper g) {
        if (!collapsed) {
            super.paintAll(g);
            
            // paint expaned form of the header
            if (header != null) {
                header.paint(g);
            }
        } else {
            super.paint(g); // simple paint call
        }
    }

    public final void buildChildren() {
        super.buildChildren();
        header = (AlwaysVisibleElement) findChildByNameIndex(32778);
        
        setChildrenExpanded(true);
    }

    public final void clearHovered() {
        // record state
        
        collapsed = false;

        super.clearHovered();
        selectedIndex = 0;

        // show all children
        setChildrenExpanded(true);
        Screen.getActiveMenu().refreshNow();
    }

    public final void setHovered() {

        collapsed = true;
        selectedIndex = 0;

        super.setHovered();

        // hide all children, leaving the header
        setChildrenExpanded(false);
        Screen.getActiveMenu().refreshNow();
    }

    private void setChildrenExpanded(boolean expanded) {
        Widget element;
        int size;
        for (int asciiChar = 0; asciiChar < (size = this.children.size()); asciiChar++) {
            if ((element = (Widget) children.elementAt(asciiChar)) != header) {
                element.visible = expanded;
            }
        }
    }

    public final boolean isEnabledState() {
        return false;
    }
}
