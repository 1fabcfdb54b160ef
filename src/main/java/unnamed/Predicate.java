/*
 * Node cursor that filters the nodes of an inner cursor. Type 0 keeps nodes for which a boolean
 * expression holds, evaluated with this predicate as context. Type 1 keeps the node whose position
 * equals a number expression. getSize drains the rest of the inner cursor into a buffer to learn
 * the count, and fetch then serves nodes from that buffer. Parent lookup and dependency tracking
 * are forwarded to the owner set by resetTo.
 */
package unnamed;

public final class Predicate implements NodeCursor, ItemHolder {
  // Low 12 bits: predicate type; 0x1000: evaluate once on attach; 0x2000: that evaluation held
  public short flags;
  public NodeCursor inner;
  public Object value;
  public int position;
  public int count;
  public ListCell buffer;
  public Node current;
  public ItemHolder owner;
  
  public final String toString() {
    StringBuffer sb;
    (sb = new StringBuffer()).append("[Predicate|");
    sb.append(flags + "|");
    sb.append(value);
    sb.append(']');
    return sb.toString();
  }

  public final void resetTo(ItemHolder parent) {
    owner = parent;

    inner.resetTo(parent);

    position = 0;
    count = -1;
    buffer = null;

    // 8191 keeps the low 13 bits, clearing 0x2000 so a result held before this reset does not
    // carry over.
    flags &= (short) 8191;

    switch (flags & (short) 4095) {
    case 0:
      // A type 0 predicate with the evaluate-once bit is tested once against the parent. If it
      // holds, flags become 0x3000 (12288), the value that next, peek and matches check for.
      if ((flags & (short) 4096) != 0 && 
          ((ValueProvider) value).evaluateBoolean(parent)) {
        flags = (short) (flags | 0x2000);
      }
    }
  }

  public final void close() {
    buffer = null;
    inner.close();
  }

  public final Node next() {
    // A type 0 predicate already known to hold passes every node through
    if (flags == 12288) {
      return inner.next();

    } else {
      Node current;
      // next tries peek first. Only when peek yields nothing is a node taken from the inner
      // cursor, with position restarting at 1 and the cached size cleared.
      while ((current = peek()) == null) {
        current = inner.next();
        position = 1;
        count = -1;

        if (current != null) {
          if (matches(current)) {
            break;
          }
        } else {
          break;
        }
      }
      return current;
    }
  }

  public final Node peek() {
    if (flags == 12288) {
      return inner.next();
    } else {
      Node current;
      // Position advances before each fetch, so it counts the candidate being tested.
      position++;
      current = fetch();

      while (current != null && !matches(current)) {
        position++;
        current = fetch();
      }
      return current;
    }
  }

  private boolean matches(Node node) {
    if (flags == 12288) {
      return false;
    } else {
      // current is set first, so getItem on this context returns the node under test.
      current = node;
      switch (flags & (short) 4095) {
      case 0:
        return ((ValueProvider) value).evaluateBoolean(this);
      case 1:
        // Only exact equality matches. Example: the node at position 3 matches an expression that
        // evaluates to 3.
        return FixedPoint.fromLong(position) == (((ValueProvider) value)
            .evaluateNumber(this));
      }
      // Any other type matches no node.
      return false;
    }
  }

  public final int getSize() {
    // A count of -1 means unknown. The first call counts on from the current position, and later
    // calls reuse the result until next or resetTo clears it.
    if (count == -1) {
      ListCell lastCell = null;
      count = position;
      Node current;

      // Buffer the remaining nodes so they can still be returned after counting
      while ((current = inner.peek()) != null) {
        if (buffer == null) {
          buffer = lastCell = new ListCell(current, null);
        } else {
          lastCell.next = (new ListCell(current, null));
          lastCell = lastCell.next;
        }
        count++;
      }
    }

    return count;
  }

  public final ItemHolder getParent() {
    return owner;
  }

  public final boolean collectsDependencies() {
    return owner.collectsDependencies();
  }

  public final Node getItem() {
    return current;
  }

  public final int getPosition() {
    return position;
  }

  public final void addDependency(Node item) {
    owner.addDependency(item);
  }

  public final void addIndexDependency(String item) {
    owner.addIndexDependency(item);
  }

  private final Node fetch() {
    Node next = null;
    // Before getSize has run, nodes come from inner.peek; afterwards they come from the buffer it
    // filled.
    if (count == -1) {
      next = inner.peek();
    }
    if (buffer != null) {
      next = (Node) buffer.value;
      buffer = buffer.next;
    }
    return next;
  }

  public Predicate(short type, NodeCursor inner, Object value, boolean result) {
    // The result flag sets bit 0x1000 on top of the type in the low bits.
    this.flags = (short) (type | (result ? 4096 : 0));
    this.inner = inner;
    this.value = value;
  }
}
