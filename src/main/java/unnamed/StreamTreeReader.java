/*
 * Rebuilds a document from a binary stream in four steps: a header check, a table of compiled
 * expressions with listener flags, an optional schema, and a flat sequence of node records.
 * Elements read their own fields through this reader while it is positioned on their record. They
 * use readShort and getObject to look up expressions from the table filled earlier. readNodes
 * keeps a current parent and the last inserted child, descending on element records and climbing
 * on end records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A reader instance.
 */
public final class StreamTreeReader {

    /**
     * The data input stream.
     */
    public DataInputStream in;

    private int[] flags;
    /**
     * Compiled expressions, indexed by the shorts that elements read; flags holds the matching
     * listener bits.
     */
    private Object[] objects;

    /**
     * Read the children.
     */
    private void readNodes(Node p) throws IOException {
        Node focus = p;
        Node k = null;

        int c;

        for (;;) {
            c = in.readInt();
            // The high bits pick the record kind. An unknown kind is skipped, and nothing beyond
            // its int is read.
            switch (ConstantPool.highBitsMask(c)) {
                case 0:
                    // An end record finishes the current element and climbs to getTail. The closed
                    // element becomes the last child so that later siblings follow it.
                    if ((focus instanceof TreeNode)) {
                        TreeNode element = (TreeNode) focus;
                        element.init();
                    }
                    if (focus instanceof Widget) {
                        ((Widget) focus).layoutNow();
                    }

                    k = focus;
                    focus = focus.getTail();

                    if (focus == null) {
                        return;
                    }

                    break;
                case 1073741824:
                case 1342177280:
                    int id = ConstantPool.lowBits22(c);
                    TreeNode j = focus.getDocument().createElement(id);
                    // The element reads its own fields before the attribute count, so its readFrom
                    // must consume exactly what was written for it.
                    j.readFrom(this);
                    k = focus.insertAfter(j, k);

                    short bcount = in.readShort();

                    for (int i = 0; i < bcount; i++) {
                        j.addAttribute(Document.createNamed(in.readInt(), in.readUTF()));
                    }

                    j.publishState();

                    // element with inline text: store it instead of descending into it
                    if ((c & 0x10000000) != 0) {
                        String str = in.readUTF();
                        j.data = str;
                    }
                    else {
                        // The element becomes the new parent, and k is cleared so that its first
                        // child is inserted first.
                        focus = j;
                        k = null;
                    }

                    break;
                case 1610612736:
                    String str = in.readUTF();

                    k = focus.insertAfter(focus.getDocument().createStringNode(str), k);
                    break;
            }
        }
    }

    /**
     * Read the dom from the given input stream.
     *
     * @param doc the document to read into
     * @param o the input stream
     */
    public final void read(Document doc, InputStream o) throws IOException {
        in = o instanceof DataInputStream ? (DataInputStream) o : new DataInputStream(o);

        int j = in.readInt();
        byte version = in.readByte();

        // A wrong leading int aborts the read before anything is built.
        if (j != -1494180297) {
            throw new IOException(
                    "Application no longer supported. Please upgrade to the latest version of the application");
        }

        short v5;

        // A count of zero or less leaves objects null, so getObject then returns null for every
        // index.
        if ((v5 = in.readShort()) > 0) {
            // Read into memory
            objects = new Object[v5];
            flags = new int[v5];

            ExpressionCompiler p = new ExpressionCompiler(LiteralTable.read(in));

            for (int i = 0; i < v5; i++) {
                objects[i] = p.compile(Expression.readExpression(in));

                byte listenerType = in.readByte();

                // Listener types 0, 1 and 2 map to flag values 0, 8 and 16; any other type leaves
                // the default 0.
                switch (listenerType) {
                    case 0:
                        flags[i] = 0;
                        break;
                    case 1:
                        flags[i] = 8;
                        break;
                    case 2:
                        flags[i] = 16;
                        break;
                }
            }
        }

        byte hasRootSchema;
        if ((hasRootSchema = in.readByte()) == 1) {
            doc.schema = new Uri(in.readUTF());
        }

        // Silent mode is switched off again in the finally block, even when reading fails midway.
        doc.setSilent(true);

        try {
            // For version 2 no node records are read, and the document gets only the schema.
            if (version != 2) {
                readNodes(doc);
            }
        }
        finally {
            doc.setSilent(false);
        }
    }

    /**
     * Reads a two-byte short from the underlying stream.
     *
     * @return the short value
     */
    public final int readShort() throws IOException {
        return in.readShort();
    }

    /**
     * Returns an object compiled from the expression at given index.
     *
     * @param expressionIndex the index of the expression, or -1 for none
     *
     * @return the compiled expression, or null
     */
    public final Object getObject(int expressionIndex) {
        // Index -1, any index outside the table, or a stream without expressions yields null.
        if ((objects == null) || (expressionIndex < 0)
                || (expressionIndex >= objects.length)) {
            return null;
        }

        return objects[expressionIndex];
    }

    public final int getFlags(int expressionIndex) {
        if ((flags == null) || (expressionIndex < 0)
                || (expressionIndex >= flags.length)) {
            return 0;
        }

        return flags[expressionIndex];
    }

}
