/*
 * Stand-in for the Ralvenia proxy (not part of the MIDlet): the names its XML pages use for the numeric
 * ids the browser knows. Names never travel; the browser sees only the numbers.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The one name table of the stand-in proxy. Ids are (namespace << 13) | local; the local part comes from
 * one name list shared by elements and attributes (local 125 is the instance element 41085 and the
 * submission's instance attribute 125 alike). Each name is taken from the role the browser's code gives
 * the id. Any id can also be written directly as "_" + decimal id (e.g. _32779).
 */
public final class Names {

    /** Page elements: name, id (the class PageContext.createElement makes for it is in the comment). */
    static final Object[][] ELEMENTS = {
        {"page", 8193},            // page root: an id createElement sends to the default FormElement
        {"body", 8523},            // Screen, created with id 32800
        {"b", 8518},               // bold span in FormattedText
        {"br", 8524},              // line break in FormattedText
        {"icon", 32771},           // ImageItem, local image (15x16 unless sized)
        {"stylesheet", 32772},     // UrlLinkItem: inline style sheet (or src=)
        {"menu", 32773},           // MenuForm
        {"row", 32774},            // Box, children side by side
        {"group", 32775},          // Box, children one below the other
        {"dialog", 32776},         // the element LinkPage shows as a popup (show="popup")
        {"softkeys", 32777},       // SoftKeyPanel
        {"header", 32778},         // AlwaysVisibleElement
        {"output", 32779},         // InputField
        {"secret", 32780},         // PasswordField
        {"label", 32781},          // InputField read as a label (TextUtil.getNodeString)
        {"text", 32782},           // FormattedText
        {"entry", 32783},          // GuardedElement: a row of a column list (ListControl)
        {"selectbox", 32785},      // SelectableRow
        {"select1", 32786},        // CheckRadioItem, radio buttons (isCheckBox false)
        {"select", 32787},         // CheckRadioItem, check boxes (isCheckBox true)
        {"exit", 32788},           // BackOrExitCommand
        {"noop", 32789},           // PlaceholderAction
        {"textarea", 32790},       // ScrollingTextField
        {"repeat", 32792},         // WindowedItemList
        {"case", 32794},           // a case of a switch (toggle case=)
        {"switch", 32795},         // the switch holding the cases
        {"tabs", 32796},           // HorizontalMenu: a switch with a tab strip
        {"picklist", 32797},       // popup selection list
        {"button", 32798},         // BorderedBox
        {"softkey", 32799},        // BackButton (key= 1..3)
        {"screen", 32800},         // Screen: the page's screen under the root
        {"image", 32801},          // ImageItem, fetched through the image servlet
        {"popup", 32803},          // PopupContainer
        {"scroll", 32804},         // ScrollingPanel
        {"listview", 32805},       // ListView
        {"column", 32806},         // ListControl
        {"section", 32807},        // CollapsibleSection
        {"back", 32809},           // BackAction
        {"input", 32810},          // MultiTapTextField
        {"item", 32824},           // GuardedElement: focusable entry, FIRE dispatches DOMActivate
        {"font", 32839},           // FormattedText span, value="bold"|"normal"
        {"color", 32840},          // FormattedText span, value="#rrggbb"
        {"replace", 32848},        // ReferenceBinder
        {"insert-before", 32849},
        {"insert-after", 32850},
        {"show", 32855},           // SwitchAction: show the element idref=
        {"hide", 32856},           // SwitchAction: hide it
        {"indicator", 32857},      // IndicatorItem
        {"home", 32858},           // DefaultDocumentCommand: load the start page
        {"timepicker", 32864},     // TimePicker: hour, minute, AM/PM (popup of an indicator)
        {"param", 32863},          // ValueElement (name=)
        {"badge", 32865},          // menu entry badge text
        {"value", 41000},
        {"model", 41084},          // DependencyResolver
        {"instance", 41085},       // ContactsImporter (inline data, src= or contacts=)
        {"submission", 41086},     // FormSubmitItem
        {"bind", 41087},           // ItemList
        {"submit", 41101},         // DOMActivate on it sends submission=
        {"action", 41102},         // NavigationItem: runs its child actions
        {"dispatch", 41103},
        {"rebuild", 41104},
        {"revalidate", 41105},
        {"recalculate", 41106},
        {"refresh", 41107},
        {"setfocus", 41108},
        {"load", 41109},           // LinkPage
        {"setvalue", 41110},       // DynamicItem
        {"send", 41111},
        {"insert", 41113},         // SelectionEditor
        {"delete", 41114},
        {"setindex", 41115},
        {"toggle", 41116},
        {"timer", 41124},          // RefreshElement
        {"resource", 41127},       // URL child of load / submission
    };

    /** Attributes: name, id. */
    static final Object[][] ATTRIBUTES = {
        {"id", 2},                 // registers the element under this name (getNamed)
        {"label", 13},
        {"case", 26},              // toggle: the case to select
        {"value", 40},             // font/color span value (where no expression slot takes value=)
        {"replace", 80},           // submission: all | instance | none
        {"accesskey", 97},
        {"position", 98},          // insert: before | after
        {"idref", 101},            // show/hide/setindex/refresh-boxes: the element name(s)
        {"contacts", 102},         // instance: import the phone's contacts
        {"autosubmit", 103},
        {"altname", 105},
        {"progress", 108},         // progress text of load/submission/back
        {"first", 109},            // menu: the number shown on its first row
        {"show", 110},             // load: "popup"
        {"force", 111},            // exit: leave without asking
        {"instance", 125},
        {"submission", 126},
        {"bind", 127},
        {"mediatype", 135},
        {"action", 142},
        {"name", 165},
        {"target", 166},
        {"resource", 167},
        {"method", 170},           // post | get
        {"separator", 177},
        {"src", 179},
        {"type", 180},
        {"secure", 181},
        {"maxselect", 192},
        {"bubbles", 196},
        {"cancelable", 197},
        {"control", 198},
        {"autostart", 211},
        {"ev:target", 65702},
        {"ev:event", 65845},
        {"ev:observer", 65851},
        {"ev:handler", 65852},
        {"ev:phase", 65853},
        {"ev:propagate", 65854},
        {"ev:defaultAction", 65855},
    };

    /**
     * Style properties: name, id, kind (0 int, 1 string). Style sheets use the id; a widget's own
     * keys (its payload) use the id's low 13 bits, as Widget.findIntValue does.
     */
    static final Object[][] STYLES = {
        {"width", 32828, 0},           // >0 percent, <0 minus that many units, 0 none
        {"height", 32829, 0},          // >0 percent, <0 minus that many lines of 21 px
        {"background-image", 32830, 1},
        {"background-repeat", 32831, 0},
        {"cursor-color", 32832, 0},
        {"background-color", 32833, 0},
        {"margin", 32834, 0},          // 4 bytes: left top right bottom
        {"border", 32835, 0},          // 4 bytes: sides drawn (left top right bottom)
        {"border-color", 32836, 0},
        {"align", 32837, 0},           // 8 left, 0x20 right, otherwise centre; boxes: 2 centre, 4 end
        {"valign", 32838, 0},          // 2 middle
        {"font", 32839, 0},            // 121 big
        {"color", 32840, 0},           // text colour; above 0x7F7F7F picks the light glyphs
        {"scroll-track", 32845, 0},
        {"scroll-thumb", 32846, 0},
        {"scroll-bar", 32847, 0},
        // widget payload keys only
        {"class", 57, 1},              // style class name looked up in the page's style sheets
        {"key", 98, 0},                // softkey slot 1..3
        {"maxlength", 123, 0},
    };

    static final String[] STATES = {"normal", "focused", "locked", "hidden"};

    private static final Map<String, Integer> elements = new HashMap<String, Integer>();
    private static final Map<String, Integer> attributes = new HashMap<String, Integer>();
    private static final Map<String, Object[]> styles = new HashMap<String, Object[]>();
    /** Data names given an id by hashing in the answer being written: id -> name, so that two never share one id. */
    private static final Map<Integer, String> derived = new HashMap<Integer, String>();

    static {
        for (Object[] e : ELEMENTS) elements.put((String) e[0], (Integer) e[1]);
        for (Object[] a : ATTRIBUTES) attributes.put((String) a[0], (Integer) a[1]);
        for (Object[] s : STYLES) styles.put((String) s[0], s);
    }

    private Names() {
    }

    /** "_123" -> 123, else -1. */
    static int numeric(String name) {
        if (name.length() > 1 && name.charAt(0) == '_') {
            try {
                return Integer.parseInt(name.substring(1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /** Id of a page element name. */
    public static int element(String name) {
        int n = numeric(name);
        if (n >= 0) return n;
        Integer id = elements.get(name);
        if (id == null) throw new IllegalArgumentException("unknown element <" + name + ">");
        return id;
    }

    /** Id of a page attribute name. */
    public static int attribute(String name) {
        int n = numeric(name);
        if (n >= 0) return n;
        Integer id = attributes.get(name);
        if (id == null) throw new IllegalArgumentException("unknown attribute " + name);
        return id;
    }

    public static boolean isElement(String name) {
        return numeric(name) >= 0 || elements.containsKey(name);
    }

    /** Id of an element name in instance data: written number, else a stable id hashed from the name. */
    public static int dataElement(String name) {
        int n = numeric(name);
        return n >= 0 ? n : derive(name);
    }

    /** Id of an attribute name in instance data: written number, the attribute table, else hashed. */
    public static int dataAttribute(String name) {
        int n = numeric(name);
        if (n >= 0) return n;
        Integer id = attributes.get(name);
        return id != null ? id : derive(name);
    }

    /** Namespace 0, local 1024..8191: clear of every attribute id the browser reads. */
    static synchronized int derive(String name) {
        CRC32 crc = new CRC32();
        crc.update(name.getBytes(StandardCharsets.UTF_8));
        int id = 1024 + (int) (crc.getValue() % 7168);
        String other = derived.get(id);
        if (other == null) {
            derived.put(id, name);
        } else if (!other.equals(name)) {
            throw new IllegalArgumentException("data names " + other + " and " + name
                    + " hash to the same id " + id + "; rename one or write it as _<id>");
        }
        return id;
    }

    /** A new answer: the names of earlier answers (other pages) do not take its ids. */
    static synchronized void newAnswer() {
        derived.clear();
    }

    /** Name for an id, for messages and the server's decoding of submitted data. */
    public static synchronized String nameOf(int id) {
        String d = derived.get(id);
        if (d != null) return d;
        for (Object[] a : ATTRIBUTES) if (((Integer) a[1]) == id) return (String) a[0];
        return "_" + id;
    }

    /** {name, id, kind} of a style property, or null. "_N" gives {name, N, 0}. */
    public static Object[] style(String name) {
        int n = numeric(name);
        if (n >= 0) return new Object[] {name, n, 0};
        return styles.get(name);
    }

    public static int state(String name) {
        for (int i = 0; i < STATES.length; i++) if (STATES[i].equals(name)) return i;
        throw new IllegalArgumentException("unknown style state " + name);
    }

    /** Namespace number of a prefix in "prefix:*" name tests. */
    public static int namespace(String prefix) {
        if (prefix.equals("xhtml")) return 1;
        if (prefix.equals("ralvenia")) return 4;
        if (prefix.equals("xforms") || prefix.equals("xf")) return 5;
        if (prefix.equals("xsd")) return 7;
        if (prefix.equals("ev")) return 8;
        throw new IllegalArgumentException("unknown namespace prefix " + prefix);
    }
}
