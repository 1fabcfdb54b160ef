/*
 * Static fixed-point arithmetic on longs whose low fracBits bits hold the fraction, with decimal
 * parsing and printing. Every method reads the shared static precision fields, so setPrecision
 * changes how all existing values are read. The precision must therefore be chosen before values
 * are made. multiply and divide lower the precision for a while to stay inside a long.
 */
package unnamed;

// Fixed-point arithmetic with a configurable number of fraction bits (24 by default).
public abstract class FixedPoint {

    private static int fracBits = 24;
    private static int decimalDigits = 8;

    private static long one = 1L << 24;
    private static long fracMask = one - 1L;
    private static long decimalScale = 100000000L;
    private static long spareBits = 0L;

    private static long tableSeed = 52707178L;
    private static long[] scaleTable;

    static {
        scaleTable = new long[] {one, 45605201L, 123967790L, 336979391L, 916004956L };
    }

    /**
     * Requests outside 0 to 24 change nothing and return the current digit count. The digit count
     * is the number of divisions of one by 10 before it reaches 0: at 24 bits, 16777216 gives 8
     * digits and a decimalScale of 10^8.
     */
    public static int setPrecision(int bitsRequested) {
        if ((bitsRequested > 24) || (bitsRequested < 0)) {
            return decimalDigits;
        }

        fracBits = bitsRequested;
        one = 1L << fracBits;
        spareBits = 24 - fracBits;

        decimalDigits = 0;
        decimalScale = 1L;
        fracMask = one - 1L;

        long remaining = one;
        while (remaining != 0L) {
            remaining /= 10L;
            decimalDigits++;
            decimalScale *= 10L;
        }

        return decimalDigits;
    }

    /**
     * Rounds to the nearest whole number with halves away from zero, so 2.5 gives 3, -2.5 gives -3
     * and 2.4 gives 2.
     */
    public static long truncate(long x) {
        if (x < 0L) {
            return -(addRounding(-x, 0) >> fracBits);
        } else {
            return addRounding(x, 0) >> fracBits;
        }
    }

    public static long fromLong(long x) {
        return x << fracBits;
    }

    /**
     * Fraction digits are padded with zeros or cut to decimalDigits, then scaled by one over
     * decimalScale. Example at 24 bits: "1.5" becomes (1 << 24) + (50000001 << 24) / 10^8, which
     * is 0x1800000.
     */
    public static long parse(String str) {
        int start = 0;
        int pos = 0;
        // "-1" plus the 1 added below gives a zero fraction when there is no decimal point
        String fraction = "-1";

        if (str.charAt(0) == '-') {
            start = 1;
        }

        if ((pos = str.indexOf('.')) >= 0) {
            for (fraction = str.substring(pos + 1, str.length()); fraction.length() < decimalDigits;
                             fraction = new StringBuffer().append(fraction).append("0").toString()) {
                ;
            }

            if (fraction.length() > decimalDigits) {
                fraction = fraction.substring(0, decimalDigits);
            }
        } else {
            pos = str.length();
        }

        long whole = 0L;

        if (start != pos) {
            whole = Long.parseLong(str.substring(start, pos));
        }

        long decimal = Long.parseLong(fraction) + 1L;
        long result = (whole << fracBits) + ((decimal << fracBits) / decimalScale);

        if (start == 1) {
            result = -result;
        }

        return result;
    }

    /**
     * Example at 24 bits: 0x1800000 gives whole 1 and frac 10^8 * 8388608 >> 24 = 50000000,
     * printed as "1.50000000". Left-padding keeps 0.05 from printing as 0.5.
     */
    public static String toString(long x) {
        boolean negative = false;

        if (x < 0L) {
            negative = true;
            x = -x;
        }

        long whole = x >> fracBits;
        long frac = (decimalScale * (x & fracMask)) >> fracBits;
        String str1;

        for (str1 = Long.toString(frac); str1.length() < decimalDigits;
                         str1 = new StringBuffer().append("0").append(str1).toString()) {
            ;
        }

        return new StringBuffer().append(negative ? "-" : "").append(Long.toString(whole)).append(".").append(
            str1).toString();
    }

    public static long max(long a, long b) {
        return a >= b ? a : b;
    }

    public static long min(long a, long b) {
        return b >= a ? a : b;
    }

    /**
     * Adds 5 / 10^(extra + 1) with the sign of x: 0.5 for extra 0, 0.05 for extra 1.
     */
    public static long addRounding(long x, int extra) {
        long div = 10L;
        for (int i = 0; i < extra; i++) {
            div *= 10L;
        }

        long half = divide(fromLong(5L), fromLong(div));
        if (x < 0L) {
            half = -half;
        }

        return x + half;
    }

    /**
     * A factor with no fraction bits is used as an integer. Otherwise both magnitudes are halved,
     * and shift lowered, while either reaches 2^(63 - shift). The product is then built from whole
     * and fraction parts and shifted back. A negative sum throws ArithmeticException.
     */
    public static long multiply(long x, long y) {
        boolean negative = false;
        int shift = fracBits;
        long mask = fracMask;

        if ((x & mask) == 0L) {
            return (x >> shift) * y;
        } else if ((y & mask) == 0L) {
            return x * (y >> shift);
        }

        if (((x < 0L) && (y > 0L)) || ((x > 0L) && (y < 0L))) {
            negative = true;
        }

        if (x < 0L) {
            x = -x;
        }

        if (y < 0L) {
            y = -y;
        }

        while (max(x, y) >= (1L << 63 - shift)) {
            x >>= 1;
            y >>= 1;
            mask >>= 1;
            shift--;
        }

        long whole = (x >> shift) * (y >> shift) << shift;
        long left = (x & mask) * (y & mask) >> shift;
        long middle = (x & ~mask) * (y & mask) >> shift;
        long right = (x & mask) * (y & ~mask) >> shift;
        long result = whole + (left + middle + right) << fracBits - shift;

        if (result < 0L) {
            throw new ArithmeticException("Overflow");
        }

        if (negative) {
            return -result;
        }

        return result;
    }

    /**
     * Example: divide(5.0, 10.0) has a whole divisor, so it returns (5 << 24) / 10, which is 0.5.
     * Other divisors get the same precision lowering as multiply before the shift back.
     */
    public static long divide(long dividend, long divisor) {
        boolean negative = false;
        int shift = fracBits;

        if (divisor == one) {
            return dividend;
        }

        if ((divisor & fracMask) == 0L) {
            return dividend / (divisor >> shift);
        }

        if (((dividend < 0L) && (divisor > 0L)) || ((dividend > 0L) && (divisor < 0L))) {
            negative = true;
        }

        if (dividend < 0L) {
            dividend = -dividend;
        }

        if (divisor < 0L) {
            divisor = -divisor;
        }

        while (max(dividend, divisor) >= (1L << 63 - shift)) {
            dividend >>= 1;
            divisor >>= 1;
            shift--;
        }

        long result = ((dividend << shift) / divisor) << fracBits - shift;

        if (negative) {
            return -result;
        }

        return result;
    }

    public static long add(long x, long y) {
        return x + y;
    }

    public static long subtract(long x, long y) {
        return x - y;
    }
}
