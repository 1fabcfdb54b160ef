/*
 * Linked node that pairs any object with an integer index.
 */
package unnamed;

public final class KeyIndexPair extends LinkedNode {
   public Object value;
   public int index;

   public KeyIndexPair(Object value, int index) {
      this.value = value;
      this.index = index;
   }
}
