/*
 * Shows a long item list through a small, recycled set of row widgets. metrics holds every item
 * node, children holds visibleCount rows, and topIndex is the item shown in row 0. process
 * re-evaluates the items, resizes the selection model and calls refresh, which grows or shrinks
 * the rows and binds each to item topIndex plus its position. Key scrolling rotates one row from
 * one end to the other, so only the moved row is rebound.
 */
package unnamed;

import java.io.IOException;

public final class WindowedItemList extends ScrollableList {
    public boolean wrap = false;
    /**
     * Holds the item count in the high 16 bits and the item index in the low 16, as bindItem packs
     * it; 12 items at index 3 give 0x000C0003.
     */
    public int packedRange;
    private NodeArray metrics;
    private short visibleCount = 0;
    private ViewState painter = new ViewState();

    public WindowedItemList(PageContext ctx, int id) {
        this(ctx, id, 2, (short) 2);
    }

    private WindowedItemList(PageContext ctx, int id, int type, short layoutMode) {
        super(ctx, id, type, layoutMode);
    }

    /**
     * Clears bit 0x20, which process sets, whenever the bound node or packed range changes.
     */
    public final void setParent(Node node, int i) {
        if (node != super.value || packedRange != i) {
            formFlags &= ~0x20;
        }
        super.setParent(node, i);
    }

    public final void writeTo(ViewState frame) {
        frame.setNode(super.value, packedRange & 0xffff, packedRange >>> 16);
    }

    public final void process(FormElement root, ViewState frame, CompactHashMap names, int flags) {
        formFlags |= 0x20;
        NodeArray old = metrics;
        metrics = evaluate(root, frame, names, flags, metrics, false);
        if (metrics != null) {
            if (super.model.length != metrics.count) {
                topIndex = 0;
                // after an insert or delete the index is the first row that changed: the inserted node, or the one now at the deleted place
                int changed = 0;
                while (old != null && changed < old.count && old.get(changed) == metrics.get(changed)) {
                    changed++;
                }
                super.model.setLength(metrics.count);
                super.model.select(Math.min(changed, metrics.count - 1));
            }
        }
        if (metrics != null) {
            // With wrap set, or before any row count is known, every item gets its own row;
            // otherwise the count set by computeIndex is kept.
            if (wrap || visibleCount == 0) {
                visibleCount = (short) metrics.count;
            }
            refresh(flags);
        }
    }

    public final int getSize() {
        if (metrics != null) {
            return metrics.count;
        }
        return 0;
    }

    public final boolean isItemSelectable(int i) {
        return metrics.get(i).isVisible();
    }

    public final Widget lookupItem(int i) {
        return (Widget) children.elementAt(i - topIndex);
    }

    public final int getVisibleSpan(int available) {
        return computeIndex(available, false);
    }

    /**
     * Returns the index of the last row whose running height, including border bytes 1 and 3, fits
     * in height, or 0 if none fits; it may also resize the rows. When space is left and items
     * remain, it estimates extra rows from row 0, refreshes, and reruns once with computeOnly set
     * so it cannot loop. Example: height 100 with three rows of 20 sums to 60, giving 3 + 40/20 =
     * 5 rows; the rerun's five rows total 100, which fits, so it returns 4.
     */
    private int computeIndex(int height, boolean computeOnly) {
        Widget child;
        if (children.size() == 0) {
            return 1;
        }
        int sum = 0;
        int result = 0;
        int count = children.size();
        for (int i = 0; i < count; i++) {
            child = (Widget) children.elementAt(i);
            if ((sum += (short) (child.height + (TextUtil.extractByte(child.borderFlags, 1) + TextUtil.extractByte(child.borderFlags, 3)))) > height) {
                break;
            }
            result = i;
        }
        int shown = result + 1;
        int total = metrics != null ? metrics.count : 0;
        if (shown > total) {
            shown = total;
        } else if (!computeOnly && shown != total && height > sum) {
            child = (Widget) children.elementAt(0);
            short step = (short) (shown + (height - sum) / (short) (child.height + (TextUtil.extractByte(child.borderFlags, 1) + TextUtil.extractByte(child.borderFlags, 3))));
            if (visibleCount != step && step != shown) {
                visibleCount = step;
                refresh(4);
                return computeIndex(height, true);
            }
        }
        // Keeps the selected item inside the window: with selection 7 and result 4 the top may be
        // 3 to 7, so a topIndex of 2 becomes 3.
        int top = super.model.index - result;
        if (topIndex < top || topIndex > top + result) {
            topIndex = top;
        }
        if (shown != visibleCount) {
            visibleCount = (short) shown;
            refresh(4);
        }
        return result;
    }

    /**
     * Without a fixed height, shrinks height to the item count times row 0's height when that is
     * smaller and returns the freed amount; 3 items of 20 in a height of 100 leave 60 and return
     * 40.
     */
    public final short getOverflowSize() {
        short overflow = 0;
        if (!hasFixedHeight()) {
            int total = metrics != null ? metrics.count : 0;
            if ((total *= ((Widget) children.elementAt(0)).height) < height) {
                overflow = (short) (height - total);
                height = (short) total;
            }
        }
        return overflow;
    }

    public final void swapItems(int from, int to) {
        if (metrics != null) {
            metrics.swap(from, to);
        }
    }

    /**
     * Rotates the rows by one for single-step scrolling, after the caller has adjusted topIndex.
     * Direction 0 moves the last row to the front and rebinds it to topIndex; direction 1 moves
     * the first row to the end and rebinds it to the last visible item.
     */
    private void shift(byte b) {
        int i = 0;
        GuardedElement row;
        switch (b) {
            case 0:
                i = children.size() - 1;
                row = (GuardedElement) children.elementAt(i);
                children.removeElement(row);
                children.insertElementAt(row, 0);
                updateItem(0, 4);
                if (renderer != null) {
                    renderer.onPaintRow(row, topIndex);
                    return;
                }
                break;

            case 1:
                i = children.size() - 1;
                row = (GuardedElement) children.elementAt(0);
                children.removeElement(row);
                children.addElement(row);
                updateItem(i, 4);
                if (renderer != null) {
                    renderer.onPaintRow(row, i + topIndex);
                    return;
                }
                break;
        }
    }

    /**
     * New rows are deep copies of row 0 inserted at the front, so at least one row must already
     * exist; shrinking removes rows from the end but keeps at least one.
     */
    private synchronized void refresh(int flags) {
        if (children.size() < visibleCount) {
            int d = visibleCount - children.size();
            for (int i = 0; i < d; i++) {
                Widget child;
                child = ((Widget) ((Widget) children.elementAt(0)).deepCopy(true));
                addChild(child, 0);
                attachChild(child);
            }
        } else if (visibleCount < children.size()) {
            int extras = children.size() - visibleCount;
            for (int i = 0; i < extras && children.size() > 1; i++) {
                Widget last = (Widget) children.elementAt(children.size() - 1);
                children.removeElement(last);
                removeChild(last);
            }
        }
        updateAll(flags);
        if (renderer != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                GuardedElement cell = (GuardedElement) children.elementAt(i);
                renderer.onPaintRow(cell, topIndex + i);
            }
        }
    }

    private void updateAll(int flags) {
        int count = children.size();
        for (int i = 0; i < count; i++) {
            updateItem(i, flags);
        }
    }

    private void updateItem(int visualIndex, int flags) {
        bindItem((GuardedElement) children.elementAt(visualIndex), visualIndex + topIndex, flags);
    }

    /**
     * painter is one shared ViewState reused for every row binding.
     */
    private void bindItem(GuardedElement container, int index, int flags) {
        int totalCount = metrics != null ? metrics.count : 0;
        container.setParent(metrics.get(index), (totalCount << 16) | (index & 0xffff));
        container.writeFrom(painter, flags);
    }

    /**
     * Scans from start, exclusive, backward to 0 for direction 0 or forward to the model's last
     * index for 1, and returns the first visible item or -1. From 4, with item 3 hidden and item 2
     * visible, it returns 2.
     */
    private int findSelectable(byte direction, int start) {
        int limit;
        switch (direction) {
            case 0:
                for (limit = 0; limit <= --start; ) {
                    if (metrics.get(start).isVisible()) {
                        return start;
                    }
                }

                break;

            case 1:
                limit = super.model.length;
                for (; limit > ++start; ) {
                    if (metrics.get(start).isVisible()) {
                        return start;
                    }
                }

                break;
        }
        return -1;
    }

    /**
     * The selected row gets the key first. If that row does not handle it, key code 1 moves to the
     * previous visible item and 6 to the next. Rows then rotate one step at a time until the new
     * selection is inside the window, and the hover mark moves with it.
     */
    public final boolean acceptsValue(int keyCode) {
        boolean handled = false;
        Widget selected = null;
        if (children != null && (selected = getSelectedChild()) != null) {
            handled = selected.acceptsValue(keyCode);
        }
        if (!handled && (keyCode == 1 || keyCode == 6)) {
            int current = super.model.index;
            GuardedElement row = (GuardedElement) getItem(current);
            int next = findSelectable(keyCode == 1 ? (byte) 0 : (byte) 1, current);
            if (next != -1) {
                handled = super.model.select(next);
                switch (keyCode) {
                    case 1:
                        row.clearHovered();
                        for (; next < topIndex; ) {
                            topIndex--;
                            shift((byte) 0);
                        }

                        getItem(next).setHovered();
                        selectedIndex = next - topIndex;
                        break;

                    case 6:
                        row.clearHovered();
                        for (; next - topIndex > visibleCount - 1; ) {
                            topIndex++;
                            shift((byte) 1);
                        }

                        getItem(next).setHovered();
                        selectedIndex = next - topIndex;
                }
            }
        }
        return handled;
    }

    /**
     * An item outside the window is read by briefly rebinding row 0 to it and then binding row 0
     * back to topIndex; a missing child gives an empty string.
     */
    public final String getLabel(int index, int childId) {
        GuardedElement row = null;
        String result;
        if (index >= topIndex && index - topIndex < children.size()) {
            row = (GuardedElement) children.elementAt(index - topIndex);
        } else {
            row = (GuardedElement) children.elementAt(0);
            bindItem(row, index, 4);
        }
        FormElement hostElement = (FormElement) row.findChildByNameIndex(childId);
        if (hostElement != null) {
            if (hostElement.hasBinding()) {
                result = hostElement.getValue();
            } else {
                result = TextUtil.getText(hostElement);
            }
        } else {
            result = "";
        }
        if (index < topIndex || index - topIndex >= children.size()) {
            bindItem(row, topIndex, 4);
        }
        return result;
    }

    public final Widget getSelectedChild() {
        if (children.size() == 0) {
            return null;
        }
        return (Widget) children.elementAt(super.model.index - topIndex);
    }

    /**
     * If the window still ends before i after the base call, topIndex moves so i becomes the last
     * row: visibleCount 5, topIndex 0 and i 7 give topIndex 3.
     */
    public final void setTopIndex(int i) {
        super.setTopIndex(i);
        if (visibleCount + topIndex <= i) {
            topIndex = i - visibleCount + 1;
        }
        updateAll(4);
    }

    public final void readFrom(StreamTreeReader reader) throws IOException {
        super.readFrom(reader);
    }
}
