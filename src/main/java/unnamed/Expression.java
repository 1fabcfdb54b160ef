/*
 * Expression tree nodes decoded from a stream of ints. Each node has a code word, an optional
 * argument word, and zero, one or two child nodes that are read recursively.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Expression
{
  public int code;
  public int argument;
  
  static {
    new Expression(4123, 1);
    new Expression(4123, 0);
    new Expression(98354);
  }
  
  public Expression(final int code) {
    this.code = code;
  }
  
  public Expression(final int code, final int argument) {
    this.code = code;
    this.argument = argument;
  }
  
  /**
   * Top 12 bits of code. valueBits is the low 20 bits, and subtypeBits (bits 12 to 15) lies inside
   * that range.
   */
  public final int typeBits() {
    return this.code & 0xFFF00000;
  }
  
  public final int valueBits() {
    return this.code & 0xFFFFF;
  }
  
  public final int subtypeBits() {
    return this.code & 0xF000;
  }
  
  public boolean equals(final Object o) {
    return o != null && o.getClass() == this.getClass() && ((Expression)o).code == this.code && ((Expression)o).argument == this.argument;
  }
  
  public static Expression readExpression(final DataInputStream dataInputStream) throws IOException {
    final int word;
    // Clearing bits 8 to 11 removes the operand count from the code, so 0x00000312 gives count 3
    // and code 0x12.
    final int n = (word = dataInputStream.readInt()) & 0xFFFFF0FF;
    Expression expression = null;
    // bits 8-11 hold the number of operands that follow; a zero word stands for a missing child
    switch (word >> 8 & 0xF) {
      case 0: {
        // A word that is zero apart from the count gives null here.
        if (n != 0) {
          expression = new Expression(n);
        }
        break;
      }
      case 1: {
        expression = new Expression(n, dataInputStream.readInt());
        break;
      }
      case 2: {
        expression = new UnaryExpression(n, dataInputStream.readInt(), readExpression(dataInputStream));
        break;
      }
      case 3: {
        // The children are read in stream order, first operand then second.
        expression = new BinaryExpression(n, dataInputStream.readInt(), readExpression(dataInputStream), readExpression(dataInputStream));
        break;
      }
    }
    // Counts 4 to 15 fall through every case and return null without reading further.
    return expression;
  }
}
