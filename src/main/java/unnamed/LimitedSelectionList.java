package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
  Selection list that shows a check mark or number badges next to its rows
  and can limit how many rows may be checked.
*/

public class LimitedSelectionList extends ItemBase {
    
    /* maps number badges to the rows they are attached to */
    private Hashtable cellMap = null;
    
    /* check mark image shared by all lists */
    private static ImageHolder checkImage = null;
    
    /* list options state */
    private boolean multiSelect = false;
    private short maxSelection = 0;
    
    /**
     * Create a selection list.
     *
     * @param context page context
     *
     * @param id element id
     *
     * @param selectable selectable flag passed to the base item
     */
    public LimitedSelectionList(PageContext context, int id, boolean selectable) {
        super(context, id, selectable);
    }
    
    /** Builds the list's children and sets up badges, check image and selection limit.
     */
    public void buildChildren() {
        if (findChild(32773) != null) {
            // The policy is set before the base build runs.
            policy = 32773; // scroling list
        }
        
        super.buildChildren();
        
        // A non-null cellMap is what switches paintItem and handleKey to number-badge mode.
        if (getId() == 32773 || multiSelect) {
            cellMap = new Hashtable();
            this.child.renderer = this;
            
            assignNumberBadges();
            if (cellMap.size() > 0) {
                // multiSelect becomes true only when at least one badge was attached. It then
                // drops the 24-pixel check column in sizeVertical and placeVertical and forces the
                // text check mark.
                multiSelect = true;  
                this.child.markOffset = 25;
            }
        } else {
            
            // Loaded once into a static field shared by all lists. If loading fails the field
            // stays null, and paintCheckImage draws "x" instead.
            if (checkImage == null) {
                try {
                    checkImage = ImageHolder.loadImage(getClass().getResourceAsStream
                    ("/img/sys_vred.png"));
                } catch (IOException error) {
                    error.printStackTrace();
                }
            }
        }
        // See if this widget is limited-selection
        String value;
        // The presence of child text 192 limits selection. The limit stays 1 if the text does not
        // parse, and zero or negative means 32767. Examples: "3" gives 3, "0" gives 32767, "abc"
        // gives 1.
        if ((value = getChildText(192)) != null) {
            maxSelection = 1;
            checkable = true;
            BackButton button;
            (button = new BackButton((PageContext) document, this, 2)).setLabel("Done");
            if (slots == null) {
                slots = new BackButton[3];
            }
            slots[2] = button;
            
            try {
                maxSelection = Short.parseShort(value);
                if (maxSelection <= 0) {
                    maxSelection = 32767;
                }
            } catch (Exception exception) {
                // ignored, the limit stays at its current value
            }
        }
        
        // allow definition of an uppermost static item
        Node extra;
        if ((extra = findChild(32774)) != null) {
            // The static item goes to index 0, the place where getPinnedItem looks for id 32774.
            children.insertElementAt(extra, 0);
        }
    }
    
    /* Get the pixel offset from the left of the cell to where the text
       should start; zero while a check box popup is open.
     */
    public final int getScrollOffset() {
        if (hasCheckBox()) {
            // Side effect: clears the border flags whenever a check box is open.
            this.borderFlags = 0;
            return 0;
        }
        
        return super.getScrollOffset();
    }
    
    /* Set "number badges" to the first (at most nine) elements in the list.
     */
    public void assignNumberBadges() {
        
        int size;
        Vector items;
        
        // At most nine rows get badges. Row i gets VALUES[i + 1], so digit key d reaches row d -
        // 1, and VALUES[0] is never attached here.
        if ((size = (items = this.child.children).size()) > 9) {
            size = 9;
        }
        
        NumberBadge badge;
        
        for (int index = 0; index < size; index++) {
            
            badge = NumberBadge.VALUES[index + 1];
            
            // attach badge to the cell
            attachCell((Box) items.elementAt(index), badge);
        }
    }
    
    /* Does the list have content while a check box is active ? 
     */
    public final boolean hasContent() {
        if (hasCheckBox() && super.hasContent()) {
            return true;
        }
        
        return false;
    }
    
    /* Rows are selectable only while no check box is active
     */
    
    public final boolean hasSelectableRows() {
        if (hasCheckBox()) {
            return false;
        }
        
        return true;
    }
    
    /* Does the current selection list have a check box active
     */
    private boolean hasCheckBox() {
        if (getCheckBox() != null) {
            return true;
        }
        
        return false;
    }
    
    /* Get the active checkbox 
     */
    public final PopupContainer getCheckBox() {
        Node box;
        PopupContainer popup;
        
        // The check box is the last node, and only while it is a pinned PopupContainer.
        if ((box = getTail()) instanceof PopupContainer && (popup = (PopupContainer) box).isPinned()) {
            return popup;
        }
        
        return null;
    }
    
    /* Paint the graphics for this list with item(s)
     */
    public final void paintItem(GraphicsWrapper graphics, int index, GuardedElement cell) {
        super.paintItem(graphics, index, cell);
        
        if (cellMap == null) {
            // Without badges, a 24-pixel column at the left of each row is filled with style
            // 32833, and selected rows get the check mark on it.
            graphics.setColor(cell.getStyleInt(32833, cell.getStyleState()));
            graphics.fillRect(x, cell.y, 24, cell.height);

            // paint the check mark for selected rows
            if (isSelected(index)) {
                paintCheckImage(graphics, 
                                x, cell.y, 
                                24, cell.height);
            }
            
          return;
        }
        
        // Badge mode expects the badge at index 0 of the cell, where attachCell puts it.
        Widget widget = (Widget) cell.children.elementAt(0);
        int style = cell.getStyleInt(32833, (short) 1);
        
        if (widget instanceof NumberBadge) {
            ((NumberBadge)widget).paint(graphics, cell.x, cell.y, cell.height, style);
        }
    }

    /* Paint the check mark, as image or as text
     */
    private void paintCheckImage(GraphicsWrapper graphics,
                                 int x, int y, int width, int height) {
        // The image is used only in single-select mode and only once it has loaded.
        if (!multiSelect && LimitedSelectionList.checkImage != null) {
            graphics.drawImage(LimitedSelectionList.checkImage, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            drawText(graphics, "x", x, y, width, height, 16, 8,
            121, 0, false);
        }
    }
    
    /*
     * Associate a number-badge (cell) with an actual data element
     */
    public final void attachCell(Box box, NumberBadge badge) {
        
        Vector items;
        
        if ((items = box.children).size() > 0) {
            Object first;
            
            // An earlier badge is replaced and its mapping removed, so each box holds at most one
            // badge and cellMap has no stale entries.
            if ((first = items.elementAt(0)) instanceof NumberBadge) {
                
                NumberBadge old = (NumberBadge) first;
                this.cellMap.remove(old);
                items.removeElementAt(0);
            }
        }
        
        items.insertElementAt(badge, 0);
        
        // update position information
        badge.x = box.x;
        badge.y = box.y;
        
        cellMap.put(badge, box);
    }
    
    /** Key event handler. Selects element based on number badge.
     */
    public final boolean handleKey(int key) {
        
        boolean handled = false;
        int action;
        Box box;
        
        // Example: KEY_NUM3 looks up VALUES[3], which attachCell mapped to the third row.
        if ((action = KeyMapper.digitOf(key)) >= Canvas.KEY_NUM0 && 
            action <= Canvas.KEY_NUM9 && cellMap != null &&
            (box = (Box) cellMap.get(NumberBadge.VALUES[action - Canvas.KEY_NUM0])) != null) {
            selectRow(box);
            handled = true;            
        }

        if (key == -8) {
            closeCheckBox();
            handled = true;
        }
        
        // Only UP, DOWN and FIRE reach the base handler, and only if nothing above handled the
        // key.
        if (!handled && (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.FIRE)) {            
            handled = super.handleKey(key);
        }
        
        return handled;
    }
    
    /** Applies the selection to the row that is the given item.
     *
     * @param item row to select
     */
    public final void selectRow(Widget item) {
        
        Vector children = this.child.children;
        int size = children.size();
        
        for (int index = 0; index < size; index++) {
            // Matches by identity and does not stop at the first match.
            if (children.elementAt(index) == item) {
                selectItem(index);
            }
        }
    }

    public void activate() {
        refreshSlots();
    }
    
    public void deactivate() {
        clearSlots();
    }
    
    /* Close the open selection box, if any */

    public final void closeCheckBox() {
        
        PopupContainer popup;
        if ((popup = getCheckBox()) != null) {
            popup.deactivate();
        }
    }
    
    /* Selects the row at the given index. When checking is enabled, refuses
       new selections once the limit is reached; otherwise closes the
       selection box after a selection.
     */
    public boolean selectItem(int row) {
        
        if (checkable) {
            // make sure the maximum number of selections has not been reached
            if (!isSelected(row) && countSelected() >= maxSelection) {
                showSelectionError();
                return true;
            }
        }
        
        if (super.selectItem(row)) {
            this.child.setCursor(row);
            
            // Without checking, a successful selection closes the popup and returns true.
            // Checkable lists return false.
            if (!checkable) {
                // close the check box
                closeCheckBox();
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Handle the command passed through; 2 is the "Done" button
     */
    public final void onResize(int id) {
        
        if (id == 2) {
            closeCheckBox();            
        }
    }
    
    /* Get the title/label of the control being processed */

    public final String getTitle() {
        return getChildText(13);
    }
    
    // Return the available height if a static control is
    // pinned-down at the top
    
    public final int getAvailableHeight() {
        Widget pinned = getPinnedItem();
        short delta = 0;
        
        if (pinned != null) {
            delta = pinned.height;
        }
        
        return height - delta;
    }
    
    private Widget getPinnedItem() {
        
        Widget pinned;
        if ((pinned = (Widget) children.elementAt(0)).getId() == 32774) {
            return pinned;
        }
        
        return null;
    }
    
    public void onPaintRow(GuardedElement cell, int index) {
    }
    
    /* Shrink this list by the overflow of a scrolling child list.
     */
    public final boolean reserveSideSpace(PopupContainer popup) {
        
        short overflow;
        
        // Only policy 32824 treats the child as a WindowedItemList. The popup height is kept equal
        // to the reduced height.
        if (policy == 32824 &&
            (overflow = ((WindowedItemList) this.child).getOverflowSize()) > 0) {
            this.height-= overflow;
            popup.height = this.height; // make sure the size of the popup aligns with this item
            return true;
        }
        
        return false;
    }

    /* Count the selected items in this list
     */ 
    private int countSelected() {
        
        // Without a selection array, the count is zero.
        if (this.selection == null) {
            return 0;
        }
        
        int count = 0;
        
        for (int index = 0; index < selection.length; index++) {
            if (selection[index] != 0) {
                count+= selection[index];
            }
        }
        
        return count;
    }
    
    /* Move the selected rows to the top of the list.
     */
    private void compactSelection() {
        
        // Moves the selected rows to the front, keeping their order, and mirrors each swap in the
        // selection array. Then the top index goes to the first unselected row. Example: selection
        // {0,1,0,1} becomes {1,1,0,0}, with top index 2.
        int selected = countSelected();
        int count = this.child.getSize();
        
        if (selected > 0 && count > 0) {
            
            int location = 0;
            
            for (int index = 0; index < this.selection.length && location < selected; index++) {
                
                if (this.selection[index] != 0) {
                    
                    if (index != location) {
                        this.child.swapItems(index, location);
                        // re-arrange the selection array as well
                        this.selection[index] = 0;
                        this.selection[location] = 1;
                    }
                    
                    location++;
                }
            }
            
            if (selected < count) {
                this.child.setTopIndex(selected);
            }
        }
    }
    
    public final void sizeVertical(int width, int height) {
        
        // Single-select lists reserve the 24-pixel check column that paintItem fills.
        // placeVertical shifts x by the same 24.
        if (!multiSelect) {
            width-= 24;
        }
        
        super.sizeVertical(width, height);
    }
    
    public final void placeVertical(int x, int y) {
        
        if (!multiSelect) {
            x+= 24;
        }
        super.placeVertical(x, y);
    }
    
    public final void showSelectionError() {
        ((PageContext) document).m_browser.showErrorDialog("You can select only "  + 
        maxSelection + " item(s). You must first uncheck an item to select " +
        "another", "Selection Error");
    }
    
    /* Process the layout of the scrolling list and compact the selection
       when checking is enabled
     */
    public final void process(FormElement element, ViewState state, CompactHashMap names,
                                  int flags) {
        super.process(element, state, names, flags);
        
        if (checkable) {
            // Compaction runs after every base process call while checking is enabled.
            compactSelection();
        }
    }
}
