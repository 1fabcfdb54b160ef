/*
 * Repeats the layout of its nested lists for every node its model yields, and registers up to five
 * rule bindings for each node with the engine before each pass. layoutChildren sets the value and
 * layerIndex fields that emitBindings then reads, so both must be updated before each emitBindings
 * call. readFrom restores the bindings and the model, and clearLayout drops the stored items
 * throughout the nested lists.
 */
package unnamed;

import java.io.IOException;

/**
 * Lays out its child elements once for each item of its model.
 */
public final class ItemList extends FormElement {

    private ValueProvider readonly;
    private ValueProvider constraint;
    private ValueProvider relevant;
    private ValueProvider required;
    private ValueProvider calculate;

    /**
     * -2 means not yet computed and -1 means no index; readFrom replaces this with a value taken
     * from the stream.
     */
    private int cachedIndex = -2;

    private int layerIndex;

    /**
     * Holds the first list produced after a clearLayout; later layouts do not replace it.
     */
    private NodeArray items;

    /**
     * Constructs an empty ItemList.
     *
     * @param context the page context
     */
    public ItemList(PageContext context) {
        super(context, 41087, 0);
    }

    private ActionWrapper getModel() {
        return (ActionWrapper) handler;
    }

    /**
     * Gets the index assigned to bound nodes, computed once.
     *
     * @return the index, or -1 if no value is set
     */
    private int getIndex() {
        if (cachedIndex == -2) {
            String compare = getChildText(180);

            if (compare != null) {
                cachedIndex = ConstantPool.failBinaryBuild();
            }
            else {
                cachedIndex = -1;
            }
        }

        return cachedIndex;
    }

    public final void layoutChildren(FormElement p, ViewState s) {
        p.writeTo(s);
        s.listener = this;

        ActionWrapper model;
        if ((model = getModel()) != null) {
            NodeArray list = model.createFrame(s);

            if (items == null) {
                items = list;
            }

            for (int i = 0, len = list.count; i < len; ++i) {
                // Packs the item count into the high 16 bits and the 1-based position into the low
                // bits; the second of three items gives (3 << 16) | 2 = 196610.
                layerIndex = (list.count << 16) | (i + 1);
                value = list.get(i);

                emitBindings();
                layoutSubtree(s);
            }
        }
        else {
            value = s.node;
            // Without a model, the view state's end and start are packed the same way.
            layerIndex = (s.end << 16) | s.start;

            emitBindings();
            layoutSubtree(s);
        }
    }

    private final void emitBindings() {
        DependencyResolver resolver = getEngine();
        Node m = value;

        ValueProvider handler;

        // Bindings are registered in the order calculate, readonly, relevant, required,
        // constraint, each tagged with its own kind byte.
        if ((handler = calculate) != null) {
            resolver.registerItem(new RuleBinding(
                    (byte) 4, m, handler, layerIndex));
        }

        if ((handler = readonly) != null) {
            resolver.registerItem(new RuleBinding(
                    (byte) 0, m, handler, layerIndex));
        }

        if ((handler = relevant) != null) {
            resolver.registerItem(new RuleBinding(
                    (byte) 1, m, handler, layerIndex));
        }

        if ((handler = required) != null) {
            resolver.registerItem(new RuleBinding(
                    (byte) 2, m, handler, layerIndex));
        }

        if ((handler = constraint) != null) {
            resolver.registerItem(new RuleBinding(
                    (byte) 3, m, handler, layerIndex));
        }

        int index;

        // Ids are assigned only when an index exists, the document is in default mode and the node
        // has one of the two listed types.
        if ((index = getIndex()) >= 0) {
            if (m.getDocument().isModeDefault()) {
                if (m.getType() == 1073741824
                        || m.getType() == 536870912) {
                    m.setId(index);
                }
            }
        }
    }

    public final NodeArray getItems() {
        if (items == null) {
            return NodeArray.EMPTY;
        }

        return items;
    }

    public final Node getFirstItem() {
        // Needs a prior layout with a model, because items is null before that and after
        // clearLayout.
        return items.get(0);
    }

    public final void clearLayout() {
        items = null;
        resetLayout();
    }

    private final void layoutSubtree(ViewState s) {
        Node child = getFirstChild();

        while (child != null) {
            // Only nested lists, identified by this class's element id, recurse. They receive this
            // list as parent so that their p.writeTo sets up the view state.
            if (child.getId() == 41087) {
                ((ItemList) child).layoutChildren(this, s);
            }
            child = child.getNext();
        }
    }

    private final void resetLayout() {
        Node child = getFirstChild();

        while (child != null) {
            if (child.getId() == 41087) {
                ((ItemList) child).clearLayout();
            }
            child = child.getNext();
        }
    }

    public final void readFrom(StreamTreeReader s)
            throws IOException {
        super.readFrom(s);

        if (handler != null) {
            // Wraps the handler read by the superclass so that getModel can cast it.
            handler = new ActionWrapper((NodeSet) handler);
        }

        // These five shorts and the int must be read in this order to match the stream layout. An
        // index outside the expression table gives null, which leaves that rule unset.
        calculate = (ValueProvider) s.getObject(s.readShort());
        readonly = (ValueProvider) s.getObject(s.readShort());
        relevant = (ValueProvider) s.getObject(s.readShort());
        required = (ValueProvider) s.getObject(s.readShort());
        constraint = (ValueProvider) s.getObject(s.readShort());
        cachedIndex = s.in.readInt();
    }

    public final void writeTo(Serializer s)
            throws IOException {
        super.writeTo(s);
    }

}
