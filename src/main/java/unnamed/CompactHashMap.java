/*
 * Open-addressed hash table from object keys to small integers, kept as a keys array beside a
 * parallel value array whose element type (int, short or byte) is fixed at construction; the
 * public constructor gives 8 int slots. Every lookup and write goes through findSlot, which
 * returns either the slot holding an equal key or the first empty slot on the probe path. Callers
 * tell the two cases apart by whether keys[slot] is null. insertAt counts free slots down in size
 * and doubles the table through rehash, which re-puts every live key. There is no removal, so
 * empty slots always hold value 0.
 */
package unnamed;

public final class CompactHashMap {
   /**
    * Slot i holds a key or null, and its value sits at index i of values.
    */
   public Object[] keys;
   /**
    * Holds an int[], short[] or byte[]; every method branches on its runtime type.
    */
   public Object values;
   // counts down the free slots; the table grows when fewer than 30% are free
   public int size;

   public CompactHashMap() {
      this(8, 1);
   }

   private CompactHashMap(int initialCapacity, int valueKind) {
      this.size = initialCapacity;
      this.keys = new Object[this.size];
      switch(valueKind) {
         case 2:
            this.values = new short[this.size];
            break;
         case 3:
            this.values = new byte[this.size];
            break;
         default:
            this.values = new int[this.size];
      }

   }

   /**
    * Reverse lookup by scanning slots in index order, so it costs time in proportion to capacity.
    * With duplicate values, the key in the lowest slot wins, which need not be the earliest
    * inserted.
    */
   public final Object findKey(int value) {
      int i;
      int length;
      short[] shorts;
      if (this.values instanceof short[]) {
         shorts = (short[])this.values;
         length = shorts.length;

         for(i = 0; i < length; ++i) {
            if (value == shorts[i] && this.keys[i] != null) {
               return this.keys[i];
            }
         }
      } else if (this.values instanceof byte[]) {
         byte[] bytes = (byte[])this.values;
         length = bytes.length;

         for(i = 0; i < length; ++i) {
            if (value == bytes[i] && this.keys[i] != null) {
               return this.keys[i];
            }
         }
      }

      int[] ints = (int[])this.values;
      length = ints.length;

      for(i = 0; i < length; ++i) {
         if (value == ints[i] && this.keys[i] != null) {
            return this.keys[i];
         }
      }

      return null;
   }

   /**
    * An absent key gives -1, so a stored -1 can't be told apart from a missing key; use contains
    * for that.
    */
   public final int getValue(Object key) {
      int slot = this.findSlot(key);
      if (this.values instanceof short[]) {
         if (this.keys[slot] == null) {
            return -1;
         } else {
            short[] shorts = (short[])this.values;
            return shorts[slot];
         }
      } else if (this.values instanceof byte[]) {
         if (this.keys[slot] == null) {
            return -1;
         } else {
            byte[] bytes = (byte[])this.values;
            return bytes[slot];
         }
      } else if (this.keys[slot] == null) {
         return -1;
      } else {
         int[] ints = (int[])this.values;
         return ints[slot];
      }
   }

   public final boolean contains(Object key) {
      int slot = this.findSlot(key);
      return this.keys[slot] != null;
   }

   /**
    * Replacing returns the previous value, while inserting returns the new value itself, so the
    * result doesn't show which case happened.
    */
   public final int put(Object key, int val) {
      int slot = this.findSlot(key);
      if (this.keys[slot] == null) {
         return this.insertAt(key, val, slot);
      } else {
         int oldVal;
         if (this.values instanceof short[]) {
            short[] shorts = (short[])this.values;
            oldVal = shorts[slot];
            // The given equal key object replaces the stored one.
            this.keys[slot] = key;
            // Values are narrowed by the cast, so in a byte table 300 would be stored as 44.
            shorts[slot] = (short)val;
            return oldVal;
         } else if (this.values instanceof byte[]) {
            byte[] bytes = (byte[])this.values;
            oldVal = bytes[slot];
            this.keys[slot] = key;
            bytes[slot] = (byte)val;
            return oldVal;
         } else {
            int[] ints = (int[])this.values;
            oldVal = ints[slot];
            this.keys[slot] = key;
            ints[slot] = val;
            return oldVal;
         }
      }
   }

   // open addressing with double hashing, probing downwards
   private final int findSlot(Object key) {
      // The key must be non-null, since equals is called on it. Probing stops at an equal key or
      // at the first empty slot on the path.
      int idx = this.hashIndex(key);
      if (this.keys[idx] != null && !key.equals(this.keys[idx])) {
         // The step is odd and smaller than the length, and the length is 8 times a power of two.
         // So stepping down by it, with wrap-around, visits every slot before repeating.
         int step = this.probeStep(key);

         do {
            if ((idx -= step) < 0) {
               // Wrap to the top of the table when the index goes below zero.
               idx += this.keys.length;
            }
         } while(this.keys[idx] != null && !this.keys[idx].equals(key));

         return idx;
      } else {
         return idx;
      }
   }

   private final int insertAt(Object key, int val, int idx) {
      // Eight slots start the counter at 8. The sixth insertion brings it to 2, and 2*100/8 = 25
      // is below 30, so the table grows to 16 slots before that key is stored.
      --this.size;
      if (this.size * 100 / this.keys.length < 30) {
         this.rehash();
         // Rehash moved every key, so the slot found earlier is stale.
         idx = this.findSlot(key);
      }

      this.keys[idx] = key;
      if (this.values instanceof short[]) {
         short[] shorts = (short[])this.values;
         shorts[idx] = (short)val;
      } else if (this.values instanceof byte[]) {
         byte[] bytes = (byte[])this.values;
         bytes[idx] = (byte)val;
      } else {
         int[] ints = (int[])this.values;
         ints[idx] = val;
      }

      return val;
   }

   /**
    * Returns the stored value when the key is present; otherwise it inserts val and returns it.
    */
   public final int getOrPut(Object key, int val) {
      int slot = this.findSlot(key);
      if (this.keys[slot] != null) {
         if (this.values instanceof short[]) {
            short[] shorts = (short[])this.values;
            return shorts[slot];
         } else if (this.values instanceof byte[]) {
            byte[] bytes = (byte[])this.values;
            return bytes[slot];
         } else {
            int[] ints = (int[])this.values;
            return ints[slot];
         }
      } else {
         return this.insertAt(key, val, slot);
      }
   }

   private final int hashIndex(Object key) {
      int h = TextUtil.hashOf(key);
      // The unsigned shift clears the sign bit, so the index is never negative.
      return (h >>> 1) % this.keys.length;
   }

   private final int probeStep(Object key) {
      int h = TextUtil.hashOf(key);
      // OR 1 makes the dividend odd, and an odd number modulo the even length-2 stays odd, so the
      // step is never zero. For example, with 8 slots, 13 % 6 = 1 and 15 % 6 = 3.
      return (h >>> 1 | 1) % (this.keys.length - 2);
   }

   private final void rehash() {
      int i;
      if (this.values instanceof short[]) {
         Object[] oldKeys = this.keys;
         short[] oldShorts = (short[])this.values;
         // The new length is double the old one; each re-put through put counts the free slots
         // down from this value.
         this.size = oldKeys.length * 2;
         this.keys = new Object[this.size];
         this.values = new short[this.size];

         for(i = 0; i < oldKeys.length; ++i) {
            if (oldKeys[i] != null) {
               this.put(oldKeys[i], oldShorts[i]);
            }
         }
      } else {
         Object[] oldKeys;
         byte[] oldBytes;
         if (this.values instanceof byte[]) {
            oldKeys = this.keys;
            oldBytes = (byte[])this.values;
            this.size = oldKeys.length * 2;
            this.keys = new Object[this.size];
            this.values = new byte[this.size];

            for(i = 0; i < oldKeys.length; ++i) {
               if (oldKeys[i] != null) {
                  this.put(oldKeys[i], oldBytes[i]);
               }
            }
         } else {
            oldKeys = this.keys;
            int[] oldInts = (int[])this.values;
            this.size = oldKeys.length * 2;
            this.keys = new Object[this.size];
            this.values = new int[this.size];

            for(i = 0; i < oldKeys.length; ++i) {
               if (oldKeys[i] != null) {
                  this.put(oldKeys[i], oldInts[i]);
               }
            }

         }
      }
   }

   /**
    * Reads a slot by raw index without checking keys[index], so an empty slot reads 0.
    */
   public final int valueAt(int index) {
      if (this.values instanceof short[]) {
         short[] shorts = (short[])this.values;
         return shorts[index];
      } else if (this.values instanceof byte[]) {
         byte[] bytes = (byte[])this.values;
         return bytes[index];
      } else {
         int[] ints = (int[])this.values;
         return ints[index];
      }
   }
}
