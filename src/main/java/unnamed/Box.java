/*
 * Lays out, paints and routes key navigation for a container widget whose children sit in one row
 * or one column. onLayout rebuilds the children Vector and soft-key slots from the node's child
 * nodes. layoutAt first sizes the children in two passes, fixed sizes before flexible shares, and
 * then positions them, because placement reads the sizes and the leftover space that sizing
 * stores. Navigation keeps one selected child by index and moves only across interactive children,
 * updating hover, Screen focus and the soft-key panel as the selection changes.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class Box
    extends Widget {

    /**
     * Index of the selected child in children, where -1 means none, so findNext then starts its
     * scan at index 0.
     */
    public int selectedIndex = -1;

    /**
     * Soft-key items stored at key minus one. Stays null when there is no slot child, and then
     * refreshSlots does nothing.
     */
    public BackButton[] slots = null;
    /**
     * Null until onLayout runs; paint, setLocked and the sizing passes read it without a null
     * check, so they need onLayout first.
     */
    public Vector children;

    /**
     * Value 1 lays children out left to right and any other value stacks them. Navigation uses UP
     * and DOWN only for value 2, and LEFT and RIGHT otherwise.
     */
    public short layoutMode;
    /**
     * Cache for hasContent: -1 not computed, 1 some child is interactive, 0 none.
     */
    public short visibleState = -1;

    public Box(PageContext ctx, int id, int type) {
        this(ctx, id, type, (short) 2);
    }

    public Box(PageContext ctx, int id, int type, short layoutMode) {
        super(ctx, id, type);
        this.layoutMode = layoutMode;
    }

    public void addChild(Widget child, int index) {
        children.addElement(child);
    }

    public void paint(GraphicsWrapper g) {
        super.paint(g);
        renderChildren(g, 0, 0);
    }

    public void renderChildren(GraphicsWrapper g, int x, int y) {
        int count = children.size();

        for (int i = 0; i < count; i++) {
            Widget child;
            child = (Widget) children.elementAt(i);
            child.paint(g);
        }
    }

    /**
     * The selected child gets the key first, so a nested box can consume it, and only if it
     * declines does this box move its own selection. Returns false when children is null, leaving
     * the key to the parent.
     */
    public boolean acceptsValue(int dir) {
        boolean handled = false;

        if (children != null) {
            Widget child;

            if ((child = getSelectedChild()) != null) {
                handled = child.acceptsValue(dir);
            }

            if (!handled) {
                handled = navigate(dir);
            }
        }

        return handled;
    }

    public boolean navigate(int dir) {
        Widget curChild = getSelectedChild();
        Widget nextChild = null;
        int delta = 0;

        // Example: in mode 2, DOWN gives delta 1 and a forward search, while LEFT gives delta 0,
        // so nothing is found and false is returned.
        if (layoutMode == 2) {
            if (dir == Canvas.UP) {
                delta--;
            } else if (dir == Canvas.DOWN) {
                delta++;
            }
        } else {
            if (dir == Canvas.LEFT) {
                delta--;
            } else if (dir == Canvas.RIGHT) {
                delta++;
            }
        }

        // The peek calls leave selectedIndex untouched, so at the first or last interactive child
        // the key is refused and an outer box can move instead.
        if (delta > 0) {
            nextChild = peekNext();
        } else if (delta < 0) {
            nextChild = peekPrevious();
        }

        if (nextChild != null) {
            // A current child that is not focusable consumes the key and keeps the selection where
            // it is.
            if ((curChild != null) && !curChild.isFocusable()) {
               return true;
            }

            if (delta > 0) {
                nextChild = selectNext();
            } else if (delta < 0) {
                nextChild = selectPrevious();
            }

            if (curChild != null) {
                curChild.clearHovered();
            }

            nextChild.setHovered();
            Screen.setFocused(nextChild);
            return true;
        }

        return false;
    }

    /**
     * While hovered with a selection, the selected child decides, so nested boxes answer for their
     * deepest selection.
     */
    public boolean isFocusable() {
        if (isHovered() && (selectedIndex < children.size())
                        && (getSelectedChild() != null)) {
            return getSelectedChild().isFocusable();
        }

        return super.isFocusable();
    }

    /**
     * Unhovering cascades to the selected child and takes this box's soft keys off the panel; when
     * the box is not hovered the call does nothing.
     */
    public void clearHovered() {
        if (isHovered()) {
            super.clearHovered();

            if (getSelectedChild() != null) {
                getSelectedChild().clearHovered();
            }

            clearSlots();
        }
    }

    /**
     * The first hover with no selection picks the first interactive child, and a later hover keeps
     * the old one. Focus goes straight to a non-box child, while a child box sets focus from its
     * own setHovered. Soft keys are installed last.
     */
    public void setHovered() {
        if (!isHovered()) {
            Widget child;
            super.setHovered();

            if (selectedIndex == -1) {
                child = selectNext();
            } else {
                child = getSelectedChild();
            }

            if (child != null) {
                child.setHovered();

                if (!(child instanceof Box)) {
                    Screen.setFocused(child);
                }
            }

            refreshSlots();
        }
    }

    /**
     * Hovers only the box itself, without hovering or focusing a child, installs its soft keys and
     * finds child by identity. Does nothing when already hovered, and leaves selectedIndex as it
     * was if child is absent.
     */
    public final void selectChild(Widget child) {
        if (!isHovered()) {
            super.setHovered();
            refreshSlots();

            if (children != null) {
                int count = children.size();

                for (int i = 0; i < count; i++) {
                    if (children.elementAt(i) == child) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Both slot methods get the handler from document, which must be a PageContext or the cast
     * fails.
     */
    public final void refreshSlots() {
        if (slots != null) {
            SoftKeyPanel panel;
            panel = ((PageContext) document).getFormHandlerOrCreate();
            panel.setItems(slots);
        }
    }

    public final void clearSlots() {
        SoftKeyPanel panel;
        panel = ((PageContext) document).getFormHandlerOrCreate();

        if (slots != null) {
            panel.removeItems(slots);
        }
    }

    /**
     * A fresh Vector keeps a repeated layout from adding every child a second time.
     */
    public final void onLayout() {
        super.onLayout();
        children = new Vector();
        buildChildren();
    }

    /**
     * Slot nodes go to slots. Nodes with id 32777 or 32776, lists, pickers and option lists stay
     * in the node tree but never enter children, so they are not sized, placed or navigated here.
     */
    public void buildChildren() {
        Node child;
        child = getFirstChild();
        int count = 0;

        while (child != null) {
            int id;

            // id 32799 marks a soft-key slot rather than a child widget
            if ((id = child.getId()) == 32799) {
                addSlot((BackButton) child);
            } else if (((((id != 32777) && (id != 32776))
                        && !(child instanceof LimitedSelectionList) && !(child instanceof PickerWidget) && !(child instanceof OptionList)) && acceptsChild(child))) {
                addChild((Widget) child, 0);
            }

            child = child.getNext();
        }
    }

    public boolean acceptsChild(Node newChild) {
        return newChild instanceof Widget;
    }

    /**
     * Keys 1 to 3 fill slots[key - 1], other keys are dropped, and a later slot with the same key
     * replaces the earlier one.
     */
    public final void addSlot(BackButton slot) {
        if (slots == null) {
            slots = new BackButton[3];
        }

        int key;

        if ((key = slot.getKey()) > 0) {
            if (key <= slots.length) {
                slots[key - 1] = slot;
            }
        }
    }

    /**
     * Also returns null when selectedIndex has been left past the end, for example after
     * removeChild.
     */
    public Widget getSelectedChild() {
        if (((children != null) && (selectedIndex >= 0))
                        && (selectedIndex < children.size())) {
            return(Widget) children.elementAt(selectedIndex);
        }

        return null;
    }

    public final Widget findFirstVisible() {
        if (children != null) {
            int count = children.size();

            for (int i = 0; i < count; i++) {
                Widget child;

                if ((child = (Widget) children.elementAt(i)).isInteractive()) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * The cached answer ignores later changes in children until resetVisibleCache runs.
     */
    public boolean hasContent() {
        if (visibleState == -1) {
            if (children != null) {
                int count = children.size();

                for (int i = 0; i < count; i++) {
                    Widget child;

                    if ((child = (Widget) children.elementAt(i)).isInteractive()) {
                        visibleState = 1;
                        break;
                    }
                }
            }

            if (visibleState == -1) {
                visibleState = 0;
            }
        }

        return visibleState == 1 ? true : false;
    }

    public final Widget selectNext() {
        return findNext(true);
    }

    public final Widget peekNext() {
        return findNext(false);
    }

    /**
     * Example: with selectedIndex 1, child 2 not interactive and child 3 interactive, this returns
     * child 3 and, when selecting, sets the index to 3. With no match it returns null and leaves
     * the index unchanged.
     */
    private Widget findNext(boolean doSelect) {
        Widget child = null;

        if (children != null) {
            int count = children.size();

            for (int i = selectedIndex + 1; i < count; i++) {
                if ((child = (Widget) children.elementAt(i)).isInteractive()) {
                    if (doSelect) {
                        selectedIndex = i;
                    }

                    return child;
                }

                child = null;
            }
        }

        return child;
    }

    public final Widget selectPrevious() {
        return findPrevious(true);
    }

    public final Widget peekPrevious() {
        return findPrevious(false);
    }

    /**
     * With selectedIndex 0 or -1 the loop never runs and null is returned.
     */
    private Widget findPrevious(boolean doSelect) {
        Widget child = null;

        if (children != null) {
            for (int i = selectedIndex - 1; i >= 0; i--) {
                if ((child = (Widget) children.elementAt(i)).isInteractive()) {
                    if (doSelect) {
                        selectedIndex = i;
                    }

                    return child;
                }

                child = null;
            }
        }

        return child;
    }

    /**
     * Sizing must come before setPosition, because placement reads child sizes and the leftover
     * stored in stateFlags and extraFlags.
     */
    public final void layoutAt(int x, int y, int parentWidth, int parentHeight) {
        ensureInitialized();
        placeAt(x, y, parentWidth, parentHeight);
        resizeTo(parentWidth, parentHeight);
        setPosition(x, y);
    }

    /**
     * The box's own width and height, not the parent's, are what the children then share.
     */
    public void resizeTo(int parentWidth, int parentHeight) {
        super.resizeTo(parentWidth, parentHeight);

        if (layoutMode == 1) {
            sizeHorizontal(width, height);
        } else {
            sizeVertical(width, height);
        }
    }

    /**
     * First pass: each visible child lays out its content and takes the full height unless that
     * height is fixed. A fixed-width child is resized and summed into fixedWidths; any other child
     * is counted in sizeChanged.
     */
    public final void sizeHorizontal(int parentWidth, int parentHeight) {
        Widget child;
        int fixedWidths = 0;
        int sizeChanged = 0;
        Enumeration items = children.elements();

        while (items.hasMoreElements()) {
            if ((child = (Widget) items.nextElement()).isCollapsed()) {
                continue;
            }

            child.layoutChildren(parentWidth, parentHeight);

            if (!child.hasFixedHeight()) {
                child.contentHeight = parentHeight;
            }

            if (child.hasFixedWidth()) {
                child.resizeTo(child.contentWidth, child.contentHeight);
                fixedWidths += child.contentWidth;
            } else {
                sizeChanged++;
            }
        }

        int childWidth = 0;

        // With auto width and no flexible child, or fixed widths wider than the box, the box takes
        // the sum of the fixed widths and flexible children get 0.
        if (hasAutoWidth() && ((sizeChanged == 0) || (fixedWidths > parentWidth))) {
            setWidth(fixedWidths);
        } else {
            int remainingSpace;
            childWidth = parentWidth;

            // Example: width 100, fixed 40 and two flexible children give 30 each, and the
            // remainder of an odd split is dropped. With no flexible child, the 60 left over goes
            // to extraFlags and flag 64 is set for placeHorizontal.
            if (((remainingSpace = childWidth - fixedWidths) > 0) && (sizeChanged == 0)) {
                stateFlags |= 64;
                extraFlags = (short) remainingSpace;
                childWidth = 0;
            } else if ((remainingSpace > 0) && (sizeChanged > 0)) {
                childWidth = remainingSpace / sizeChanged;
            } else {
                childWidth = 0;
            }
        }

        // Second pass gives flexible children their share, and the tallest child becomes the
        // height when that height is automatic.
        int maxHeight = 0;
        Enumeration items2 = children.elements();

        while (items2.hasMoreElements()) {
            if ((child = (Widget) items2.nextElement()).isCollapsed()) {
                continue;
            }

            if (!child.hasFixedWidth()) {
                child.contentWidth = childWidth;
                child.resizeTo(child.contentWidth, child.contentHeight);
            }

            if (child.contentHeight > maxHeight) {
                maxHeight = child.contentHeight;
            }
        }

        if (hasAutoHeight()) {
            setHeight(maxHeight);
        }
    }

    /**
     * Column form of sizeHorizontal: children stretch to the box width unless fixed, the rest of
     * the height is shared, leftover space is flagged with 32, and an automatic width becomes the
     * widest child.
     */
    public void sizeVertical(int parentWidth, int parentHeight) {
        Widget child;
        int fixedHeights = 0;
        int sizeChanged = 0;
        Enumeration items = children.elements();

        while (items.hasMoreElements()) {
            if ((child = (Widget) items.nextElement()).isCollapsed()) {
                continue;
            }

            child.layoutChildren(parentWidth, parentHeight);

            if (!child.hasFixedWidth()) {
                child.contentWidth = parentWidth;
            }

            if (child.hasFixedHeight()) {
                child.resizeTo(child.contentWidth, child.contentHeight);
                fixedHeights += child.contentHeight;
            } else {
                sizeChanged++;
            }
        }

        int childHeight = 0;

        if (hasAutoHeight() && ((sizeChanged == 0) || (fixedHeights > parentHeight))) {
            setHeight(fixedHeights);
        } else {
            int remainingSpace;
            childHeight = parentHeight;

            if (((remainingSpace = childHeight - fixedHeights) > 0) && (sizeChanged == 0)) {
                stateFlags |= 32;
                extraFlags = (short) remainingSpace;
                childHeight = 0;
            } else if ((remainingSpace > 0) && (sizeChanged > 0)) {
                childHeight = remainingSpace / sizeChanged;
            } else {
                childHeight = 0;
            }
        }

        int maxWidth = 0;
        Enumeration items2 = children.elements();

        while (items2.hasMoreElements()) {
            if ((child = (Widget) items2.nextElement()).isCollapsed()) {
                continue;
            }

            if (!child.hasFixedHeight()) {
                child.contentHeight = childHeight;
                child.resizeTo(child.contentWidth, child.contentHeight);
            }

            if (child.contentWidth > maxWidth) {
                maxWidth = child.contentWidth;
            }
        }

        if (hasAutoWidth()) {
            setWidth(maxWidth);
        }
    }

    public void setPosition(int x, int y) {
        super.setPosition(x, y);

        if (layoutMode == 1) {
            placeHorizontal(this.x, this.y);
        } else {
            placeVertical(this.x, this.y);
        }

        setLaidOut(true);
    }

    /**
     * When the box is taller than a child, bit 0x2 of the child's style value 32838 centres it and
     * bit 0x4 moves it to the bottom. With flag 64, the first child with bit 0x4 of value 32837 is
     * shifted by the whole leftover, or by the second half if an earlier 0x2 child took the first
     * half. Later children keep the shift but add no more. Example: with leftover 20, child A
     * (0x2) moves 10 and child B (0x4) a further 10.
     */
    public final void placeHorizontal(int startX, int startY) {
        Widget child;
        int middle = 0x40 & stateFlags;
        int done = 0;
        Enumeration items = children.elements();

        while (items.hasMoreElements()) {
            if ((child = (Widget) items.nextElement()).isCollapsed()) {
                continue;
            }

            int childY = startY;
            int axis;

            if (contentHeight > child.contentHeight) {
                if (((axis = child.styleIntForState(32838)) & 0x2) != 0) {
                    childY += (contentHeight - child.contentHeight) >> 1;
                } else if ((axis & 0x4) != 0) {
                    childY += contentHeight - child.contentHeight;
                }
            }

            if (middle != 0) {
                if (((axis = child.styleIntForState(32837)) & 0x4) != 0) {
                    startX += done != 0 ? extraFlags >> 1 : extraFlags;
                    middle = 0;
                } else if (((done == 0) && ((axis & 0x2) != 0))) {
                    startX += extraFlags >> 1;
                    done = 1;
                }
            }

            child.setPosition(startX, childY);
            startX += child.contentWidth;
        }
    }

    /**
     * Column form of placeHorizontal: value 32837 aligns across the width, and value 32838 with
     * flag 32 spreads the leftover height.
     */
    public void placeVertical(int startX, int startY) {
        Widget child;
        int middle = 0x20 & stateFlags;
        int done = 0;
        Enumeration items = children.elements();

        while (items.hasMoreElements()) {
            if ((child = (Widget) items.nextElement()).isCollapsed()) {
                continue;
            }

            int childX = startX;
            int axis;

            if (contentWidth > child.contentWidth) {
                if (((axis = child.styleIntForState(32837)) & 0x2) != 0) {
                    childX += (contentWidth - child.contentWidth) >> 1;
                } else if ((axis & 0x4) != 0) {
                    childX += contentWidth - child.contentWidth;
                }
            }

            if (middle != 0) {
                if (((axis = child.styleIntForState(32838)) & 0x4) != 0) {
                    startY += done != 0 ? extraFlags >> 1 : extraFlags;
                    middle = 0;
                } else if (((done == 0) && ((axis & 0x2) != 0))) {
                    startY += extraFlags >> 1;
                    done = 1;
                }
            }

            child.setPosition(childX, startY);
            startY += child.contentHeight;
        }
    }

    /**
     * Reaches only the widgets in children, not nodes that buildChildren skipped.
     */
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        int count = children.size();

        for (int i = 0; i < count; i++) {
            ((Widget) children.elementAt(i)).setLocked(locked);
        }
    }

    /**
     * onLayout gives the clone its own children Vector, built from its own child nodes.
     */
    public final void copyFieldsTo(Node clone) {
        super.copyFieldsTo(clone);
        ((Box) clone).onLayout();
    }

    public final void resetVisibleCache() {
        visibleState = -1;
    }

    /**
     * selectedIndex is not adjusted, so it may now name a different child or lie past the end.
     */
    public final Node removeChild(Node oldChild) {
        Node result = super.removeChild(oldChild);

        if (oldChild instanceof Widget) {
            children.removeElement(oldChild);
        }

        return result;
    }
}
