/*
 * Inserts a copy of the last item into, or deletes an item from, a node list at an evaluated
 * position. The list comes from a bundle with id 41087 when one is named. Otherwise the handler is
 * evaluated against the enclosing form. The storage expression is evaluated with the first item as
 * context, position 1 and the list size. Id 41113 inserts and any other id deletes; a completed
 * insert dispatches event 15 and a delete event 16.
 */
package unnamed;

import java.io.IOException;

public final class SelectionEditor extends NavigationItem
{
    /**
     * Position expression, read as an object index from the stream and shared with copies by
     * copyFieldsTo.
     */
    public ValueProvider storage;
    public int dataLength;

    public SelectionEditor(PageContext context, int type1)
    {
        super(context, type1, 4);
    }

    public final void runChildren()
    {
        if (storage != null)
        {
            String setId = getChildText(127);
            NodeArray dataset = null;

            if (setId != null)
            {
                Node bundle = document.getNamed(setId);
                // A missing name, or a name for a node with another id, raises an error on the
                // engine and stops the run.
                if (bundle == null || bundle.getId() != 41087)
                {
                    DependencyResolver.sendError(getEngine());
                    return;
                }
                dataset = ((ItemList)bundle).getItems();
            }
            else
            {
                if (handler == null) return;

                FormElement form = findAncestorForm();
                ViewState snapshot = new ViewState();
                form.writeTo(snapshot);
                if (form.value == null) return;

                dataset = ((ActionWrapper)handler).createFrame(snapshot);
            }

            // An empty list leaves value and dataLength untouched and does nothing.
            if (dataset.count > 0)
            {
                value = dataset.get(0);
                dataLength = dataset.count;

                ViewState moveContext = new ViewState();
                moveContext.setNode(value, 1, dataLength);
                long orderVal = storage.evaluateNumber(moveContext);

                if (getId() == 41113)
                {
                    String direction = getChildText(98);
                    if (!"before".equals(direction) && !"after".equals(direction)) return;

                    // Clamps the position into 1..count: NaN or a value past the end gives the
                    // last item, and a value below 1 gives the first. With 3 items and a position
                    // of 7, the anchor is item 3 at index 2.
                    long pos = TextUtil.roundNumber(orderVal);
                    if (TextUtil.isNaNValue(pos) || FixedPoint.truncate(pos) > dataset.count)
                    {
                        pos = dataset.count;
                    }
                    else if (FixedPoint.truncate(pos) < 1L)
                    {
                        pos = 1L;
                    }
                    else
                    {
                        pos = FixedPoint.truncate(pos);
                    }

                    long tmpPos = pos - 1;
                    // The template is always the list's last item; it is deep-copied and inserted
                    // only if its type is 1073741824.
                    Node datum = dataset.get(dataset.count - 1);
                    if (datum.getType() == 1073741824)
                    {
                        Node anchor = dataset.get((int)tmpPos);

                        if ("before".equals(direction))
                        {
                            anchor.getTail().insertBefore(datum.deepCopy(true), anchor);
                        }
                        else
                        {
                            // Inserting before the anchor's next sibling places the copy directly
                            // after the anchor.
                            anchor.getTail().insertBefore(datum.deepCopy(true), anchor.getNext());
                        }

                        XFormsEvent insEvent = Document.createGroup(15);
                        getEngine().dispatchEvent(insEvent);
                        getEngine().setPhaseFlags(true);
                    }
                }
                else
                {
                    long id = TextUtil.toInt(orderVal);
                    if (id < 1 || id > dataset.count) return;

                    Node remove = dataset.get((int)(id - 1));
                    // Only a node of that type is detached, but the delete event is dispatched
                    // either way.
                    if (remove.getType() == 1073741824)
                    {
                        remove.getTail().removeChild(remove);
                    }

                    XFormsEvent delEvent = Document.createGroup(16);
                    getEngine().dispatchEvent(delEvent);
                    getEngine().setPhaseFlags(true);
                }
            }
        }
    }

    public final void copyFieldsTo(Node dest)
    {
        ((SelectionEditor)dest).storage = storage;
        super.copyFieldsTo(dest);
    }

    public final void readFrom(StreamTreeReader r) throws IOException
    {
        super.readFrom(r);

        if (handler != null)
        {
            // The handler read by the superclass is rewrapped as an ActionWrapper, which
            // runChildren casts to when no bundle is named.
            handler = new ActionWrapper((NodeSet)handler);
        }

        storage = (ValueProvider)r.getObject(r.readShort());
    }

    public final void writeTo(Serializer s) throws IOException
    {
        super.writeTo(s);
    }
}
