/*
 * Stand-in for the Ralvenia proxy (not part of the MIDlet): encodes pages written as XML into pxml, the
 * binary page format StreamTreeReader reads, and style sheets into the format StyleSheet reads.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes one document:
 * <pre>
 * int 0xA6F09E37; byte 1; short exprCount; [LiteralTable; exprCount x (expression, byte 0)];
 * byte hasBase [UTF base]; nodes; int 0
 * element: int 0x40000000|id (0x50000000|id: inline text), payload (by the element's class),
 *          short attrCount, attrCount x (int id, UTF value), then UTF text or child nodes and int 0
 * text:    int 0x60000000, UTF
 * </pre>
 * A root element named "page" is a page; any other root is an instance data document. A root named
 * "stylesheet" is a style sheet (styles.bin); a "stylesheet" inside instance data (a side document a page
 * links with stylesheet src=) is element 32825 holding a style sheet.
 */
public final class PxmlWriter {

    static final int MAGIC = 0xA6F09E37;

    /**
     * Payload families: the bytes each element class's readFrom reads between its marker and its
     * attribute count. DATA: none (ContainerNode/TreeNode). F: short handler (FormElement). W: int n,
     * n x (int key, key 57 ? UTF : int), short handler (Widget). FT: short state, then W (FormattedText).
     * F2: short handler, short second expression (ReferenceBinder, DynamicItem, SelectionEditor, setindex).
     * RT: short (overwritten), short delay, short condition (RefreshElement). IL: short nodeset, 5 x short
     * (calculate readonly relevant required constraint), int type (ItemList). CI: short handler, boolean
     * inline, nested document (ContactsImporter). SS: style sheet, no handler (UrlLinkItem).
     */
    static final int DATA = 0, F = 1, W = 2, FT = 3, F2 = 4, RT = 5, IL = 6, CI = 7, SS = 8;

    /**
     * Id -> family, as PageContext.createElement makes the classes (with the ids of the classes'
     * own constructors where the two disagreed). Ids 32768-40959 not listed are widgets (W); other ids
     * not listed are FormElements (F), which is also what createElement's default makes.
     */
    static final int[][] FAMILIES = {
        {8523, W},                                             // body -> Screen
        {32772, SS},
        {32782, FT},
        {32788, F}, {32789, F}, {32808, F}, {32809, F}, {32855, F}, {32856, F},
        {32858, F}, {32863, F}, {32865, F},
        {32784, F2}, {32820, F2}, {32848, F2}, {32849, F2}, {32850, F2}, {32851, F2}, {32852, F2},
        {32853, F2}, {32854, F2}, {41110, F2}, {41113, F2}, {41114, F2}, {41115, F2},
        {32839, DATA}, {32840, DATA},
        {41085, CI}, {41087, IL}, {41124, RT},
    };

    static int family(int id) {
        for (int[] f : FAMILIES) if (f[0] == id) return f[1];
        return id >= 32768 && id < 40960 ? W : F;
    }

    /** The second expression of the F2 elements: attribute name and what it must give. */
    static String[] second(int id) {
        if (id == 41110) return new String[] {"value", "string"};               // setvalue
        if (id == 41115) return new String[] {"index", "number"};               // setindex
        if (id >= 32848 && id <= 32854) return new String[] {"from", "ref"};    // ReferenceBinder target
        return new String[] {"at", "number"};                                   // insert, delete
    }

    /** Bind properties in the order ItemList.readFrom reads them. */
    static final String[][] BIND = {
        {"calculate", "string"}, {"readonly", "boolean"}, {"relevant", "boolean"},
        {"required", "boolean"}, {"constraint", "boolean"},
    };

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z_][A-Za-z0-9_.:-]*)\\}");

    private final Map<Integer, String> fill;
    private final XPath.Pool pool = new XPath.Pool();
    private final XPath xpath = new XPath(pool);
    private final List<XPath.Expr> expressions = new ArrayList<XPath.Expr>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(body);

    /**
     * @param fill submitted values by element id, written into empty instance data leaves with that id
     *             and into {name} placeholders of text and attribute values; null when nothing was submitted
     */
    private PxmlWriter(Map<Integer, String> fill) {
        this.fill = fill;
        Names.newAnswer();
    }

    // ------------------------------------------------------------------ entry points

    /** Encodes an XML root: a page, a style sheet or instance data. */
    public static byte[] encode(Element root, Map<Integer, String> fill) throws IOException {
        if (root.getTagName().equals("stylesheet")) return styleSheet(root);
        return root.getTagName().equals("page") ? page(root, fill) : data(root, fill);
    }

    /** A page: the root and its tree, with the page's expression table. */
    public static byte[] page(Element root, Map<Integer, String> fill) throws IOException {
        addErrorInstance(root);
        PxmlWriter w = new PxmlWriter(fill);
        w.element(root);
        w.out.writeInt(0);
        String base = root.getAttribute("base");
        return w.document(base.length() > 0 ? base : null);
    }

    /** An instance data document (submission results, error documents). */
    public static byte[] data(Element root, Map<Integer, String> fill) throws IOException {
        PxmlWriter w = new PxmlWriter(fill);
        w.dataElement(root);
        w.out.writeInt(0);
        return w.document(null);
    }

    /** Style sheet blob: int n; n x (UTF class; int m; m x (int property, byte state, byte kind, value)). */
    public static byte[] styleSheet(Element root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        List<Element> rules = children(root);
        o.writeInt(rules.size());
        for (Element rule : rules) {
            if (!rule.getTagName().equals("rule")) {
                throw new IllegalArgumentException("<stylesheet> holds <rule> elements, not <"
                        + rule.getTagName() + ">");
            }
            String name = rule.getAttribute("class");
            if (rule.hasAttribute("element")) name = String.valueOf(Names.element(rule.getAttribute("element")));
            if (name.length() == 0) throw new IllegalArgumentException("<rule> needs class= or element=");
            List<String[]> values = new ArrayList<String[]>();
            for (Attr a : attributes(rule)) {
                if (a.getName().equals("class") || a.getName().equals("element")) continue;
                values.add(new String[] {a.getName(), a.getValue()});
            }
            o.writeUTF(name);
            o.writeInt(values.size());
            for (String[] v : values) {
                String prop = v[0];
                int state = 0;
                int dot = prop.indexOf('.');
                if (dot > 0) {
                    state = Names.state(prop.substring(0, dot));
                    prop = prop.substring(dot + 1);
                }
                Object[] p = Names.style(prop);
                if (p == null) throw new IllegalArgumentException("unknown style property " + prop);
                o.writeInt((Integer) p[1]);
                o.writeByte(state);
                if ((Integer) p[2] == 1) {
                    o.writeByte(1);
                    o.writeUTF(v[1]);
                } else {
                    o.writeByte(0);
                    o.writeInt(intValue(v[1]));
                }
            }
        }
        o.flush();
        return bytes.toByteArray();
    }

    /** Header, expression table and base URI in front of the node stream written so far. */
    private byte[] document(String base) throws IOException {
        out.flush();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(MAGIC);
        o.writeByte(1);
        if (expressions.size() > Short.MAX_VALUE) throw new IllegalArgumentException("too many expressions");
        o.writeShort(expressions.size());
        if (!expressions.isEmpty()) {
            pool.write(o);
            for (XPath.Expr e : expressions) {
                XPath.write(o, e);
                o.writeByte(0);        // dependency kind 0: always re-evaluated
            }
        }
        if (base != null) {
            o.writeByte(1);
            o.writeUTF(base);
        } else {
            o.writeByte(0);
        }
        o.write(body.toByteArray());
        o.flush();
        return bytes.toByteArray();
    }

    /** Every page carries the instance "error" (errorCode, errorData) the browser reports errors in. */
    private static void addErrorInstance(Element root) {
        if (hasId(root, "error")) return;
        org.w3c.dom.Document doc = root.getOwnerDocument();
        Element model = null;
        for (Element c : children(root)) if (c.getTagName().equals("model")) model = c;
        if (model == null) {
            model = doc.createElement("model");
            root.insertBefore(model, root.getFirstChild());
        }
        Element instance = doc.createElement("instance");
        instance.setAttribute("id", "error");
        Element error = doc.createElement("error");
        Element code = doc.createElement("errorCode");
        code.setAttribute("id", "errorCode");
        Element data = doc.createElement("errorData");
        data.setAttribute("id", "errorData");
        error.appendChild(code);
        error.appendChild(data);
        instance.appendChild(error);
        model.appendChild(instance);
    }

    private static boolean hasId(Element e, String id) {
        if (id.equals(e.getAttribute("id"))) return true;
        for (Element c : children(e)) if (hasId(c, id)) return true;
        return false;
    }

    // ------------------------------------------------------------------ page elements

    private void element(Element e) throws IOException {
        int id = Names.element(e.getTagName());
        if (id <= 0 || id >= 0x400000) throw new IllegalArgumentException("element id out of range: " + id);
        int family = family(id);
        List<Attr> attrs = attributes(e);
        if (family == DATA) {
            // plain nodes (font/color spans): no payload, value= is an attribute
            out.writeInt(0x40000000 | id);
            writeAttributes(attrs, false);
            pageChildren(e);
            return;
        }
        out.writeInt(0x40000000 | id);
        switch (family) {
            case W:
                widgetKeys(e, attrs);
                out.writeShort(handler(e, attrs, id));
                break;
            case FT:
                out.writeShort(intValue(take(attrs, "state", "0")));
                widgetKeys(e, attrs);
                out.writeShort(handler(e, attrs, id));
                break;
            case F:
                out.writeShort(handler(e, attrs, id));
                break;
            case F2: {
                String[] s = second(id);
                out.writeShort(handler(e, attrs, id));
                out.writeShort(expression(take(attrs, s[0], null), s[1]));
                break;
            }
            case RT:
                out.writeShort(-1);
                out.writeShort(expression(take(attrs, "delay", null), "number"));
                out.writeShort(expression(take(attrs, "if", null), "boolean"));
                break;
            case IL:
                out.writeShort(expression(take(attrs, "nodeset", null), "nodes"));
                for (String[] b : BIND) out.writeShort(expression(take(attrs, b[0], null), b[1]));
                out.writeInt(typeCode(take(attrs, "type", null)));
                break;
            case CI:
                out.writeShort(handler(e, attrs, id));
                instanceData(e);
                break;
            case SS:
                out.write(styleSheet(e));
                break;
            default:
                break;
        }
        writeAttributes(attrs, false);
        if (family == CI || family == SS) {
            out.writeInt(0);       // their XML children are in the payload
        } else {
            pageChildren(e);
        }
    }

    /** The one expression that goes in the FormElement handler slot. */
    private int handler(Element e, List<Attr> attrs, int id) {
        String ref = take(attrs, "ref", null);
        String nodeset = take(attrs, "nodeset", null);
        String value = family(id) == F2 && second(id)[0].equals("value") ? null : take(attrs, "value", null);
        String cond = take(attrs, "if", null);
        int given = (ref != null ? 1 : 0) + (nodeset != null ? 1 : 0) + (value != null ? 1 : 0)
                + (cond != null ? 1 : 0);
        if (given > 1) {
            throw new IllegalArgumentException("<" + e.getTagName() + "> takes one of ref, nodeset, value, if");
        }
        if (ref != null) return expression(ref, "ref");
        if (nodeset != null) {
            // insert/delete wrap the bare node-set themselves
            boolean bare = id == 41113 || id == 41114 || id == 32784 || id == 32820;
            return expression(nodeset, bare ? "nodes" : "nodeset");
        }
        if (value != null) return expression(value, "string");
        if (cond != null) return expression(cond, "string");     // actions run unless it gives "false"
        return -1;
    }

    /**
     * Bind type= as the type code ItemList gives the bound nodes (-1: none): the xsd types the browser
     * reads (MultiTapTextField, Iso8601Parser), or any code written as _N.
     */
    static int typeCode(String type) {
        if (type == null) return -1;
        String[] names = {"xsd:integer", "xsd:date", "xsd:dateTime", "xsd:duration"};
        int[] codes = {57571, 57364, 57560, 57559};
        for (int i = 0; i < names.length; i++) if (names[i].equals(type)) return codes[i];
        if (Names.numeric(type) >= 0) return Names.numeric(type);
        throw new IllegalArgumentException("unknown bind type " + type + " (write it as _<code>)");
    }

    private int expression(String text, String use) {
        if (text == null) return -1;
        XPath.Expr e;
        if (use.equals("ref")) e = xpath.ref(text);
        else if (use.equals("nodeset")) e = xpath.nodeset(text, true);
        else if (use.equals("nodes")) e = xpath.nodeset(text, false);
        else if (use.equals("string")) e = xpath.string(text);
        else if (use.equals("boolean")) e = xpath.bool(text);
        else e = xpath.number(text);
        expressions.add(e);
        return expressions.size() - 1;
    }

    /**
     * Widget keys: the element's own style values (width, height, class, key, maxlength, ...; key-N for
     * key N), each under the low 13 bits of its style property id, as Widget.findIntValue looks them up.
     */
    private void widgetKeys(Element e, List<Attr> attrs) throws IOException {
        List<int[]> ints = new ArrayList<int[]>();
        String className = null;
        for (int i = 0; i < attrs.size(); i++) {
            Attr a = attrs.get(i);
            String name = a.getName();
            int key;
            if (name.startsWith("key-") && name.length() > 4 && name.substring(4).matches("[0-9]+")) {
                key = Integer.parseInt(name.substring(4));          // a key written as its number
            } else {
                Object[] p = Names.style(name);
                if (p == null || Names.numeric(name) >= 0) continue;
                key = ((Integer) p[1]) & 0x1FFF;
            }
            attrs.remove(i--);
            if (key == 57) className = a.getValue();
            else ints.add(new int[] {key, intValue(a.getValue())});
        }
        out.writeInt(ints.size() + (className != null ? 1 : 0));
        if (className != null) {
            out.writeInt(57);
            out.writeUTF(className);
        }
        for (int[] k : ints) {
            out.writeInt(k[0]);
            out.writeInt(k[1]);
        }
    }

    private void writeAttributes(List<Attr> attrs, boolean data) throws IOException {
        out.writeShort(attrs.size());
        for (Attr a : attrs) {
            if (!data && Names.style(a.getName()) != null && Names.numeric(a.getName()) < 0) {
                throw new IllegalArgumentException(a.getName() + "= is a widget key; <"
                        + a.getOwnerElement().getTagName() + "> is not a widget");
            }
            out.writeInt(data ? Names.dataAttribute(a.getName()) : Names.attribute(a.getName()));
            out.writeUTF(substitute(a.getValue()));
        }
    }

    private void pageChildren(Element e) throws IOException {
        boolean preserve = "preserve".equals(e.getAttribute("xml:space"));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                element((Element) n);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                // whitespace runs become one space; it is kept only next to an element (inline markup)
                String t = n.getNodeValue();
                if (!preserve) {
                    t = t.replaceAll("\\s+", " ");
                    if (t.trim().length() == 0) t = "";
                    if (t.startsWith(" ") && n.getPreviousSibling() == null) t = t.substring(1);
                    if (t.endsWith(" ") && n.getNextSibling() == null) t = t.substring(0, t.length() - 1);
                }
                if (t.length() > 0) {
                    out.writeInt(0x60000000);
                    out.writeUTF(substitute(t));
                }
            }
        }
        out.writeInt(0);
    }

    /** boolean inline; if 1: a complete nested document (no expressions) with the instance's data root. */
    private void instanceData(Element instance) throws IOException {
        List<Element> roots = children(instance);
        if (roots.isEmpty()) {
            out.writeBoolean(false);
            return;
        }
        if (roots.size() > 1) throw new IllegalArgumentException("<instance> holds one data root element");
        out.writeBoolean(true);
        out.writeInt(MAGIC);
        out.writeByte(1);
        out.writeShort(0);         // must be 0: the nested read shares the page's expression table
        out.writeByte(0);
        dataElement(roots.get(0));
        out.writeInt(0);
    }

    // ------------------------------------------------------------------ instance data

    private void dataElement(Element e) throws IOException {
        if (e.getTagName().equals("stylesheet")) {
            // a style sheet in data (a side document): element 32825, read by UrlLinkItem
            out.writeInt(0x40000000 | 32825);
            out.write(styleSheet(e));
            out.writeShort(0);
            out.writeInt(0);
            return;
        }
        int id = Names.dataElement(e.getTagName());
        if (id == 32825) throw new IllegalArgumentException("id 32825 is a style sheet in instance data");
        List<Attr> attrs = attributes(e);
        List<Element> kids = children(e);
        if (kids.isEmpty()) {
            // a leaf keeps its value as inline text (XmlNode.setText only changes such elements)
            String value = e.getTextContent();
            if (fill != null && value.length() == 0 && fill.containsKey(id)) value = fill.get(id);
            out.writeInt(0x50000000 | id);
            writeAttributes(attrs, true);
            out.writeUTF(substitute(value));
            return;
        }
        out.writeInt(0x40000000 | id);
        writeAttributes(attrs, true);
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                dataElement((Element) n);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                String t = n.getNodeValue().trim();
                if (t.length() > 0) {
                    out.writeInt(0x60000000);
                    out.writeUTF(substitute(t));
                }
            }
        }
        out.writeInt(0);
    }

    /** {name} -> the submitted value of the data element of that name (only when something was submitted). */
    private String substitute(String s) {
        return substitute(s, fill);
    }

    /** {name} -> the value in fill of the data element of that name (s itself when fill is null). */
    static String substitute(String s, Map<Integer, String> fill) {
        if (fill == null || s.indexOf('{') < 0) return s;
        Matcher m = PLACEHOLDER.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = fill.get(Names.dataElement(m.group(1)));
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ------------------------------------------------------------------ helpers

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) list.add((Element) n);
        }
        return list;
    }

    /** The attributes that travel or steer the writer (not xmlns, xml:space, or the page's base). */
    private static List<Attr> attributes(Element e) {
        List<Attr> list = new ArrayList<Attr>();
        NamedNodeMap map = e.getAttributes();
        boolean root = e.getParentNode() == e.getOwnerDocument();
        for (int i = 0; i < map.getLength(); i++) {
            Attr a = (Attr) map.item(i);
            String n = a.getName();
            if (n.equals("xmlns") || n.startsWith("xmlns:") || n.startsWith("xml:")) continue;
            if (root && n.equals("base") && e.getTagName().equals("page")) continue;
            list.add(a);
        }
        return list;
    }

    private static String take(List<Attr> attrs, String name, String def) {
        for (int i = 0; i < attrs.size(); i++) {
            if (attrs.get(i).getName().equals(name)) return attrs.remove(i).getValue();
        }
        return def;
    }

    /** 12, -3, 0x1f, #rrggbb, or four bytes "l t r b" (margins, border sides). */
    static int intValue(String s) {
        s = s.trim();
        String[] parts = s.split("[\\s,]+");
        if (parts.length == 4) {
            int v = 0;
            for (String p : parts) v = (v << 8) | (Integer.parseInt(p) & 0xFF);
            return v;
        }
        if (s.startsWith("#")) return (int) Long.parseLong(s.substring(1), 16);
        if (s.startsWith("0x") || s.startsWith("0X")) return (int) Long.parseLong(s.substring(2), 16);
        return Integer.parseInt(s);
    }

    static Element parse(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(false);
        dbf.setExpandEntityReferences(true);
        return dbf.newDocumentBuilder().parse(f).getDocumentElement();
    }

    /**
     * Encodes files: PxmlWriter in.xml out.pxml, or PxmlWriter inDir outDir for every *.xml in inDir
     * (a style sheet gives name.bin, everything else name.pxml).
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: standin.PxmlWriter in.xml out.pxml | inDir outDir");
            System.exit(2);
        }
        File in = new File(args[0]);
        File outFile = new File(args[1]);
        if (in.isDirectory()) {
            outFile.mkdirs();
            File[] files = in.listFiles();
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (!f.getName().endsWith(".xml")) continue;
                Element root = parse(f);
                String base = f.getName().substring(0, f.getName().length() - 4);
                String ext = root.getTagName().equals("stylesheet") ? ".bin" : ".pxml";
                write(new File(outFile, base + ext), encode(root, null));
            }
        } else {
            write(outFile, encode(parse(in), null));
        }
    }

    private static void write(File f, byte[] bytes) throws IOException {
        FileOutputStream o = new FileOutputStream(f);
        try {
            o.write(bytes);
        } finally {
            o.close();
        }
        System.out.println(f + ": " + bytes.length + " bytes");
    }
}
