package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** XPath numbers are 64-bit fixed point with 24 fraction bits. */
public class FixedPointTest {
    @Test
    public void parsesAndFormatsDecimalNumbers() {
        // 3 is 3 << 24 = 50331648.
        assertEquals(FixedPoint.fromLong(3), FixedPoint.parse("3"));
        assertEquals(-FixedPoint.fromLong(12), FixedPoint.parse("-12"));
        // 2.5 is 2.5 × 2^24 = 41943040. It is formatted with eight decimals.
        assertEquals("2.50000000", FixedPoint.toString(FixedPoint.parse("2.5")));
        assertEquals("-0.25000000", FixedPoint.toString(FixedPoint.parse("-0.25")));
    }

    @Test
    public void truncateRoundsToTheNearestWholeNumber() {
        assertEquals(2, FixedPoint.truncate(FixedPoint.parse("2.4")));
        assertEquals(3, FixedPoint.truncate(FixedPoint.parse("2.6")));
        // Rounding goes to the nearest whole number away from zero, so -2.6 gives -3, not -2.
        assertEquals(-3, FixedPoint.truncate(FixedPoint.parse("-2.6")));
    }
}
