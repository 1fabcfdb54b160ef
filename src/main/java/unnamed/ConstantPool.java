/*
 * Masks an int into bit fields (top 10 bits, low 22 bits, low 13 bits, bits 13 to 21) and looks up
 * a string in the strings map by the bits-13-to-21 field.
 */
package unnamed;

public final class ConstantPool
{
  public CompactHashMap strings;
  
  public static int highBits(final int n) {
    return n & 0xFFC00000;
  }
  
  public static final int lowBits22(final int n) {
    return n & 0x3FFFFF;
  }
  
  public static final int highBitsMask(final int n) {
    return n & 0xFFC00000;
  }
  
  public static final int lowBits13(final int n) {
    return n & 0x1FFF;
  }
  
  public static final int indexBits(final int n) {
    return n & 0x3FE000;
  }
  
  public static final int failBinaryBuild() {
    throw new RuntimeException("Binary build");
  }
  
  public final String getString(final int n) {
    // Example: n = 0x6005 masks to 0x6000, and shifting right by 13 gives index 3.
    return (String)this.strings.findKey(indexBits(n) >>> 13);
  }
  
  public static String intToString(final int i) {
    return Integer.toString(i);
  }
}
