/*
 * Evaluates built-in expression functions chosen by `functionId`, with `args` holding
 * sub-expressions, node sets or value streams. evaluateNumber, evaluateString and evaluateBoolean
 * each number their functions separately, so one id names a different function in each. Numbers
 * are fixed-point longs, and 72057594037927935L is returned where the result is not a number. When
 * the item collects dependencies, several cases read inputs they would otherwise skip. Date and
 * duration cases call Iso8601Parser.parse and then read its static fields, so the parse must come
 * directly before those reads.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implementation of the functions available to expressions.  The function is chosen by its id,
 * and every evaluation gets the item holding the function.
 */
public final class Function implements ValueProvider {

    /**
     * Picks the case in each evaluate method; ids with no case return 0, "" or false.
     */
    public short functionId;
    /**
     * Each case casts its elements to ValueProvider, NodeSet or ValueStream as it needs, so they
     * must match the id; cases reading args[0] need at least one element.
     */
    public Object[] args;

    public Function(short id, Object[] args) {
        this.functionId = id;
        this.args = args;
    }

    /**
     *  @inheritDoc
     *
     */
    public final long evaluateNumber(ItemHolder item) {
        long order = 0;
        switch (functionId) {
            case 0:
                order = FixedPoint.fromLong(item.getSize());
                break;
            case 1:
                order = FixedPoint.fromLong(item.getPosition());
                break;
            // Counts the nodes by resetting the set to the item and calling next until it returns
            // null.
            case 2: {
                int count = 0;
                ((NodeSet)args[0]).resetTo(item);
                while (((NodeSet)args[0]).next() != null) {
                    count++;
                }
                order = FixedPoint.fromLong(count);
                break;
            }
            case 3:
                // With no argument, the item's own string value is measured; length counts UTF-16
                // chars, so a surrogate pair counts as two.
                if (args.length == 0) {
                    order = FixedPoint.fromLong(TextUtil.getStringValue(item.getItem(), item).length());
                } else {
                    order = FixedPoint.fromLong(((ValueProvider)args[0]).evaluateString(item).length());
                }
                break;
            case 4: {
                long sum = FixedPoint.fromLong(0);
                ((ValueStream)args[0]).resetTo(item);
                // Summing stops as soon as the sum becomes not-a-number, unless dependencies are
                // collected, in which case the stream is always read to the end.
                while ((!TextUtil.isNaNValue(sum) || item.collectsDependencies()) &&
                        ((ValueStream)args[0]).hasNext()) {
                    sum = FixedPoint.add(sum, ((ValueStream)args[0]).nextLong());
                }
                order = sum;
                break;
            }
            case 5:
                order = TextUtil.floor(((ValueProvider)args[0]).evaluateNumber(item));
                break;
            case 6:
                order = ((ValueProvider)args[0]).evaluateNumber(item);
                // Ceiling as the negated floor of the negation, for example 2.3 gives floor(-2.3)
                // = -3, then 3.
                order = -TextUtil.floor(-order);
                order = TextUtil.roundNumber(order);
                break;
            case 7: {
                long number = ((ValueProvider)args[0]).evaluateNumber(item);
                order = TextUtil.roundNumber(number);
                break;
            }
            case 8: {
                // Finds a named list control in the owner element's document and returns its
                // 1-based selected index. The result stays not-a-number for an empty name, a
                // missing document or owner, another control type, or index -1.
                String refType = ((ValueProvider)args[0]).evaluateString(item);
                // 72057594037927935L marks a value that is not a number
                order = 72057594037927935L;
                if (!"".equals(refType)) {
                    Document doc = item.getParent().getItem().getDocument();
                    if ((doc != null) && (doc.getOwnerElement() != null)) {
                        Document xformsModel = doc.getOwnerElement().document;
                        TreeNode comp = xformsModel.getNamed(refType);
                        Selection model = null;
                        if (comp != null && comp instanceof ScrollableList) {
                            // The dependency on the named index is recorded before the index is
                            // read, and only for the two list types.
                            item.addIndexDependency(refType);
                            model = ((ScrollableList)comp).model;
                        } else if (comp != null && comp instanceof ListControl) {
                            item.addIndexDependency(refType);
                            model = ((ListControl)comp).scroller;
                        }
                        if (model != null && model.index != -1) {
                            order = FixedPoint.fromLong(model.index + 1);
                        }
                    }
                }
                break;
            }
            case 9:
            case 10:
            case 11: {
                // Keep track of min and max values.
                // If there are no values at all, every result is NaN.
                long min = Long.MAX_VALUE;
                long max = Long.MIN_VALUE + 1;
                long sum = FixedPoint.fromLong(0);
                long count = 0;
                ValueStream values = (ValueStream) args[0];
                values.resetTo(item);
                // Iterate through the values to find the min and max. Also calculate the sum for the
                // average.
                if (values.hasNext()) {
                    // Each value raises count by one; a not-a-number value ends evaluation at once
                    // unless dependencies are collected, when it joins min, max and sum.
                    for (count = 0; values.hasNext(); ++count) {
                        long value = values.nextLong();
                        if (TextUtil.isNaNValue(value) && !item.collectsDependencies()) {
                            return 72057594037927935L;
                        }
                        if (value < min) {
                            min = value;
                        }
                        if (value > max) {
                            max = value;
                        }
                        sum += value;
                    }
                } else {
                    // Set all values to NaN
                    min = max = sum = 72057594037927935L;
                }
                // Now fill in the result according to the function id.
                if (functionId == 9) {
                    // Average is sum over count, for example values 2, 4 and 9 give 15 / 3 = 5;
                    // with no values the sum is the not-a-number marker and count is 0.
                    order = FixedPoint.divide(sum, FixedPoint.fromLong(count));
                } else if (functionId == 10) {
                    order = min;
                } else {
                    order = max;
                }
                break;
            }
            case 12: {
                long count = 0;
                ValueStream values = (ValueStream) args[0];
                values.resetTo(item);
                // Counts non-empty strings, for example "a", "" and "b" give 2; dependency
                // collection reads each string in full, otherwise matchesString tests against "".
                if (item.collectsDependencies()) {
                    while(values.hasNext()) {
                        String s = values.nextString();
                        if (!s.equals("")) {
                            ++count;
                        }
                    }
                } else {
                    while(values.hasNext()) {
                            if (!values.matchesString("")) {
                                ++count;
                            }
                        }
                }
            order = FixedPoint.fromLong(count);
            break;
            }
            case 13: {
                String isoString = ((ValueProvider)args[0]).evaluateString(item);
                // A second format is tried only when the first fails; only if both fail is the
                // result not-a-number.
                if (!Iso8601Parser.parse(57364, isoString)) {
                    if (!Iso8601Parser.parse(57560, isoString)) {
                        order = 72057594037927935L;
                        break;
                    }
                }
                // Calendar months are 0-based, hence month - 1; hour, minute, second and
                // millisecond keep the current time of day from getInstance, and dividing by
                // msPerDay drops them.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                c.set(Calendar.YEAR, Iso8601Parser.year);
                c.set(Calendar.MONTH, Iso8601Parser.month - 1);
                c.set(Calendar.DAY_OF_MONTH, Iso8601Parser.day);

                // Now translate to days since Jan. 1, 1970 so that transitive
                // comparison works on the dates.

                // ignore time zone adjustment
                long time = c.getTime().getTime();
                long msPerDay = 86400000L;
                // Integer division truncates toward zero, so dates before 1970 subtract one to
                // round down, for example 12 hours before the epoch gives 0 - 1 = -1.
                if (time < 0) {
                	order = FixedPoint.fromLong((time/msPerDay) - 1);
                }
                else {
                	order = FixedPoint.fromLong(time/msPerDay);
                }
                break;
            }
           case 14:
                String isoString = ((ValueProvider)args[0]).evaluateString(item);
                // Converts a date-time to seconds since the epoch in UTC, keeping fractional
                // seconds; an unparseable string gives not-a-number.
                if (Iso8601Parser.parse(57560, isoString)) {
                    Calendar cc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cc.set(Calendar.YEAR, Iso8601Parser.year);
                    cc.set(Calendar.MONTH, Iso8601Parser.month - 1);
                    cc.set(Calendar.DAY_OF_MONTH, Iso8601Parser.day);
                    cc.set(Calendar.HOUR_OF_DAY, Iso8601Parser.hour);
                    cc.set(Calendar.MINUTE, Iso8601Parser.minute);
                    // This lossy conversion only gets the integer seconds.
                    int wholeSecs = (int) FixedPoint.truncate(Iso8601Parser.seconds);
                    cc.set(Calendar.SECOND, (int) FixedPoint.truncate(Iso8601Parser.seconds));
                    // Dividing by 1000 drops the milliseconds that getInstance left from the
                    // current time.
                    long realSeconds = cc.getTime().getTime() / 1000;
                    // Moves the local time back to UTC, for example an offset of +60 minutes
                    // subtracts 3600 seconds.
                    realSeconds -= (Iso8601Parser.offsetMinutes * 60);
                    long secondsFP = FixedPoint.fromLong(realSeconds);
                    long wholeSecondsFP = FixedPoint.fromLong(wholeSecs);
                    // Only the fraction is added back, for example 5.25 seconds gives 5 whole
                    // seconds plus 0.25.
                    long fractional = FixedPoint.subtract(Iso8601Parser.seconds, wholeSecondsFP);
                    order = FixedPoint.add(secondsFP, fractional);
                } else {
                    order = 72057594037927935L;
                }
                break;
            case 15:
                String isoDurString = ((ValueProvider)args[0]).evaluateString(item);
                // Duration in seconds, for example 1 day, 2 hours and 30 minutes give 1800 + 7200
                // + 86400 = 95400 plus the parsed seconds; years and months are ignored.
                if (Iso8601Parser.parse(57559, isoDurString)) {
                    // Normalize minutes
                    order = FixedPoint.fromLong(Iso8601Parser.minute * 60 +
                                                Iso8601Parser.hour * 60 * 60 +
                                                Iso8601Parser.day * 60 * 60 * 24);
                    order = FixedPoint.add(order, Iso8601Parser.seconds);
                } else {
                    order = 72057594037927935L;
                }
                break;
            case 16:
                String isoYearMonthDurString = ((ValueProvider)args[0]).evaluateString(item);
                if (Iso8601Parser.parse(57559, isoYearMonthDurString)) {
                    // Duration in months, for example 1 year and 3 months give 15; days and
                    // smaller units are ignored.
                    order = FixedPoint.fromLong(Iso8601Parser.year * 12 +
                                                Iso8601Parser.month);
                } else {
                    order = 72057594037927935L;
                }
                break;
        }
        return order;
    }

    /**
     *  @return {@inheritDoc}
     *
     */
    public final String evaluateString(ItemHolder item) {
        StringBuffer buf;

        switch (functionId) {
            // Concatenates every argument's string in order; no arguments give "".
            case 0:
                buf = new StringBuffer();
                for (int i = 0, alen = args.length; i < alen; ++i) {
                    buf.append(((ValueProvider)args[i]).evaluateString(item));
                }
                return buf.toString();
            case 1: {
                String whole = ((ValueProvider)args[0]).evaluateString(item);
                String partial = ((ValueProvider)args[1]).evaluateString(item);
                // An empty partial is found at index 0, so the result is "".
                int ix = whole.indexOf(partial);
                if (ix != -1) {
                    return whole.substring(0, ix);
                }
                return "";
            }
            case 2: {
                String whole = ((ValueProvider)args[0]).evaluateString(item);
                String partial = ((ValueProvider)args[1]).evaluateString(item);
                // An empty partial is found at index 0, so the whole string is returned.
                int ix = whole.indexOf(partial);
                if (ix != -1) {
                    return whole.substring(ix + partial.length());
                }
                return "";
            }
            case 3: {
                String whole = ((ValueProvider)args[0]).evaluateString(item);
                long start = ((ValueProvider)args[1]).evaluateNumber(item);
                // With only two arguments, the not-a-number marker is passed as the length.
                long len = args.length == 2 ? 72057594037927935L
                                            : ((ValueProvider)args[2]).evaluateNumber(item);
                return substringByCodePoints(whole, start, len);
            }
            case 4:
                if (args.length != 0) {
                    return collapseWhitespace(((ValueProvider)args[0]).evaluateString(item));
                }
                return collapseWhitespace(TextUtil.getStringValue(item.getItem(), item));
            case 5: {
                String value = ((ValueProvider)args[0]).evaluateString(item);
                String search = ((ValueProvider)args[1]).evaluateString(item);
                String replace = ((ValueProvider)args[2]).evaluateString(item);
                StringBuffer sbuf = new StringBuffer(value.length());
                for (int i = value.length(), index, cchar, j = 0; j < i; ++j) {
                    cchar = value.charAt(j);
                    // A char found in search at a position with a replacement is mapped, one found
                    // past the end of replace is dropped, and one not found (index -1) is kept;
                    // for example "abc" with search "ab" and replace "x" gives "xc".
                    if ((index = search.indexOf(cchar)) < replace.length()) {
                        sbuf.append(index < 0 ? (char) cchar : replace.charAt(index));
                    }
                }
                return sbuf.toString();
            }
            case 6:
            case 7:
            case 8:
                Node node;
                if (args.length != 0) {
                    ((NodeSet) args[0]).resetTo(item);
                    node = ((NodeSet) args[0]).next();
                } else {
                    node = item.getItem();
                }
                // No node leaves the switch and returns "".
                if (node == null)
                    break;
                switch (functionId) {
                case 6:
                case 8:
                    return node.getLabel();
                case 7:
                    return node.getDescription();
                }
                break;
            case 9:
                if (!((ValueProvider)args[0]).evaluateBoolean(item)) {
                    // While collecting dependencies, the branch not taken is still evaluated and
                    // its result discarded.
                    if (item.collectsDependencies()) {
                        ((ValueProvider)args[1]).evaluateString(item);
                    }
                    return ((ValueProvider)args[2]).evaluateString(item);
                }
                if (item.collectsDependencies()) {
                    ((ValueProvider)args[2]).evaluateString(item);
                }
                return ((ValueProvider)args[1]).evaluateString(item);
            case 10: {
                String property_name = ((ValueProvider)args[0]).evaluateString(item);
                // Two property names are answered with fixed strings; any other is looked up in
                // the host application's properties.
                if ("version".equals(property_name)) {
                    return "1.0";
                }
                if ("conformance-level".equals(property_name)) {
                    return "pico";
                }
                return PageEngine.getHost().getAppProperty(property_name);
            }
            // Formats the current local date and time with zero-padded fields, for example a month
            // value of 2 becomes "02" and 7 ms becomes "007".
            case 11:
                buf = new StringBuffer();
                Calendar cal = Calendar.getInstance();
                buf.append(cal.get(Calendar.YEAR));
                buf.append('-');
                int v = cal.get(Calendar.MONTH) + 1;
                if (v < 10) {
                    buf.append('0');
                }
                buf.append(v);
                buf.append('-');
                v = cal.get(Calendar.DAY_OF_MONTH);
                    if (v < 10) {
                        buf.append('0');
                    }
                buf.append(v);
                buf.append('T');
                v = cal.get(Calendar.HOUR_OF_DAY);
                if (v < 10) {
                    buf.append('0');
                }
                buf.append(v);
                buf.append(':');
                v = cal.get(Calendar.MINUTE);
                if (v < 10) {
                    buf.append('0');
                }
                buf.append(v);
                buf.append(':');
                v = cal.get(Calendar.SECOND);
                if (v < 10) {
                    buf.append('0');
                }
                buf.append(v);
                buf.append('.');
                v = cal.get(Calendar.MILLISECOND);
                if (v < 100) {
                    buf.append('0');
                }
                if (v < 10) {
                    buf.append('0');
                }
                buf.append(v);
                // the offset at this date and time, daylight saving included
                v = cal.getTimeZone().getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK),
                        ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60
                        + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND));
                // A zero offset is written as 'Z'; otherwise the sign and hh:mm follow, for
                // example -19800000 ms gives "-05:30".
                if (v == 0) {
                    buf.append('Z');
                } else {
                    if (v > 0) {
                        buf.append('+');
                    } else {
                        buf.append('-');
                        v = -1 * v;
                    }
                    // Next get the hours
                    int offset = v / (3600 * 1000);
                    if (offset < 10) {
                        buf.append('0');
                    }
                    buf.append(offset);
                    buf.append(':');
                    // Then the minutes
                    offset = (v % (3600 * 1000)) / (60 * 1000);
                    if (offset < 10) {
                        buf.append('0');
                    }
                    buf.append(offset);
                }
                return buf.toString();
            case 12: {
                String prop = ((ValueProvider) args[0]).evaluateString(item);
                // An empty name, or no current event on the document's PageContext, gives "".
                if (!"".equals(prop)) {
                    Document doc = item.getParent().getItem().getDocument();
                    XFormsEvent event = ((PageContext) doc).currentEvent;
                    if (event == null) {
                        break;
                    }
                    return (String) event.getAttribute(prop);
                }
                break;
            }
            // Location function
            case 13: {
                Node d = item.getParent().getItem();
                // A missing node, document or owner element gives ""; otherwise the owner
                // PageContext's schema is returned as a string.
                if ((d == null) || (d.getDocument() == null)) {
                    break;
                }
                Document doc = d.getDocument();
                if (doc.getOwnerElement() == null) {
                    break;
                }
                PageContext xformsModel = ((PageContext) (doc.getOwnerElement().document));
	        return xformsModel.schema.toString();
            }
            case 17: {
                String value = ((ValueProvider)args[0]).evaluateString(item);
                // Null or empty input gives "" without calling the codec.
                if ((value != null) && (value.length() > 0)) {
                    return UrlCodec.urlEncode(value);
                }
                break;
            }
            case 18: {
                String value = ((ValueProvider)args[0]).evaluateString(item);
                if ((value != null) && (value.length() > 0)) {
                    return UrlCodec.urlDecode(value);
                }
                break;
            }
            case 19: {
                String select = ((ValueProvider)args[0]).evaluateString(item);
                Document doc = item.getParent().getItem().getDocument();
                // A null selector, missing document or missing owner element gives ""; otherwise
                // the owner PageContext resolves the property.
                if ((select == null) || (doc == null) || (doc.getOwnerElement() == null)) {
                    break;
                }
                PageContext xformsModel = (PageContext) doc.getOwnerElement().document;
                return xformsModel.getProperty(select);
            }
        }
        // Reached by every break and by ids without a case here, such as 14 to 16.
        return "";
    }

    public final boolean evaluateBoolean(ItemHolder item) {
        switch (functionId) {
            case 0:
                String sel = ((ValueProvider)args[0]).evaluateString(item);
                AxesWalker walker = new AxesWalker((short) 1);
                walker.setRoot(item.getItem());
                return false;
            case 1:
                // Logical negation of the single argument.
                if (!(((ValueProvider)args[0]).evaluateBoolean(item))) {
                    return true;
                }
                return false;
            case 2:
                return (((ValueProvider)args[0]).evaluateString(item)).startsWith(((ValueProvider)args[1]).evaluateString(item));
            case 3: {
                String value = ((ValueProvider)args[0]).evaluateString(item);
                String part = ((ValueProvider)args[1]).evaluateString(item);
                // An empty part is always found, so the result is true.
                if (value.indexOf(part) != -1) {
                    return true;
                }
                return false;
            }
            case 4: {
                String value = ((ValueProvider)args[0]).evaluateString(item);
                // Only "1" or "true" in any letter case are true; "0", "yes" and "" are false.
                if ("1".equals(value) || TextUtil.equalsIgnoreCase("true", value)) {
                    return true;
                } else {
                    return false;
                }
            }
            case 5:
            	// Asks the engine instance directly, so the item and args are not read.
            	return PageEngine.instance.hasPendingNavigation();
        }
        return false;
    }

    private static String collapseWhitespace(String v) {
        StringBuffer buf;

        if (v.length() <= 0) {
            return "";
        }
        buf = new StringBuffer(v.length());
        // `lastDropped` starts at 1, so leading whitespace is dropped; after that, a run of
        // whitespace adds a single space.
        for (int i = v.length(), index = 0, lastDropped = 1; index < i; ++index) {
            switch (v.charAt(index)) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    if (lastDropped == 0) {
                        lastDropped = 1;
                        buf.append(' ');
                    }
                    break;
                default:
                    buf.append(v.charAt(index));
                    lastDropped = 0;
            }
        }
        // Removes the single trailing space left by trailing whitespace, for example "  a \t b "
        // becomes "a b".
        if ((buf.length() > 0) && (buf.charAt(buf.length() - 1) == ' ')) {
            buf.setLength(buf.length() - 1);
        }
        return buf.toString();
    }

    private static final String substringByCodePoints(
                                            String theString, long startParam, long lenParam) {
        // round the parameters; positions count from 1
        long startRounded = TextUtil.roundNumber(startParam);
        // `len` is the exclusive end position, start plus length; positions count from 1, for
        // example "hello" with start 2 and length 3 keeps positions 2 to 4, "ell".
        long len = FixedPoint.truncate(
                            FixedPoint.add(startRounded, TextUtil.roundNumber(lenParam)));
        long start = FixedPoint.truncate(startRounded);
        int slen = theString.length();
        int byteNumber = 1;
        int byteStart = -1;
        int byteEnd = -1;
        int index;
        // `byteNumber` counts code points: after a high surrogate, `index` skips the low surrogate
        // too, so a pair takes one position, and `byteEnd` lands on its low half.
        for (index = 0; index < slen; ++byteNumber) {
            if ((byteNumber >= start) && (byteNumber < len)) {
                if (byteStart < 0) {
                    byteStart = index;
                }
                if (isHighSurrogate(theString.charAt(index))) {
                    ++index;
                }
                byteEnd = index;
            } else {
                if (isHighSurrogate(theString.charAt(index))) {
                    ++index;
                }
            }
            ++index;
        }
        // An empty string, or a range that covers no position, gives "".
        return byteStart >= 0 ? theString.substring(byteStart, byteEnd + 1) : "";
    }

    private static final boolean isHighSurrogate(char ch) {
        // The mask keeps the top six bits, which equal 0xD800 exactly for chars 0xD800 to 0xDBFF.
        if ((ch & 0xFC00) == 0xD800) {
            return true;
        }
        return false;
    }
    
    public final String toString() {
        // Produces text like "[Function:3(a,b)]", where each argument is shown through its own
        // toString; null args give "()".
        StringBuffer buf = new StringBuffer();
        buf.append("[Function:");
        buf.append(functionId);
        buf.append('(');
        if (args != null) {
            for (int i = 0, alen = args.length; i < alen; ++i) {
                if (i > 0) {
                    buf.append(',');
                }
                buf.append(args[i]);
            }
        }
        buf.append(")]");
        return buf.toString();
    }
}
