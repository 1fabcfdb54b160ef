/*
 * Position of one list item: column in the layout, row within that column, and a running index
 * over all columns. Equality compares only column and row, so Vector.indexOf matches entries that
 * neighbor rebuilt.
 */
package unnamed;

public final class ListViewEntry {  
  public int column;
  public int row;
  public int index;

  public final boolean equals(Object o) {
    if (o instanceof ListViewEntry) {
      ListViewEntry other = (ListViewEntry) o;
      if (other.column == column && other.row == row) {
        return true;
      }
    }
    return false;
  }

  public ListViewEntry(ListView parent, int column, int row, int index) {
    this.column = column;
    this.row = row;
    this.index = index;
  }
}
