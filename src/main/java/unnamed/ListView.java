/*
 * Scrollable list whose items sit in one or more columns held by an inner layout list. A window of
 * ListViewEntry positions fills the view's height: populate rebuilds that window from a starting
 * entry, and neighbor steps across column boundaries. paint stacks the window's item views from
 * this view's top and draws a scroll bar from the entries' global indexes. Keys go first to the
 * hovered item; unconsumed ones move the selection, and the window is refilled when the target
 * lies outside it.
 */
package unnamed;

import java.util.Vector;

public final class ListView extends Box implements Visitor {
  /**
   * Visible window of entries in screen order; selectedIndex indexes into this window, not into
   * the whole list.
   */
  private Vector items;
  /**
   * Column expanded by key 8 on an item that can have children; at most one column is expanded at
   * a time.
   */
  private ListControl activeColumn;
  private ScrollableList layout;
  /**
   * Sum of item counts over all columns; -1 means getTotalSize must recompute it.
   */
  private int cachedTotal;
  /**
   * Pixel height of the entries placed by the last populate, also used as the scroll bar height.
   */
  private int filledHeight;
  public int focusColor;
  public int selectColor;
  public int dividerColor;

  public final boolean acceptsValue(int keyCode) {
    if (items.size() == 0) {
      return false;
    }

    ListViewEntry current = (ListViewEntry) items.elementAt(selectedIndex);

    GuardedElement root = getItemView(current);
    ListControl base;
    // Key 8 on an item with children toggles its column. Pressing it on the column already
    // expanded collapses it; otherwise the previously expanded column collapses and this one
    // expands.
    if (root.canHaveChildren() && keyCode == 8) {
      base = getColumn(current.column);
      
      if (base == activeColumn) {
        base.collapse();
        activeColumn = null;
      } else {
        if (activeColumn != null) {
          activeColumn.collapse();
        }

        base.expand();
        activeColumn = base;
      }
      
      ListViewEntry reference;
      // The window is then refilled downward. It starts at the selected entry when that entry is
      // last in the window, and at the first entry otherwise.
      if (selectedIndex == items.size() - 1) {
        reference = current;
      } else {
        reference = getItem(0);
      }
      
      Screen.getActiveMenu().refreshNow();
      populate(reference, (byte) 2);
      return true;
    }
    
    // Only keys the item itself does not consume move the selection.
    boolean result = root.acceptsValue(keyCode);

    if (!result) {
      ListViewEntry node;
      GuardedElement nextRoot;
      switch (keyCode) {
          case 1:
            // Moving up to an entry above the window rebuilds the window downward from that entry,
            // so it becomes the first visible one.
            if ((node = neighbor((byte) 1, current)) != null) {
              root.clearHovered();
              
              if (!items.contains(node)) {
                populate(node, (byte) 2);
              }
              
              // indexOf finds the entry because ListViewEntry.equals compares column and row, even
              // though neighbor returns a new object.
              selectedIndex = items.indexOf(node);
              if ((nextRoot = getItemView(node)) != null) {
                nextRoot.setHovered();
                // The layout cursor and the column's scroll position follow the new entry, so the
                // inner list shows the same item.
                layout.setCursor(node.column);
                base = getColumn(node.column);
                base.scrollTo(node.row);
              }
              
              result = true;
            }
            break;
          case 6:
            // Moving down to an entry below the window rebuilds the window upward from it, so it
            // becomes the last visible one.
            if ((node = neighbor((byte) 2, current)) != null) {
              root.clearHovered();
              if (!items.contains(node)) {
                populate(node, (byte) 1);
              }
              
              selectedIndex = items.indexOf(node);
              if ((nextRoot = getItemView(node)) != null) {
                nextRoot.setHovered();
                layout.setCursor(node.column);
                base = getColumn(node.column);
                base.scrollTo(node.row);
              }
              
              result = true;
            }
            break;
          case 8:
            handleReset();
            
            result = true;
            break;
      }
    }

    return result;
  }

  /**
   * The cast assumes every child of the layout is a ListControl.
   */
  private ListControl getColumn(int index) {
    return (ListControl) layout.getItem(index);
  }
  
  public final boolean hasContent() {
    return true;
  }

  public final void paint(GraphicsWrapper g) {
    // A negative size means the view is not laid out yet, so nothing is drawn.
    if (width < 0 || height < 0) {
      return;
    }

    // An empty window is filled lazily on first paint, starting at row 0 of column 0.
    if (items.size() == 0) {
      populate(null, (byte) 2);
    }

    if (selectedIndex == -1) {
      // With no selection but hover set, setHovered selects entry 0 and marks it.
      if (isHovered()) {
        setHovered();
      }
    }

    super.paintAll(g);

    ListViewEntry current = selectedIndex >= 0 ? getItem(selectedIndex) : null;
    
    GuardedElement item;
    int correction;
    ListViewEntry entry;
    int offset = y;
    for (int i = 0, len = items.size(); i < len; i++) {
      entry = getItem(i);
      correction = 0;
      // Each item keeps the y given by its column, so the origin is shifted to stack items from
      // this view's y. Example: view y 40 and first item y 100, height 20: correction -60 draws it
      // at 40, and the next item goes at 60.
      if ((item = getItemView(entry)).y != offset) {
        correction = offset - item.y;
      }

      if (correction != 0) {
        g.translate(0, correction);
      }
      offset += item.height;

      // The selected item is locked while it paints during hover, then unlocked again.
      if (isHovered() && entry == current) {
        item.setLocked(true);
        item.paint(g);
        item.setLocked(false);
      } else {
        item.paint(g);
      }
      
      if (correction != 0) {
        g.translate(0, -correction);
      }
    }
    
    paintHighlight(g);
  }

  private void paintHighlight(GraphicsWrapper g) {
    // The bar sits right of the layout and its mark width. Its thumb uses the global indexes of
    // the first, selected and last visible entries against the total across all columns.
    if (layout.hasOffset() && getTotalSize() > 0 && items.size() > 0) {
      ListViewEntry first = getItem(0);
      ListViewEntry entry = getItem(selectedIndex);
      ListViewEntry last = getItem(items.size() - 1);

      int total = getTotalSize();
      
      int scrollX = x + layout.width + layout.getMarkWidth();
      int scrollY = layout.y;
      int scrollHeight = filledHeight;
      Widget.drawItemScrollBar(g, scrollX, scrollY, scrollHeight, total, first.index,
          last.index, entry.index, true, focusColor, selectColor, dividerColor);
    }
  }
  
  /**
   * Out-of-range indexes are clamped to the ends, so -1 yields the first entry; the window must
   * not be empty.
   */
  private ListViewEntry getItem(int index) {
    if (index < 0) {
      index = 0;
    } else if (index >= items.size()) {
      index = items.size() - 1;
    }
    return (ListViewEntry) items.elementAt(index);
  }

  public final void visit(XFormsEvent event) {
    getTotalSize();
    ListViewEntry start = null;
    if (items.size() > 0) {
      start = getItem(0);
    }

    ActivatableBox menu;
    // The window is refilled from its first entry only while a menu is active. The event is
    // stopped and its default cancelled either way.
    if ((menu = Screen.getActiveMenu()) != null) {
      menu.refreshNow();
      populate(start, (byte) 2);
    }

    event.stopPropagation();
    event.preventDefault();
  }

  // Fills the visible window from start; direction 1 goes upwards, 2 downwards
  private void populate(ListViewEntry start, byte direction) {
    if (height < 0 || width < 0) {
      return;
    }
    Widget item;
    cachedTotal = -1;
    filledHeight = 0;
    // The selected entry is kept by value so it can be found again in the rebuilt window; if it
    // falls outside, selectedIndex becomes -1.
    ListViewEntry selected = null;
    if (selectedIndex >= 0) {
      selected = getItem(selectedIndex);
    }

    items.setSize(0);

    if (start == null) {
      start = new ListViewEntry(this, 0, 0, 0);
    }

    // If start's row is past its column's end, start moves to row 0 of the same column and its
    // index drops by the old row, so the index stays global. Example: row 5, index 12 becomes row
    // 0, index 7.
    if ((item = getItemView(start)) == null) {
      start.index -= start.row;
      start.row = 0;
      item = getItemView(start);
    }

    // Entries are added only while the next one fits entirely. With direction 1 each entry is
    // inserted at the front, so the window stays in screen order.
    while (item != null && (filledHeight + item.height) <= height) {
      filledHeight += item.height;
      switch (direction) {
        case 1:
          items.insertElementAt(start, 0);
          break;
        case 2:
          items.addElement(start);
      }
      start = neighbor(direction, start);
      item = getItemView(start);
    }

    if (selected != null) {
      selectedIndex = items.indexOf(selected);
    }

    getTotalSize();
  }

  private int getTotalSize() {
    // Computed lazily and cleared only by populate.
    if (cachedTotal == -1) {
      int totalSize = 0;
      for (int i = 0, len = layout.getSize(); i < len; i++) {
        ListControl column = (ListControl) layout.getItem(i);
        totalSize += column.itemCount();
      }
      cachedTotal = totalSize;
    }
    return cachedTotal;
  }

  private GuardedElement getItemView(ListViewEntry entry) {
    // Returns null for a null entry or when the column has no child at that row.
    if (entry == null) {
      return null;
    }

    GuardedElement item = null;
    ListControl column;
    if ((column = getColumn(entry.column)) != null) {
      item = column.getChildAt(entry.row);
    }
    return item;
  }
  
  /**
   * Steps one entry in the given direction, crossing to the last row of the previous column or row
   * 0 of the next column; the index moves by one. Returns null at either end of the list.
   */
  private ListViewEntry neighbor(byte direction, ListViewEntry entry) {
    ListViewEntry item = null;
    int column = entry.column;
    int row = entry.row;
    int index = entry.index;

    switch (direction) {
        case 1:
          if (row > 0) {
            item = new ListViewEntry(this, column, row - 1, index - 1);
          } else {
            if (column > 0) {
              column--;
              ListControl columnItem;
              // An empty previous column ends the upward walk instead of being skipped.
              if ((row = (columnItem = getColumn(column)).itemCount() - 1) >= 0) {
                item = new ListViewEntry(this, column, row, index - 1);
              }
            }
          }
          break;
          
        case 2:
          if (row < getColumn(column).itemCount() - 1) {
            row++;
            item = new ListViewEntry(this, column, row, index + 1);
          } else {
            if (column < layout.getSize() - 1) {
              column++;
              item = new ListViewEntry(this, column, 0, index + 1);
            }
          }
    }

    return item;
  }

  public final void clearHovered() {
    setHoverFlag(false);
    if (items.size() > 0) {
      // The selected entry's column is unlocked together with the item, mirroring setHovered.
      ListViewEntry current = (ListViewEntry) items.elementAt(selectedIndex);
      ListControl column = getColumn(current.column);
      column.setLocked(false);
      GuardedElement root = getItemView(current);
      root.clearHovered();
    }
  }

  public final void setHovered() {
    setHoverFlag(true);

    if (items.size() > 0) {
      // Hovering with no selection selects the first visible entry.
      if (selectedIndex == -1) {
        selectedIndex = 0;
      }
      ListViewEntry current = (ListViewEntry) items.elementAt(selectedIndex);
      ListControl column = getColumn(current.column);
      column.setLocked(true);
      GuardedElement root = getItemView(current);
      root.setHovered();
    }
  }

  public ListView(PageContext context) {
    super(context, 32805, 32806);
    items = new Vector();
    activeColumn = null;
    cachedTotal = -1;

    // Registers this view as listener, so visit runs when the list size changes.
    addEventListener("ralvenia-list-size-changed", this, true);
  }

  public final void ensureInitialized() {
    super.ensureInitialized();
    // Style colours are read only once; bit 0x400 of stateFlags records that they have been
    // loaded.
    if ((stateFlags & 0x400) != 1024) {
      Screen tree = (Screen) document.findFirstElement().findChildByNameIndex(32800);
      
      dividerColor = lookupStyleInt(tree, 32847); 
      focusColor = lookupStyleInt(tree, 32845); 
      selectColor = lookupStyleInt(tree, 32846); 
      
      stateFlags |= 0x400; 
    }
  }

  public final void buildChildren() {
    super.buildChildren();
    Node child;
    // A handler present at build time selects a wrapping windowed list that takes the handler as
    // payload and clears it here; otherwise an indexed list is used.
    if (handler != null) {
      layout = new WindowedItemList((PageContext) document, 32824);
      ((WindowedItemList) layout).wrap = true;
      layout.setPayload(handler);
      handler = null;
    } else {
      layout = new IndexedItemList((PageContext) document, 32773);
    }

    String name;
    // The name from child text 2 is registered for this view and then for the layout.
    if ((name = getChildText(2)) != null) {
      Document context;
      (context = (PageContext) this.document).putNamed(this, name);
      context.putNamed(layout, name);
    }

    // Matching children move from this view into the layout; removing each one from children is
    // what lets the loop end.
    while ((child = findChildByNameIndex(32806)) != null) {
      layout.attachChild(child);
      children.removeElement(child);
    }
    
    Node next;
    // Each remaining child is passed to the layout's addAttribute, with its successor read first.
    for (child = getChildList(); child != null; child = next) {
      next = child.getNext();
      layout.addAttribute(child);
    }

    // The layout becomes the first child and is laid out and marked. The window is filled from the
    // start only after its columns are attached.
    insertBefore(layout, getFirstChild());

    layout.layoutNow();
    children.addElement(layout);
    layout.setMarked(true);
    populate(null, (byte) 2);
  }

  public final void process(FormElement item, ViewState state, CompactHashMap modifier, int options) {
    layout.process(item, state, modifier, options);
  }
  
  public final void resizeTo(int size, int flags) {
    super.resizeTo(size, flags);
  }
}
