/*
 * Stand-in for the Ralvenia proxy (not part of the MIDlet): compiles XPath 1.0 expressions of the XML
 * pages into the expression trees Expression.readExpression and ExpressionCompiler read.
 */
package standin;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * XPath compiler. An expression node is written as int (code | kind << 8), then for kind 1 an int argument,
 * kind 2 an argument and one child, kind 3 an argument and two children; a missing child is int 0. The
 * code's bits 12-15 are the static result type (0x1000 boolean, 0x2000 string, 0x4000 number, 0x8000
 * node-set), which ExpressionCompiler uses to pick conversions and comparisons.
 */
final class XPath {

    static final int BOOLEAN = 0x1000, STRING = 0x2000, NUMBER = 0x4000, NODESET = 0x8000;

    /** One node of an expression tree. */
    static final class Expr {
        int code;
        int kind;
        int arg;
        Expr first;
        Expr second;

        Expr(int code, int kind, int arg, Expr first, Expr second) {
            this.code = code;
            this.kind = kind;
            this.arg = arg;
            this.first = first;
            this.second = second;
        }

        int type() {
            return code & 0xF000;
        }
    }

    /** The strings and fixed-point numbers of one document's expression table (LiteralTable). */
    static final class Pool {
        final List<String> strings = new ArrayList<String>();
        final List<Long> longs = new ArrayList<Long>();
        private final Map<String, Integer> stringIndex = new HashMap<String, Integer>();
        private final Map<Long, Integer> longIndex = new HashMap<Long, Integer>();

        int string(String s) {
            Integer i = stringIndex.get(s);
            if (i == null) {
                i = strings.size();
                strings.add(s);
                stringIndex.put(s, i);
            }
            return i;
        }

        int number(double d) {
            // FixedPoint with 24 fraction bits (PageEngine sets the precision to 24)
            long v = Double.isNaN(d) ? 0x00FFFFFFFFFFFFFFL : Math.round(d * 16777216.0);
            Integer i = longIndex.get(v);
            if (i == null) {
                i = longs.size();
                longs.add(v);
                longIndex.put(v, i);
            }
            return i;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(strings.size());
            out.writeInt(longs.size());
            for (String s : strings) out.writeUTF(s);
            for (Long l : longs) out.writeLong(l);
        }
    }

    // codes (ExpressionCompiler.compileNode)
    static final int BOOL_LITERAL = 0x101B, STRING_LITERAL = 0x2012, NUMBER_LITERAL = 0x400C;
    static final int TO_BOOLEAN = 0x1001, TO_STRING = 0x2003, TO_NUMBER = 0x4002;
    static final int AND = 0x1004, OR = 0x1005, EQ = 0x1006, NE = 0x1007, LT = 0x1008, LE = 0x1009;
    static final int ADD = 0x400D, SUB = 0x400E, MUL = 0x400F, DIV = 0x4010, MOD = 0x4011;
    static final int UNION = 0x8013, PREDICATE = 0x8018, REF = 0x8022, NODESET_BINDING = 0x8033;
    static final int VALUES = 0x8028, DOC_ORDER = 0x802E, ROOT = 0x18031, CALL = 0x16;
    static final int REVERSE = 0x08000000;
    static final int NODE_TEST = 0x40000001, TEXT_TEST = 0x40000003, ELEMENT_TEST = 0x40000002,
            ANY_ATTRIBUTE = 0x80000000;

    /** Axes in the order of their step codes: code = 0x18005 | (index + 3) << 4. */
    static final String[] AXES = {"ancestor", "ancestor-or-self", "attribute", "child", "descendant",
        "descendant-or-self", "following", "following-sibling", "namespace", "parent", "preceding",
        "preceding-sibling", "self"};
    static final int ATTRIBUTE = 2, CHILD = 3, DESCENDANT_OR_SELF = 5, PARENT = 9, SELF = 12;

    /**
     * Functions: name, id (ExpressionCompiler.buildFunction), result type, argument kinds. Argument kinds:
     * S string, N number, B boolean, n node-set, V node-set read as values, X string or value node-set;
     * lower case after '?' are optional, '*' repeats the last kind.
     */
    static final Object[][] FUNCTIONS = {
        {"id", 2, NODESET, "X?n"},
        {"position", 98, NUMBER, ""},
        {"instance", 125, NODESET, "S"},
        {"name", 165, STRING, "?n"},
        {"index", 200, NUMBER, "S"},
        {"last", 275, NUMBER, ""},
        {"count", 276, NUMBER, "n"},
        {"local-name", 277, STRING, "?n"},
        {"namespace-uri", 278, STRING, "?n"},
        {"concat", 279, STRING, "SS*"},
        {"starts-with", 280, BOOLEAN, "SS"},
        {"contains", 281, BOOLEAN, "SS"},
        {"substring-before", 282, STRING, "SS"},
        {"substring-after", 283, STRING, "SS"},
        {"substring", 284, STRING, "SN?N"},
        {"normalize-space", 285, STRING, "?S"},
        {"translate", 286, STRING, "SSS"},
        {"not", 287, BOOLEAN, "B"},
        {"lang", 290, BOOLEAN, "S"},
        {"sum", 291, NUMBER, "V"},
        {"floor", 292, NUMBER, "N"},
        {"ceiling", 293, NUMBER, "N"},
        {"round", 294, NUMBER, "N"},
        {"string-length", 295, NUMBER, "?S"},
        {"if", 296, STRING, "BSS"},
        {"boolean-from-string", 297, BOOLEAN, "S"},
        {"avg", 298, NUMBER, "V"},
        {"min", 299, NUMBER, "V"},
        {"max", 300, NUMBER, "V"},
        {"count-non-empty", 301, NUMBER, "V"},
        {"property", 302, STRING, "S"},
        {"now", 303, STRING, ""},
        {"days-from-date", 304, NUMBER, "S"},
        {"seconds-from-dateTime", 305, NUMBER, "S"},
        {"seconds", 306, NUMBER, "S"},
        {"months", 307, NUMBER, "S"},
        {"current", 308, NODESET, ""},
        {"has-history", 310, BOOLEAN, ""},       // PageEngine.hasPendingNavigation
        {"url-encode", 311, STRING, "S"},
        {"url-decode", 312, STRING, "S"},
        {"url-property", 313, STRING, "S"},      // PageContext.getProperty: a property of the URL fragment
        {"location", 314, STRING, ""},           // the page's URL
    };

    private final Pool pool;
    private String text;
    private List<String[]> tokens;   // {kind, text}
    private int pos;

    XPath(Pool pool) {
        this.pool = pool;
    }

    // ------------------------------------------------------------------ public entry points

    /** Single-node binding (ref): EvalHandle around a node-set. */
    Expr ref(String s) {
        return unary(REF, nodeSet(parse(s), s));
    }

    /** Node-set binding: ActionWrapper around it (wrapped=true), or the bare node-set (bind, insert, delete). */
    Expr nodeset(String s, boolean wrapped) {
        Expr e = nodeSet(parse(s), s);
        return wrapped ? unary(NODESET_BINDING, e) : e;
    }

    Expr string(String s) {
        return toString(parse(s));
    }

    Expr bool(String s) {
        return toBoolean(parse(s));
    }

    Expr number(String s) {
        return toNumber(parse(s));
    }

    static void write(DataOutputStream out, Expr e) throws IOException {
        if (e == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(e.code | (e.kind << 8));
        if (e.kind >= 1) out.writeInt(e.arg);
        if (e.kind >= 2) write(out, e.first);
        if (e.kind == 3) write(out, e.second);
    }

    // ------------------------------------------------------------------ building blocks

    private static Expr leaf(int code, int arg) {
        return new Expr(code, 1, arg, null, null);
    }

    private static Expr unary(int code, Expr operand) {
        return new Expr(code, 2, 0, operand, null);
    }

    private static Expr binary(int code, Expr a, Expr b) {
        return new Expr(code, 3, 0, a, b);
    }

    private Expr nodeSet(Expr e, String s) {
        if (e.type() != NODESET) throw error("a node-set is needed: " + s);
        return e;
    }

    static Expr toBoolean(Expr e) {
        return e.type() == BOOLEAN ? e : unary(TO_BOOLEAN, e);
    }

    static Expr toString(Expr e) {
        return e.type() == STRING ? e : unary(TO_STRING, e);
    }

    static Expr toNumber(Expr e) {
        return e.type() == NUMBER ? e : unary(TO_NUMBER, e);
    }

    private static Expr values(Expr e) {
        return unary(VALUES, e);
    }

    private static Expr self() {
        return leaf(step(SELF), NODE_TEST);
    }

    private static int step(int axis) {
        return 0x18005 | ((axis + 3) << 4);
    }

    /** = != < <= > >= by XPath 1.0 §3.4, in the shapes ExpressionCompiler dispatches on. */
    private static Expr compare(String op, Expr a, Expr b) {
        if (op.equals("=") || op.equals("!=")) {
            int code = op.equals("=") ? EQ : NE;
            if (a.type() == BOOLEAN || b.type() == BOOLEAN) {
                if (a.type() != BOOLEAN) {
                    Expr t = a;
                    a = b;
                    b = t;
                }
                return binary(code, a, toBoolean(b));
            }
            if (a.type() == NODESET) a = values(a);
            if (b.type() == NODESET) b = values(b);
            if (a.type() == NUMBER && b.type() == STRING) b = toNumber(b);
            if (a.type() == STRING && b.type() == NUMBER) a = toNumber(a);
            return binary(code, a, b);
        }
        if (op.equals(">") || op.equals(">=")) {
            Expr t = a;
            a = b;
            b = t;
            op = op.equals(">") ? "<" : "<=";
        }
        a = a.type() == NODESET ? values(a) : toNumber(a);
        b = b.type() == NODESET ? values(b) : toNumber(b);
        return binary(op.equals("<") ? LT : LE, a, b);
    }

    // ------------------------------------------------------------------ lexer

    private Expr parse(String s) {
        text = s;
        tokens = lex(s);
        pos = 0;
        Expr e = orExpr();
        if (pos < tokens.size()) throw error("unexpected '" + tokens.get(pos)[1] + "'");
        return e;
    }

    private RuntimeException error(String message) {
        return new IllegalArgumentException("XPath \"" + text + "\": " + message);
    }

    private List<String[]> lex(String s) {
        List<String[]> out = new ArrayList<String[]>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            String[] prev = out.isEmpty() ? null : out.get(out.size() - 1);
            // after these tokens '*' is a name test and and/or/div/mod are names (XPath 1.0 §3.7)
            boolean operatorContext = prev != null && !(prev[0].equals("O") || prev[1].equals("@")
                    || prev[1].equals("::") || prev[1].equals("(") || prev[1].equals("[")
                    || prev[1].equals(","));
            if (c == '\'' || c == '"') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) throw error("unterminated literal");
                out.add(new String[] {"s", s.substring(i + 1, end)});
                i = end + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                out.add(new String[] {"n", s.substring(i, j)});
                i = j;
            } else if (s.startsWith("..", i)) {
                out.add(new String[] {"P", ".."});
                i += 2;
            } else if (s.startsWith("::", i)) {
                out.add(new String[] {"P", "::"});
                i += 2;
            } else if (s.startsWith("//", i)) {
                out.add(new String[] {"O", "//"});
                i += 2;
            } else if (s.startsWith("!=", i) || s.startsWith("<=", i) || s.startsWith(">=", i)) {
                out.add(new String[] {"O", s.substring(i, i + 2)});
                i += 2;
            } else if ("/|+-=<>".indexOf(c) >= 0) {
                out.add(new String[] {"O", String.valueOf(c)});
                i++;
            } else if (c == '*') {
                out.add(new String[] {operatorContext ? "O" : "N", "*"});
                i++;
            } else if ("()[].@,".indexOf(c) >= 0) {
                out.add(new String[] {"P", String.valueOf(c)});
                i++;
            } else if (c == '$') {
                throw error("variables are not supported by the browser");
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && isNameChar(s.charAt(j))) j++;
                // QName or prefix:*
                if (j + 1 < n && s.charAt(j) == ':' && s.charAt(j + 1) != ':') {
                    if (s.charAt(j + 1) == '*') {
                        j += 2;
                    } else {
                        j++;
                        while (j < n && isNameChar(s.charAt(j))) j++;
                    }
                }
                String name = s.substring(i, j);
                i = j;
                int k = i;
                while (k < n && Character.isWhitespace(s.charAt(k))) k++;
                if (operatorContext && (name.equals("and") || name.equals("or") || name.equals("div")
                        || name.equals("mod"))) {
                    out.add(new String[] {"O", name});
                } else if (k < n && s.charAt(k) == '(') {
                    boolean nodeType = name.equals("node") || name.equals("text") || name.equals("comment")
                            || name.equals("processing-instruction");
                    out.add(new String[] {nodeType ? "T" : "F", name});
                } else if (s.startsWith("::", k)) {
                    out.add(new String[] {"A", name});
                } else {
                    out.add(new String[] {"N", name});
                }
            } else {
                throw error("unexpected character '" + c + "'");
            }
        }
        return out;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
    }

    private String[] peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean at(String kind, String value) {
        String[] t = peek();
        return t != null && (kind == null || t[0].equals(kind)) && (value == null || t[1].equals(value));
    }

    private String[] next() {
        if (pos >= tokens.size()) throw error("unexpected end");
        return tokens.get(pos++);
    }

    private void expect(String value) {
        if (!at(null, value)) throw error("'" + value + "' expected");
        pos++;
    }

    // ------------------------------------------------------------------ grammar (XPath 1.0 §3)

    private Expr orExpr() {
        Expr e = andExpr();
        while (at("O", "or")) {
            pos++;
            e = binary(OR, toBoolean(e), toBoolean(andExpr()));
        }
        return e;
    }

    private Expr andExpr() {
        Expr e = equalityExpr();
        while (at("O", "and")) {
            pos++;
            e = binary(AND, toBoolean(e), toBoolean(equalityExpr()));
        }
        return e;
    }

    private Expr equalityExpr() {
        Expr e = relationalExpr();
        while (at("O", "=") || at("O", "!=")) {
            String op = next()[1];
            e = compare(op, e, relationalExpr());
        }
        return e;
    }

    private Expr relationalExpr() {
        Expr e = additiveExpr();
        while (at("O", "<") || at("O", "<=") || at("O", ">") || at("O", ">=")) {
            String op = next()[1];
            e = compare(op, e, additiveExpr());
        }
        return e;
    }

    private Expr additiveExpr() {
        Expr e = multiplicativeExpr();
        while (at("O", "+") || at("O", "-")) {
            int code = next()[1].equals("+") ? ADD : SUB;
            e = binary(code, toNumber(e), toNumber(multiplicativeExpr()));
        }
        return e;
    }

    private Expr multiplicativeExpr() {
        Expr e = unaryExpr();
        while (at("O", "*") || at("O", "div") || at("O", "mod")) {
            String op = next()[1];
            int code = op.equals("*") ? MUL : op.equals("div") ? DIV : MOD;
            e = binary(code, toNumber(e), toNumber(unaryExpr()));
        }
        return e;
    }

    private Expr unaryExpr() {
        if (at("O", "-")) {
            pos++;
            // no unary minus in the browser: 0 - x
            return binary(SUB, leaf(NUMBER_LITERAL, pool.number(0)), toNumber(unaryExpr()));
        }
        return unionExpr();
    }

    private Expr unionExpr() {
        Expr e = pathExpr();
        while (at("O", "|")) {
            pos++;
            Expr b = pathExpr();
            if (e.type() != NODESET || b.type() != NODESET) throw error("| needs node-sets");
            e = binary(UNION, e, b);
        }
        return e;
    }

    private boolean startsStep() {
        String[] t = peek();
        return t != null && (t[0].equals("N") || t[0].equals("A") || t[0].equals("T")
                || t[0].equals("P") && (t[1].equals(".") || t[1].equals("..") || t[1].equals("@")));
    }

    private Expr pathExpr() {
        if (at("O", "/")) {
            pos++;
            Expr root = leaf(ROOT, NODE_TEST);
            return startsStep() ? relativePath(root, false) : root;
        }
        if (at("O", "//")) {
            pos++;
            return relativePath(leaf(ROOT, NODE_TEST), true);
        }
        if (startsStep()) return relativePath(null, false);
        Expr e = primaryExpr();
        while (at("P", "[")) {
            if (e.type() != NODESET) throw error("a predicate needs a node-set");
            e = predicate(e);
        }
        if (at("O", "/") || at("O", "//")) {
            if (e.type() != NODESET) throw error("a path needs a node-set");
            boolean descendants = next()[1].equals("//");
            return relativePath(e, descendants);
        }
        return e;
    }

    /** Steps after start (null: from the context node); descendants: start with "//". */
    private Expr relativePath(Expr start, boolean descendants) {
        Expr cur = start;
        boolean sort = false;
        for (;;) {
            if (descendants) {
                // a//b from several nodes can repeat nodes: sort into document order and drop duplicates
                sort |= cur != null && cur.code != ROOT;
                cur = cur == null ? leaf(step(DESCENDANT_OR_SELF), NODE_TEST)
                        : new Expr(step(DESCENDANT_OR_SELF), 2, NODE_TEST, cur, null);
            }
            Expr before = cur;
            cur = step(cur);
            // steps that leave the subtree (parent, ancestor, following, preceding) can meet one node
            // from several context nodes: sort and drop duplicates as for "//"
            int axis = axisOf(cur);
            sort |= before != null && before.code != ROOT && axis != CHILD && axis != ATTRIBUTE && axis != SELF;
            if (at("O", "/")) {
                pos++;
                descendants = false;
            } else if (at("O", "//")) {
                pos++;
                descendants = true;
            } else {
                break;
            }
        }
        return sort ? unary(DOC_ORDER, cur) : cur;
    }

    private Expr step(Expr cur) {
        int axis = CHILD;
        int test;
        boolean abbreviated = false;
        if (at("P", ".")) {
            pos++;
            axis = SELF;
            test = NODE_TEST;
            abbreviated = true;
        } else if (at("P", "..")) {
            pos++;
            axis = PARENT;
            test = NODE_TEST;
            abbreviated = true;
        } else {
            if (at("P", "@")) {
                pos++;
                axis = ATTRIBUTE;
            } else if (at("A", null)) {
                String name = next()[1];
                axis = -1;
                for (int i = 0; i < AXES.length; i++) if (AXES[i].equals(name)) axis = i;
                if (axis < 0) throw error("unknown axis " + name);
                if (axis == 8) throw error("the namespace axis is not supported by the browser");
                expect("::");
            }
            test = nodeTest(axis);
        }
        int code = step(axis);
        Expr e = cur == null ? leaf(code, test) : new Expr(code, 2, test, cur, null);
        boolean reverse = axis == 0 || axis == 1 || axis == 10 || axis == 11;
        while (!abbreviated && at("P", "[")) e = predicate(e);
        // reverse axes: deliver in document order (bit 27 on the step, or on the outermost predicate so
        // that positions in the predicates count from the context node outwards)
        if (reverse) e.code |= REVERSE;
        return e;
    }

    /** The axis of a step, under its predicates. */
    private static int axisOf(Expr e) {
        while ((e.code & ~REVERSE) == PREDICATE) e = e.second;
        return ((e.code >> 4) & 0xF) - 3;
    }

    private int nodeTest(int axis) {
        String[] t = next();
        if (t[0].equals("T")) {
            expect("(");
            expect(")");
            if (t[1].equals("node")) return NODE_TEST;
            if (t[1].equals("text")) return TEXT_TEST;
            throw error(t[1] + "() is not supported by the browser");
        }
        if (!t[0].equals("N")) throw error("node test expected at '" + t[1] + "'");
        String name = t[1];
        if (name.equals("*")) return axis == ATTRIBUTE ? ANY_ATTRIBUTE : ELEMENT_TEST;
        if (name.endsWith(":*")) return Names.namespace(name.substring(0, name.length() - 2)) << 13;
        return axis == ATTRIBUTE ? Names.dataAttribute(name) : Names.dataElement(name);
    }

    private Expr predicate(Expr base) {
        expect("[");
        Expr test = orExpr();
        expect("]");
        // a number is a position; anything else is read as a boolean
        if (test.type() != NUMBER) test = toBoolean(test);
        return binary(PREDICATE, test, base);
    }

    private Expr primaryExpr() {
        String[] t = next();
        if (t[0].equals("s")) return leaf(STRING_LITERAL, pool.string(t[1]));
        if (t[0].equals("n")) return leaf(NUMBER_LITERAL, pool.number(Double.parseDouble(t[1])));
        if (t[1].equals("(")) {
            Expr e = orExpr();
            expect(")");
            return e;
        }
        if (t[0].equals("F")) return functionCall(t[1]);
        throw error("unexpected '" + t[1] + "'");
    }

    private Expr functionCall(String name) {
        expect("(");
        List<Expr> args = new ArrayList<Expr>();
        if (!at("P", ")")) {
            args.add(orExpr());
            while (at("P", ",")) {
                pos++;
                args.add(orExpr());
            }
        }
        expect(")");
        // conversions and constants compile to their own codes
        if (name.equals("true") || name.equals("false")) {
            if (!args.isEmpty()) throw error(name + "() takes no arguments");
            return leaf(BOOL_LITERAL, name.equals("true") ? 1 : 0);
        }
        if (name.equals("string") || name.equals("number") || name.equals("boolean")) {
            if (args.size() > 1) throw error(name + "() takes one argument");
            Expr a = args.isEmpty() ? self() : args.get(0);
            return name.equals("string") ? unary(TO_STRING, a)
                    : name.equals("number") ? unary(TO_NUMBER, a) : unary(TO_BOOLEAN, a);
        }
        Object[] f = null;
        for (Object[] g : FUNCTIONS) if (g[0].equals(name)) f = g;
        if (f == null) throw error("unknown function " + name + "()");
        String kinds = (String) f[3];
        int required = kinds.indexOf('?') < 0 ? kinds.replace("*", "").length() : kinds.indexOf('?');
        String plain = kinds.replace("?", "");
        boolean repeats = plain.endsWith("*");
        plain = plain.replace("*", "");
        if (args.size() < required || (!repeats && args.size() > plain.length())) {
            throw error("wrong number of arguments for " + name + "()");
        }
        Expr list = null;
        for (int i = 0; i < args.size(); i++) {
            char k = plain.charAt(Math.min(i, plain.length() - 1));
            Expr a = args.get(i);
            switch (k) {
                case 'S': a = toString(a); break;
                case 'N': a = toNumber(a); break;
                case 'B': a = toBoolean(a); break;
                case 'n': a = nodeSet(a, name + "()"); break;
                case 'V': a = values(nodeSet(a, name + "()")); break;
                case 'X': a = a.type() == NODESET ? values(a) : toString(a); break;
                default: break;
            }
            // the first cell holds the last argument
            list = new Expr(0, 3, 0, a, list);
        }
        return new Expr((Integer) f[2] | CALL, 3, (Integer) f[1], leaf(0, args.size()), list);
    }
}
