/*
 * Evaluates a small expression tree against an ItemHolder as a boolean, a number or a string, with
 * the opcode chosen separately inside each evaluator, so one number means different things in each
 * (5 is constant true in evaluateBoolean but addition in evaluateNumber). Operands are stored as
 * plain Objects and cast per opcode to ValueProvider, NodeSet, ValueStream, Long or String, so the
 * builder must store the type each opcode expects. Node sets and streams are reset to the holder
 * before reading. While the holder collects dependencies, most boolean operators evaluate or scan
 * everything instead of stopping at the first decisive value.
 */
package unnamed;

/**
 *
 * An expression node: an opcode with up to two operands, evaluated as
 * a boolean, a number or a string.
 */
public final class ExpressionNode implements ValueProvider {

    /**
     * Selects the operation; its meaning depends on which evaluate method is called, and an
     * unknown value gives false, the fixed constant in evaluateNumber, or an empty string.
     */
    public short opcode;
    /**
     * First operand; its runtime type is fixed by the opcode, and a mismatched type fails with a
     * ClassCastException only when evaluated.
     */
    public Object left;
    /**
     * Second operand; opcodes 0 to 4 never read it.
     */
    public Object right;

    // constant true and false expressions
    public static final ExpressionNode TRUE = new ExpressionNode((short) 5, null, null);
    /**
     * Shared nodes that evaluateBoolean answers as true and false through opcodes 5 and 6, without
     * touching operands or the holder.
     */
    public static final ExpressionNode FALSE = new ExpressionNode((short) 6, null, null);

    public ExpressionNode(short opcode, Object left, Object right) {
        this.opcode = opcode;
        this.left = left;
        this.right = right;
    }

    /**
     * @return boolean result of this expression for the item holder
     */
    public final boolean evaluateBoolean(ItemHolder holder) {
        // Opcodes 0 to 2 test one operand for content, 5 and 6 are constants, 7 and 8 are and/or,
        // 9 and 10 compare booleans, 11, 12, 21 and 22 compare numbers, 13 and 14 compare strings,
        // and 15 to 28 compare streams of node values, true when any value passes the test.
        switch (this.opcode) {
            case 0: {
                return TextUtil.isNonEmpty(((ValueProvider) this.left).evaluateString(holder));
            }

            case 1: {
                return TextUtil.isValidNumber(((ValueProvider) this.left).evaluateNumber(holder));
            }

            case 2: {
                // Resetting restarts the set from the holder, so only the first node is fetched;
                // the test is whether one exists at all.
                NodeSet set = (NodeSet) this.left;
                set.resetTo(holder);
                return set.next() != null;
            }

            case 5: {

                return true;
            }

            case 6: {
                return false;
            }

            case 7: {
                // With dependency collection on, the right side is evaluated even when the left is
                // false; in the other branch Java's && skips it.
                if (holder.collectsDependencies()) {
                    boolean value = ((ValueProvider) this.left).evaluateBoolean(holder);

                    if (value && ((ValueProvider) this.right).evaluateBoolean(holder)) {
                        return true;
                    }

                    return false;
                } else {
                    if (((ValueProvider) this.left).evaluateBoolean(holder) && ((ValueProvider) this.right).evaluateBoolean(holder)) {
                        return true;
                    }

                    return false;
                }

            }

            case 8: {
                // pick the first true

                if (holder.collectsDependencies()) {
                    // Both sides are evaluated before combining, so a true left still leads to the
                    // right being evaluated, unlike the short-circuit branch below.
                    boolean value = ((ValueProvider) this.left).evaluateBoolean(holder);
                    boolean right = ((ValueProvider) this.right).evaluateBoolean(holder);
                    if (!value && !right) {
                        return false;
                    }

                    return true;
                } else {
                    if (!((ValueProvider) this.left).evaluateBoolean(holder) && !((ValueProvider) this.right).evaluateBoolean(holder)) {
                        return false;
                    }

                    return true;
                }

            }

            case 9: {
                ValueProvider operand1 = (ValueProvider) this.left;
                ValueProvider operand2 = (ValueProvider) this.right;
                // Boolean equality: true when both sides agree, e.g. false and false gives true;
                // case 10 below is the exclusive-or.
                if (operand1.evaluateBoolean(holder) == operand2.evaluateBoolean(holder)) {
                    return true;
                }

                return false;
            }

            case 10: {
                ValueProvider operand1 = (ValueProvider) this.left;
                ValueProvider operand2 = (ValueProvider) this.right;
                if (operand1.evaluateBoolean(holder) != operand2.evaluateBoolean(holder)) {
                    return true;
                }

                return false;
            }

            case 11: {
                ValueProvider v1 = (ValueProvider) this.left;
                ValueProvider v2 = (ValueProvider) this.right;
                long n1 = v1.evaluateNumber(holder);
                // Only n1 is checked for NaN because equality means n2 holds the same value; a
                // NaN-marked value therefore never compares equal, and case 12 returns the exact
                // negation.
                if (n1 == v2.evaluateNumber(holder) && !TextUtil.isNaNValue(n1)) {
                    return true;
                }

                return false;
            }

            case 12: {
                ValueProvider v1 = (ValueProvider) this.left;
                ValueProvider v2 = (ValueProvider) this.right;

                long n1 = v1.evaluateNumber(holder);
                if (n1 != v2.evaluateNumber(holder) || TextUtil.isNaNValue(n1)) {
                    return true;
                }

                return false;
            }

            case 13: {

                String c1 = ((ValueProvider) this.left).evaluateString(holder), c2 = ((ValueProvider) this.right).evaluateString(holder);
                // Case-sensitive equality; the left result must not be null.
                return c1.equals(c2);

            }

            case 14: {

                String c1 = ((ValueProvider) this.left).evaluateString(holder),
                c2 = ((ValueProvider) this.right).evaluateString(holder);
                if (!c1.equals(c2)) {
                    return true;
                }

                return false;

            }

            // Left is a stream, right a number: 15 matches a stream value equal to the number, 16
            // a value that differs from it.
            case 15: // drop-through
            case 16: {
                ValueStream stream = (ValueStream) this.left;
                boolean res = false; // default
                long num;

                // calculate
                if (TextUtil.isNaNValue(num = ((ValueProvider) this.right).evaluateNumber(holder))) {
                    // A NaN-marked number ends the test at false at once, except while
                    // dependencies are collected, when the stream is still walked so its nodes are
                    // read.
                    if (!holder.collectsDependencies()) {
                        return false;
                    }
                }

                // true if any value matches
                stream.resetTo(holder);
                // Stops at the first match unless dependencies are collected; e.g. with number 3
                // and stream 1, 3, 3, opcode 15 returns true after two reads, or after all three
                // when collecting.
                while (stream.hasNext()) {
                    if (this.opcode == 15 ? num != stream.nextLong() : num == stream.nextLong()) {
                        continue;
                    }

                    res = true;
                    if (!holder.collectsDependencies()) {
                        break;
                    }
                }
                return res;
            }

            // 17 matches a node that ValueStream.matchesString accepts for the right string, 18 a
            // node it rejects; each matchesString call also advances the stream.
            case 17: // drop-through
            case 18: { // any one matching
                ValueStream stream = (ValueStream) this.left;
                boolean res = false; // default

                stream.resetTo(holder);
                String string = ((ValueProvider) this.right).evaluateString(holder);

                while (stream.hasNext()) {
                    if (this.opcode == 17 ? !stream.matchesString(string) : stream.matchesString(string)) {
                        continue;
                    }

                    // match, adjust result
                    res = true;
                    if (!holder.collectsDependencies()) {
                        break;
                    }
                }
                return res;
            }

            case 19:
            case 20: // drop-through
            {
                boolean res = false; // default
                // Left values are gathered first so each right value is one lookup; 19 is true
                // when some right value also appears on the left, 20 when some right value is
                // absent, and an empty right stream gives false for both.
                ObjectSet map = new ObjectSet();
                ValueStream left = (ValueStream) this.left, right = (ValueStream) this.right;

                left.resetTo(holder);
                right.resetTo(holder);
                while (left.hasNext()) {
                    map.add(left.nextString());
                }

                while (right.hasNext()) { // scan now
                    // Only one branch of the conditional runs, so each pass consumes exactly one
                    // right value.
                    if (this.opcode == 19 ? !map.contains(right.nextString()) : map.contains(right.nextString())) {
                        continue;
                    }

                    // match, adjust result
                    res = true;
                    if (!holder.collectsDependencies()) {
                        break;
                    }
                }
                return res;
            }

            case 21: {
                ValueProvider v1 = (ValueProvider) this.left;
                ValueProvider v2 = (ValueProvider) this.right;

                long n1 = v1.evaluateNumber(holder), n2 = v2.evaluateNumber(holder);
                // Ordering is false whenever either side is NaN-marked, so 21 is less-than and 22
                // less-or-equal only between valid numbers.
                if (n1 < n2 && !TextUtil.isNaNValue(n1) && !TextUtil.isNaNValue(n2)) {
                    return true;
                }

                return false;
            }

            case 22: {
                ValueProvider v1 = (ValueProvider) this.left;
                ValueProvider v2 = (ValueProvider) this.right;

                long n1 = v1.evaluateNumber(holder), n2 = v2.evaluateNumber(holder);
                if (n1 <= n2 && !TextUtil.isNaNValue(n1) && !TextUtil.isNaNValue(n2)) {
                    return true;
                }

                return false;
            }

            // Left stream against right number: 23 matches a stream value below the number, 24 one
            // at or below it; stream values are not filtered for NaN here, unlike 25 and 26.
            case 23: // drop-through
            case 24: {
                ValueStream stream = (ValueStream) this.left;
                long num;
                boolean res = false;

                // calculate
                if (TextUtil.isNaNValue(num = ((ValueProvider) this.right).evaluateNumber(holder))) {
                    if (!holder.collectsDependencies()) {
                        return false;
                    }
                }

                stream.resetTo(holder);
                while (stream.hasNext()) {
                    if (this.opcode == 23
                            ? stream.nextLong() >= num
                            : stream.nextLong() > num) {
                        continue; // outside validity
                    }

                    res = true;
                    if (!holder.collectsDependencies()) {
                        break;
                    }
                }
                return res;
            }

            case 25: // drop-through
            case 26: {
                // Operands are reversed: the number is on the left and the stream on the right; 25
                // matches a stream value above the number, 26 one at or above it.
                ValueStream stream = (ValueStream) this.right;
                long num;
                boolean res = false;
                
                // calculate
                if (TextUtil.isNaNValue(num = ((ValueProvider) this.left).evaluateNumber(holder))) {
                    if (!holder.collectsDependencies()) {
                        return false;
                    }
                }

                stream.resetTo(holder);
                while (stream.hasNext()) {
                    // Read once into a local so the NaN test and the comparison use the same
                    // element.
                    long value = stream.nextLong();
                    if (TextUtil.isNaNValue(value) || (this.opcode == 25
                            ? num >= value
                            : num > value)) {
                        continue; // outside validity
                    }
                    
                    res = true;
                    if (!holder.collectsDependencies()) {
                        break;
                    }
                }
                return res;
            }

            case 27: // drop-through
            // True when some left value is less than (27) or at most (28) some right value,
            // ignoring NaN-marked values; either stream being empty gives false.
            case 28: {
                ValueStream left = (ValueStream) this.left, right = (ValueStream) this.right;
                boolean res = false;
                long lval, rval;

                right.resetTo(holder);
                left.resetTo(holder);
                if (!right.hasNext() || !left.hasNext()) {
                    return res;
                }

                // One value is read from each side, then leading NaN-marked values are skipped so
                // the first comparison uses the first valid pair.
                lval = left.nextLong();
                rval = right.nextLong();

                while (TextUtil.isNaNValue(lval) && left.hasNext()) {
                    lval = left.nextLong();
                }

                while (TextUtil.isNaNValue(rval) && right.hasNext()) {
                    rval = right.nextLong();
                }

                if (TextUtil.isNaNValue(lval) || TextUtil.isNaNValue(rval)) {
                    if (!holder.collectsDependencies()) {
                        return false;
                    }
                }

                // Example for 27 with left 5, 2 and right 3: this check 5 < 3 fails, the loop
                // below lowers lval to 2, and 2 < 3 succeeds.
                if (this.opcode == 27
                        ? lval < rval
                        : lval <= rval) {
                    res = true;
                    if (!holder.collectsDependencies()) {
                        return true; // short circuit result op
                    }
                }

                // Only the running minimum of the left values matters, since any left value below
                // a right one makes the minimum below it too; each new minimum is checked against
                // the first valid right value.
                while (left.hasNext()) {
                    long add = left.nextLong();
                    if (TextUtil.isNaNValue(add)) {
                        continue;
                    }

                    // find minimum value
                    lval = FixedPoint.min(lval, add);

                    if (this.opcode == 27
                            ? lval < rval
                            : lval <= rval) {
                        res = true;
                        if (!holder.collectsDependencies()) {
                            return true; // short circuit result op
                        }
                    }
                }

                // The remaining right values are compared against the smallest left value; when
                // dependencies are collected, every element of both streams ends up read.
                while (right.hasNext()) {
                    long value = right.nextLong();
                    if (!TextUtil.isNaNValue(value) && (this.opcode == 27
                            ? lval < value
                            : lval <= value)) {
                        res = true;
                        if (!holder.collectsDependencies()) {
                            return true;
                        }
                    }
                }
                return res;
            }

            // Any other opcode, including 3 and 4 that only the other evaluators handle, is false.
            default: {
                return false;
            }
        }
    }

    /**
     * @return numeric result of this expression for the item holder
     */
    public final long evaluateNumber(ItemHolder holder) {

        long num, num2;
        switch (this.opcode) {
            case 0: {
                // Parses the left operand's string; opcode 1 has no case here, so it reaches the
                // default branch, evaluates the left operand and returns the constant at its end.
                return TextUtil.parseNumber(((ValueProvider) this.left).evaluateString(holder));
            }

            case 2: {
                NodeSet set = (NodeSet) this.left;
                set.resetTo(holder);

                Node node = set.next();
                if (node != null) {
                    return TextUtil.getNumericValue(node, holder);
                }

                // An empty node set gives this fixed constant, the same one returned for an
                // unknown arithmetic opcode.
                return 72057594037927935L;
            }

            case 3: {

                return TextUtil.boolToNumber(((ValueProvider) this.left).evaluateBoolean(holder));
            }

            case 4: {

                // A literal Long operand is returned directly; anything else is evaluated as a
                // provider.
                if (this.left instanceof Long) {
                    return ((Long) this.left).longValue();
                }

                return ((ValueProvider) this.left).evaluateNumber(holder);
            }

            default: {

                // arithmetic on both operands
                if (TextUtil.isNaNValue(num = ((ValueProvider) this.left).evaluateNumber(holder)) && !holder.collectsDependencies()) {
                    return num;
                }

                switch (this.opcode) {
                    case 5:
                        return FixedPoint.add(num, ((ValueProvider) this.right).evaluateNumber(holder));
                    case 6:
                        return FixedPoint.divide(num, ((ValueProvider) this.right).evaluateNumber(holder));
                    case 7:
                        return FixedPoint.multiply(num, ((ValueProvider) this.right).evaluateNumber(holder));
                    case 8:
                        // Remainder: the divisor is rounded first, the quotient's magnitude goes
                        // through TextUtil.floor with its sign restored, and that quotient times
                        // the divisor is subtracted from num; with floor rounding down, 7 and 3
                        // give 1 while -7 and 3 give -1.
                        num2 = TextUtil.roundNumber(((ValueProvider) this.right).evaluateNumber(holder));
                        long quotient = FixedPoint.divide(num, num2);
                        return FixedPoint.subtract(num, FixedPoint.multiply(quotient < 0 ? -TextUtil.floor(-quotient) : TextUtil.floor(quotient), num2));
                    case 9:
                        return FixedPoint.subtract(num, ((ValueProvider) this.right).evaluateNumber(holder));
                }

                return 72057594037927935L;
            }
        }
    }

    /**
     * Opcode 1 formats the left number, 2 gives the first node's text, 3 formats a boolean and 4
     * returns a literal; every other opcode gives an empty string.
     */
    public final String evaluateString(ItemHolder holder) {
        switch (this.opcode) {
            case 1: {
                return TextUtil.formatNumber(((ValueProvider) this.left).evaluateNumber(holder));
            }

            case 2: {
                NodeSet set = (NodeSet) this.left;
                set.resetTo(holder);

                Node node = set.next();
                // An empty node set yields an empty string rather than null.
                if (node == null) {
                    return "";
                }

                return TextUtil.getStringValue(node, holder);
            }

            case 3: {
                return TextUtil.boolToString(((ValueProvider) this.left).evaluateBoolean(holder));
            }

            case 4: {
                // A literal is either a String returned as is or a Long formatted through
                // TextUtil; any other object is evaluated as a provider.
                if (this.left instanceof String) {
                    return (String) this.left;
                } else if (this.left instanceof Long) {
                    return TextUtil.formatNumber(((Long) this.left).longValue());
                } else {
                    return ((ValueProvider) this.left).evaluateString(holder);
                }

            }

        }

        return ""; // zero-length
    }

    /**
     * Debug form with the opcode followed by both operands, e.g. an and-node prints as
     * [Operators:7(left,right)] using each operand's own toString.
     */
    public final String toString() {
        StringBuffer s;
        (s = new StringBuffer("[Operators:")).append("" + this.opcode); // op type
        s.append('(');
        s.append(this.left);
        s.append(',');
        s.append(this.right);
        s.append(")]");
        return s.toString();
    }

}
