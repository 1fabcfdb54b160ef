/*
 * Validates duration, dateTime and date text with a hand-written scanner and leaves the parsed
 * parts in public static fields. parse resets every field, stores the text and dispatches to one
 * of three entry routines. These walk the string with peek and next over a shared cursor, and any
 * rule broken throws a RuntimeException that parse turns into false. Because input, position and
 * the result fields are static, each call overwrites the previous result, so callers must read the
 * fields before parsing again.
 */
package unnamed;

public final class Iso8601Parser {

    public static int year;
    public static int month;
    public static int day;
    public static int hour;
    public static int minute;
    /**
     * Holds a value produced by FixedPoint.parse or FixedPoint.fromLong rather than a plain count
     * of seconds.
     */
    public static long seconds;
    /**
     * Signed offset from a trailing zone; e.g. -05:30 gives -330. It stays 0 both for Z and for
     * text with no zone.
     */
    public static int offsetMinutes;   
    /**
     * Set only by a leading minus on a duration; every duration component is then stored negated.
     */
    public static boolean negative;
    
    private static String input;
    /**
     * Index of the last consumed character; reset sets it to -1 so the first next reads index 0.
     */
    private static int position;

    static {
        new Integer(0);
        new Integer(1);
        new Integer(2);
        new Uri("http://test");
    }

    /**
     * Parses a value as a "duration", "dateTime" or "date".
     *
     * @param dataType the type code: 57559 for duration, 57560 for dateTime, 57364 for date
     * @param s the input text
     *
     * @return false if the text failed to parse to the given datatype
     */
    public static boolean parse(int dataType, String s) {
        boolean valid = false;
        
        // Unknown type codes are rejected before any static state is touched.
        switch (dataType) {
            case 57560:
            case 57559:
            case 57364: valid = true; break;
        }
        
        if (!valid) {
            return false;
        }
        
        reset();
        input = s;
        
        try {
            if (dataType == 57559) {
                parseDuration();
            }
            else if (dataType == 57560) {
                parseDateTime();
            }
            else {
                parseDateOnly();
            }
        }
        catch (Exception e) {
            // Any exception raised during the scan, not only the explicit RuntimeExceptions, makes
            // the result false; the static fields may then hold partial values.
            return false;
        }
        
        return true;
    }
    
    /**
     * Advances the cursor and returns the new character, or 0 once past the end; position keeps
     * growing past the end.
     */
    private static final char next() {
        ++position;
        if (position < input.length()) {
            return input.charAt(position);
        }
        return 0;
    }
    
    /**
     * Looks one character ahead without moving. A 0 means end of text, which is how each entry
     * routine checks that nothing is left over.
     */
    private static final char peek() {
        if (input != null) {
            if (position + 1 < input.length()) {
                return input.charAt(position + 1);
            }
        }
        
        return 0;
    }
    
    private static final void reset() {
        position = -1;
        year = 0;
        month = 0;
        day = 0;
        hour = 0;
        minute = 0;
        seconds = 0;
        offsetMinutes = 0;
        negative = false;
    }
    
    private static final boolean isDigit(char c) {
        return (c >= '0' && c <= '9');
    }
    
    /**
     * Converts the inclusive index range a..b to an int; e.g. "0930" over 0..3 gives 930.
     */
    private static final int digitsValue(int a, int b) {
        int val = 0;
        for (int i = a; i <= b; i++) {
            val = val * 10 + (int) (input.charAt(i) - '0');
        }
        return val;
    }
    
    /**
     * Reads a decimal number of arbitrary length.
     *
     * @return the numeric value of the substring read
     */
    private static final int readNumber() {
        int val = 0;
        
        // At least one digit is required. The loop then consumes the longest run of digits and
        // leaves position on the last one.
        if (isDigit(peek())) {
            int start = position + 1;
            
            while (isDigit(peek())) {
                next();
            }
            
            val = digitsValue(start, position);
        }
        else {
            throw new RuntimeException();
        }
        
        return val;
    }
    
    /**
     * Parse seconds, possibly with a fraction.
     */
    private static final void parseSeconds() {
        // start marks the first seconds digit so that a fractional value like 07.25 can be re-read
        // as one substring.
        int start = (position + 1);
        // Requires exactly two digits, 00 to 59.
        int s = readBoundedNumber(0, 59);
        
        if (peek() == '.') {
            next();
            
            if (isDigit(peek())) {
                readNumber();
            }
            else {
                throw new RuntimeException();
            }
            
            // For "07.25" the substring from start is 07.25, which FixedPoint.parse converts as a
            // whole.
            seconds = FixedPoint.parse(input.substring(start, position + 1));
        }
        else {
            seconds = FixedPoint.fromLong(s);
        }
    }
    
    /**
     * Parse a value using the "duration" datatype.
     */
    private static final void parseDuration() {  
        // A sign is only allowed before P; e.g. -P1Y2M stores year -1 and month -2.
        if (peek() == '-') {
            negative = true;
            next();
        }

        if (peek() != 'P') {
            throw new RuntimeException();
        }

        next();

        // When T comes right after P, only time parts follow. Otherwise a date part is required
        // and a time part may follow.
        if (peek() == 'T') {
            next();
            parseDurationTime(negative);
        }
        else {
            parseDurationDate(negative);

            if (peek() == 'T') {
                next();
                parseDurationTime(negative);
            }
        }

        // Any characters left after the last designator make the text invalid.
        if (peek() != 0) {
            throw new RuntimeException();
        }
    }
    
    /**
     * Parse the date-specific portion of a duration value.
     *
     * @param b true, if negative
     */
    private static final void parseDurationDate(boolean b) {
        // Components must appear in Y, M, D order, with at least one present. Each number is read
        // before its designator is known; e.g. P3D reads 3 and then takes the D branch.
        int val = readSigned(b);
        
        if (peek() == 'Y') {
            next();
            
            year = val;

            // After Y a further number is optional; if present it must be followed by M or D.
            if (isDigit(peek())) {
                val = readSigned(b);

                if (peek() == 'M') {
                    next();
                    
                    month = val;

                    if (isDigit(peek())) {
                        val = readSigned(b);
                        
                        if (peek() != 'D') {
                            throw new RuntimeException();
                        }
                        
                        next();
                        
                        day = val;
                    }
                }
                else if (peek() == 'D') {
                    next();
                    
                    day = val;
                }
                else {
                    throw new RuntimeException();
                }
            }
        }
        else if (peek() == 'M') {
            next();
            
            month = val;

            if (isDigit(peek())) {
                val = readSigned(b);
                
                if (peek() != 'D') {
                    throw new RuntimeException();
                }
                
                next();
                
                day = val;
            }
        }
        else if (peek() == 'D') {
            next();
            
            day = val;
        }
        else {
            throw new RuntimeException();
        }
    }
    
    /**
     * Parse the time-specific portion of a duration value.
     *
     * @param b true, if negative
     */
    private static final void parseDurationTime(boolean b) {
        // start remembers where the current number began so that a seconds value with a fraction
        // can be re-scanned.
        int start = (position + 1);
        int val = readSigned(b);
        
        if (peek() == 'H') {
            next();
            
            hour = val;
            
            if (isDigit(peek())) {
                start = (position + 1);
                val = readSigned(b);

                if (peek() == 'M') {
                    next();
                    
                    minute = val;
                    
                    if (isDigit(peek())) {
                        parseFraction(b);
                        
                        if (peek() != 'S') {
                            throw new RuntimeException();
                        }
                        
                        next();
                    }
                }
                else if (peek() == '.') {
                    // The digits just read were whole seconds, not minutes. Rewinding lets
                    // parseFraction read e.g. the 12.5 in PT1H12.5S as one value.
                    position = start - 1;
                    parseFraction(b);
                    
                    if (peek() != 'S') {
                        throw new RuntimeException();
                    }
                    
                    next();
                }
                else if (peek() == 'S') {
                    next();
                    
                    // val is already signed by readSigned, so no further negation is needed here,
                    // unlike in parseFraction.
                    seconds = FixedPoint.fromLong(val);
                }
                else {
                    throw new RuntimeException();
                }
            }
        }
        else if (peek() == 'M') {
            next();
            
            minute = val;
            
            if (isDigit(peek())) {
                parseFraction(b);

                if (peek() != 'S') {
                    throw new RuntimeException();
                }
                
                next();
            }
        }
        else if (peek() == '.') {
            // Same rewind as above, for PT12.5S, where no hour or minute precedes the seconds.
            position = start - 1;
            parseFraction(b);
            
            if (peek() != 'S') {
                throw new RuntimeException();
            }

            next();
        }
        else if (peek() == 'S') {
            next();
            
            seconds = FixedPoint.fromLong(val);
        }
        else {
            throw new RuntimeException();
        }
    }
    
    private static final int readSigned(boolean b) {
        int i = readNumber();
        return b ? -i : i;
    }
    
    private static final void parseFraction(boolean b) {
        // Reads digits with an optional .digits part and stores them as seconds. The sign is
        // applied by multiplying by -1, since the digits themselves carry none.
        int base = position + 1;
        readNumber();

        if (peek() == '.') {
            next();

            if (isDigit(peek())) {
                readNumber();
            }
            else {
                throw new RuntimeException();
            }
        }

        seconds = FixedPoint.parse(input.substring(base, position + 1));

        if (b) {
            seconds = FixedPoint.multiply(
                FixedPoint.fromLong(-1), seconds);
        }
    }

    private static final int readBoundedNumber(int min, int max) {
        int start = (position + 1);
        int val = readNumber();

        // position - start equals 1 only when exactly two digits were consumed, so 5 and 123 are
        // rejected even when they are in range.
        if ((position - start) == 1) {
            if (val < min) {
                throw new RuntimeException();
            }
            else if (val > max) {
                throw new RuntimeException();
            }
        }
        else {
            throw new RuntimeException();
        }

        return val;
    }
    
    private static final void parseOffset() {
        // These locals shadow the static negative, hour and minute, so a zone never overwrites the
        // parsed sign or time of day.
        boolean negative = false;
        int hour = 0;
        int minute = 0;

        // Text with no zone at all is accepted and leaves offsetMinutes at 0.
        if (peek() == 'Z') {
            next();
        }
        else if (peek() == '-' || peek() == '+') {
            if (peek() == '-') {
                negative = true;
                next();
            }
            else if (peek() == '+') {
                next();
            }
            
            hour = readBoundedNumber(0, 14);

            if (peek() != ':') {
                throw new RuntimeException();
            }
            
            next();

            minute = readBoundedNumber(0, 59);

            // +14:00 is the largest offset allowed; +14:30 is rejected.
            if (hour == 14 && minute != 0) {
                throw new RuntimeException();
            }
            
            // e.g. -05:30 gives -1 * (300 + 30) = -330.
            offsetMinutes = (negative ? -1 : 1) * ((hour * 60) + minute);
        }
    }
    
    /**
     * Parse the time-of-day value. This is the hour, minute, and seconds.
     */
    private static final void parseTimeOfDay() {
        // Locals again shadow the statics; hour and minute are stored only after the seconds
        // parse.
        int hour = readBoundedNumber(0, 23);

        if (peek() != ':') {
            throw new RuntimeException();
        }

        next();

        int minute = readBoundedNumber(0, 59);

        if (peek() != ':') {
            throw new RuntimeException();
        }

        next();

        parseSeconds();
        
        Iso8601Parser.hour = hour;
        Iso8601Parser.minute = minute;
    }
    
    /**
     * Parse a year value. Year values can be negative.
     */
    private static final void parseYear() {

        boolean negative = false;
        int val;

        if (peek() == '+') {
            next();
        }
        else if (peek() == '-') {
            negative = true;
            next();
        }

        int start = position + 1;

        val = readNumber();
        
        // Requires at least four digits. position - start is the digit count minus one, so 999
        // fails and 0999 passes.
        if ((position - start) < 3) {
            throw new RuntimeException();
        }
        else if (val == 0) {
            // Year zero is rejected in the text.
            throw new RuntimeException();
        }

        if (negative) {
            // Shifts negative years by one, so -0001 becomes 0 and -0044 becomes -43.
            val = -val + 1;
        }
        
        year = val;
    }
    
    /**
     * Parse a month value.
     */
    private static final void parseMonth() {
        int min = 1;
        int max = 12;
        month = readBoundedNumber(min, max);
    }
    
    /**
     * Parse a day value.
     */
    private static final void parseDay() {
        int min = 1;
        int max = 31;
        day = readBoundedNumber(min, max);
    }
    
    /**
     * Parse a date value and check the day against the length of the month.
     */
    private static final void parseDate() {
        int max;
        parseYear();
        
        if (peek() != '-') {
            throw new RuntimeException();
        }
        
        next();
        
        parseMonth();
        
        if (peek() != '-') {
            throw new RuntimeException();
        }
        
        next();
        
        parseDay();

        max = 0;
        switch (month) {
            case 2:
                // February has 28 days when the year is not divisible by 4, or is divisible by 100
                // but not by 400; e.g. 1900 gives 28, while 2000 and 2024 give 29.
                max = (((year % 400) != 0) && ((year % 100) == 0) || ((year % 4) != 0))
                        ? 28 : 29;
                break;
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12: max = 31; break;
            case 4:
            case 6:
            case 9:
            case 11: max = 30; break;
        }

        // Checks the day against the month length; e.g. 2023-04-31 fails because April gives 30.
        if (day > max) {
            throw new RuntimeException();
        }
    }
    
    private static final void parseDateTime() {
        parseDate();
        
        // The date and time must be joined by T.
        if (peek() == 'T') {
            next();
        }
        else {
            throw new RuntimeException();
        }
        
        parseTimeOfDay();
        parseOffset();
        
        if (peek() != 0) {
            throw new RuntimeException();
        }
    }
    
    private static final void parseDateOnly() {
        parseDate();
        // A date may carry a zone such as Z or +01:00 but no time.
        parseOffset();
        
        if (peek() != 0) {
            throw new RuntimeException();
        }
    }
}
