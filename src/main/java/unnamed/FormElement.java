/*
 * Implements a form control whose value is a bound node, recomputed during a walk over the tree.
 * process and evaluate use the caller's walk flags and the control's own formFlags to decide
 * whether to refetch from a named item list or a handler. They then store the result, refresh the
 * derived state bits in flags, and call propagate. propagate walks the following nodes and calls
 * process on each FormElement with the same frame and modified-node set. syncStyle queues a style
 * code with the engine when the value or its flags changed, and an optional AttributeBinding is
 * unbound when the node updates.
 */
package unnamed;

import java.io.IOException;

public class FormElement extends ContainerNode
{
    /**
     * Listener table maintained through PageContext.addListener and removeListener.
     */
    private Object[] observers;
    private AttributeBinding binding;
    public Node value;
    public Object handler;
    /**
     * Nodes pushed by pushPending. If any of them is in the modified set, process and evaluate
     * recompute.
     */
    public ListCell pendingNodes;
    /**
     * Bits 1 and 2 enable value handling, and 4 limits processing to walks carrying flag 4. Bits 8
     * and 0x10 narrow when walk flag 2 is honoured, 0x400 forces walk flag 2, and 0x800 marks a
     * handler read from the stream.
     */
    public int formFlags;
    public FormElement(PageContext controller, int nodeKind, int formFlags)
    {
        super(controller, nodeKind);
        pendingNodes = null;
        this.formFlags = formFlags;
    }

    public final FormElement findAncestorForm()
    {
        // Climbs parent links and returns the first FormElement whose hasBinding is true; if there
        // is none, the engine is returned.
        Node node = getTail();
        do
        {
            if(node == null)
                break;
            FormElement formElem;
            if((node instanceof FormElement) && (formElem = (FormElement)node).hasBinding())
                return formElem;
            node = node.getTail();
        } while(true);
        return getEngine();
    }

    public void init()
    {
        super.init();
    }

    public void copyFieldsTo(Node clone)
    {
        super.copyFieldsTo(clone);
        ((FormElement)clone).handler = handler;
        ((FormElement)clone).formFlags = formFlags & 0x800 | formFlags;
    }

    public final DependencyResolver getEngine()
    {
        return ((PageContext)document).getController();
    }

    public final boolean hasBinding()
    {
        // For a control with bit 1 or 2 set, a child with id 127 or 100, the stream-handler bit
        // 0x800, bit 1 itself or a value all count as a binding. For any other control, only a
        // non-null value counts.
        if((formFlags & 3) != 0)
        {
            if(findChildById(127) != null)
                return true;
            if((formFlags & 0x800) != 0)
                return true;
            if(findChildById(100) != null)
                return true;
            if(value != null || (formFlags & 1) != 0)
                return true;
        }
        if(value != null)
            return true;
        else
            return false;
    }

    public void onChanged()
    {
    }

    public void writeTo(ViewState frame)
    {
        frame.setNode(value == null ? null : value.copy(), 1, 1);
    }

    public void process(FormElement sourceForm, ViewState frame, CompactHashMap modifiedNodes, int flags)
    {
        // Controls with formFlags bit 4 react only to walks that also carry flag 4. Otherwise the
        // walk is not continued from this control.
        if((formFlags & 4) != 0 && (flags & 4) == 0)
            return;
        // A control without bits 1 or 2 does nothing itself but keeps the walk going with the
        // caller's source form.
        if((formFlags & 3) == 0)
        {
            propagate(sourceForm, frame, modifiedNodes, flags);
            return;
        }
        // Bit 2 with neither a path child nor a handler cannot produce a value, so only the
        // derived bits are cleared before the walk goes on.
        if((formFlags & 2) != 0 && findChildById(127) == null && handler == null)
        {
            // clear the value-derived state bits
            this.flags &= 0xe03fffff;
            propagate(sourceForm, frame, modifiedNodes, flags);
            return;
        }
        // Walk flag 1 empties the control: value and pending nodes are dropped, 0x1000000 marks
        // the empty state, and the walk continues with this control as source. Nothing happens if
        // value was already null.
        if((flags & 1) != 0)
        {
            if(value != null)
            {
                value = null;
                pendingNodes = null;
                this.flags &= 0xe03fffff;
                this.flags |= 0x1000000;
                if((flags & 0x40) == 0)
                    onChanged();
                propagate(this, frame, modifiedNodes, flags);
            }
            return;
        }
        String spathStr = getChildText(127);
        flags = adjustFlags(sourceForm, flags);
        // Recomputes when a path is given, when any of walk flags 2, 4, 8 or 0x20 is set (mask
        // 0x2e), or when a pending node was modified. Otherwise only the style is rechecked.
        if(spathStr != null || (flags & 0x2e) != 0 || TextUtil.containsAny(modifiedNodes, pendingNodes))
        {
            Node newValue = null;
            if(spathStr != null)
            {
                Node targetNode = document.getNamed(spathStr);
                // The path must name a node with id 41087, read as an ItemList whose first item
                // becomes the value. Anything else is reported to the engine and leaves newValue
                // null.
                if(targetNode != null && targetNode.getId() == 41087)
                {
                    newValue = ((ItemList)targetNode).getFirstItem();
                } else
                {
                    DependencyResolver.sendError(getEngine());
                }
            } else
            if(handler != null)
            {
                // The source form writes its value into the frame, and this control registers as
                // the frame listener before the handler runs. Bit 0x400 is cleared here, ending
                // the forced flag 2.
                sourceForm.writeTo(frame);
                frame.listener = this;
                formFlags &= -1025;
                if(handler instanceof EvalHandle)
                    newValue = ((EvalHandle)handler).evaluate(frame);
            } else
            {
                propagate(this, frame, modifiedNodes, flags);
                return;
            }
            if(newValue == null)
            {
                // Mask 0xe03fffff clears bits 22 through 28 before the empty mark 0x1000000 is
                // set.
                this.flags &= 0xe03fffff;
                this.flags |= 0x1000000;
            }
            // The comparison is by identity. The walk then gets flag 1 when the value became null,
            // or flag 2 plus 8 when it went from null to a node.
            if(newValue != value)
            {
                boolean wasEmpty = value == null;
                value = newValue;
                if((flags & 0x40) == 0)
                    onChanged();
                if(value != null)
                {
                    this.flags &= 0xe03fffff;
                    this.flags |= value.getFlagMask();
                }
                if(value == null)
                    propagate(this, frame, modifiedNodes, flags | 1);
                else
                    propagate(this, frame, modifiedNodes, flags | 2 | (wasEmpty ? 8 : 0));
            } else
            {
                if(syncStyle(modifiedNodes))
                {
                    this.flags &= 0xe03fffff;
                    if(value != null)
                        this.flags |= value.getFlagMask();
                    else
                        this.flags |= 0x1000000;
                    if((flags & 0x40) == 0)
                        onChanged();
                }
                // With the same value, walk flags 2 and 8 are removed (-11 is ~10). With no value,
                // the original source form is passed on.
                propagate(value != null ? this : sourceForm, frame, modifiedNodes, flags & -11);
            }
        } else
        if(syncStyle(modifiedNodes))
        {
            this.flags &= 0xe03fffff;
            this.flags |= value.getFlagMask();
            if((flags & 0x40) == 0)
                onChanged();
            propagate(this, frame, modifiedNodes, flags);
        } else
        {
            propagate(this, frame, modifiedNodes, flags);
        }
    }

    public final NodeArray evaluate(FormElement sourceForm, ViewState frame, CompactHashMap modifiedNodes, int flags, NodeArray options)
    {
        return evaluate(sourceForm, frame, modifiedNodes, flags, options, true);
    }

    /**
     * Fetches an options array instead of one value, either from an ItemList's items or from a
     * handler. A NodeSet handler is replaced by an ActionWrapper, which is kept. Walk flag 1 gives
     * the empty array. When propagate is true, the walk continues with no modified set and flag 2
     * cleared.
     */
    public final NodeArray evaluate(FormElement sourceForm, ViewState frame, CompactHashMap modifiedNodes, int flags, NodeArray options, boolean propagate)
    {
        init();
        if((flags & 1) != 0)
        {
            options = NodeArray.EMPTY;
        } else
        {
            flags = adjustFlags(sourceForm, flags);
            String sourcePath;
            if((sourcePath = getChildText(127)) != null || (flags & 0x2e) != 0 || TextUtil.containsAny(modifiedNodes, pendingNodes))
            {
                if(sourcePath != null)
                {
                    Node sourceNode;
                    if((sourceNode = document.getNamed(sourcePath)) != null && sourceNode.getId() == 41087)
                    {
                        options = ((ItemList)sourceNode).getItems();
                    } else
                    {
                        propagate(this, frame, modifiedNodes, flags & -3);
                        return options;
                    }
                } else
                if(handler != null)
                {
                    if(handler instanceof NodeSet)
                        handler = new ActionWrapper((NodeSet)handler);
                    formFlags &= -1025;
                    sourceForm.writeTo(frame);
                    frame.listener = this;
                    if(handler instanceof ActionWrapper)
                        options = ((ActionWrapper)handler).createFrame(frame);
                } else
                {
                    propagate(this, frame, modifiedNodes, flags & -3);
                    return options;
                }
            }
        }
        if(propagate)
            propagate(this, frame, null, flags & -3);
        return options;
    }

    public final int adjustFlags(FormElement monitored, int flags)
    {
        // Walk flag 2 without 8 is dropped for controls with formFlags 8, or with 0x10 when both
        // values lie in the same document. Example: flags 2, formFlags 0x10 and the same document
        // give 0; formFlags 0x400 would then set flag 2 again.
        if((flags & 2) != 0 && (flags & 8) == 0)
            if((formFlags & 8) != 0)
                flags &= -3;
            else
            if((formFlags & 0x10) != 0 && value != null && monitored.value != null && monitored.value.getDocument() == value.getDocument())
                flags &= -3;
        if((formFlags & 0x400) != 0)
            flags |= 2;
        return flags;
    }

    public final void propagate(FormElement sourceForm, ViewState frame, CompactHashMap modifiedNodes, int flags)
    {
        // Walk flag 0x10 stops propagation entirely.
        if((flags & 0x10) != 0)
            return;
        Node node = null;
        boolean visitable;
        // The third argument to the walker is true only right after the previous node was a
        // FormElement that has been processed.
        for(visitable = false; (node = AxesWalker.findNextNode(this, node, visitable)) != null;)
        {
            visitable = false;
            if(node instanceof FormElement)
            {
                visitable = true;
                ((FormElement)node).process(sourceForm, frame, modifiedNodes, flags);
            }
        }

    }

    public final void setValid(boolean flag)
    {
        throw new RuntimeException();
    }

    public final void setRelevant(boolean flag)
    {
        throw new RuntimeException();
    }

    public final void setReadonly(boolean flag)
    {
        throw new RuntimeException();
    }

    public final void setRequired(boolean flag)
    {
        throw new RuntimeException();
    }

    public String getValue()
    {
        if(value != null)
        {
            Node anchor;
            // Gives the anchor text found in value, or "" when there is no value or no anchor.
            if((anchor = TextUtil.findAnchor(value)) == null)
                return "";
            else
                return anchor.getText();
        } else
        {
            return "";
        }
    }

    public void updateValue(String text)
    {
        // Requests a new engine run only when applyValue returns true.
        if(value != null)
            if(TextUtil.applyValue(value, text))
                getEngine().requestPhases(false);
    }

    private final boolean syncStyle(CompactHashMap modifiedNodes)
    {
        // In the first case, value or its anchor is in the modified set, and the code is built
        // fresh from value's flags. In the second case, the bits that differ between this node's
        // mask and value's mask are encoded. Example for the first case: value flags 0 give 129 |
        // 4 | 8 | 0x20 = 173.
        if(value == null || modifiedNodes == null)
            return false;
        Node anchor;
        if((anchor = TextUtil.findAnchor(value)) != null && (modifiedNodes.contains(value) || modifiedNodes.contains(anchor)))
        {
            int valueFlags = value.getFlagMask();
            short pendingStyle = (short)((valueFlags & 0x3000000) == 0 ? 129 : 257);
            pendingStyle = (short)((valueFlags & 0x400000) == 0 ? pendingStyle | 4 : pendingStyle | 2);
            pendingStyle = (short)((valueFlags & 0x4000000) == 0 ? pendingStyle | 8 : pendingStyle | 0x10);
            pendingStyle = (short)((valueFlags & 0x10000000) != 0 || (valueFlags & 0x8000000) != 0 ? pendingStyle | 0x40 : pendingStyle | 0x20);
            getEngine().addPending(this, pendingStyle);
            return true;
        }
        int oldFlags = value.getFlagMask();
        int newFlags = getFlagMask();
        if(newFlags != oldFlags)
        {
            // Example: old flags 0 and new flags 0x4000000 give changedFlags 0x4000000, and
            // because old lacked that bit, pendingStyle is 8.
            int changedFlags = newFlags ^ oldFlags;
            short pendingStyle = 0;
            if((changedFlags & 0x3000000) != 0)
                pendingStyle = (short)((oldFlags & 0x3000000) == 0 ? 128 : 256);
            if((changedFlags & 0xc00000) != 0)
                pendingStyle |= (oldFlags & 0x400000) == 0 ? 4 : 2;
            if((changedFlags & 0x4000000) != 0)
                pendingStyle |= (oldFlags & 0x4000000) == 0 ? 8 : 16;
            if((changedFlags & 0x10000000) != 0)
                pendingStyle |= (oldFlags & 0x10000000) == 0 ? 32 : 64;
            getEngine().addPending(this, pendingStyle);
            return true;
        } else
        {
            return false;
        }
    }

    public final void pushPending(Node node)
    {
        // The newest node goes to the front of the list.
        pendingNodes = new ListCell(node, pendingNodes);
    }

    public final void markDirty()
    {
        // Makes adjustFlags set walk flag 2 until the next handler evaluation clears the bit.
        formFlags |= 0x400;
    }

    public void handleReset()
    {
        if(!isVisible())
            return;
        // Only an element with id 41101 whose event-group-8 dispatch returns true goes on to look
        // up the node named by child 126. That node must have id 41086 and receives event group
        // 17; otherwise an error is sent to the engine.
        if(dispatchEvent(Document.createGroup(8)) && getId() == 41101)
        {
            String clearPath;
            if((clearPath = getChildText(126)) != null)
            {
                Node clearNode;
                if((clearNode = document.getNamed(clearPath)) != null && clearNode.getId() == 41086)
                    clearNode.dispatchEvent(Document.createGroup(17));
                else
                    DependencyResolver.sendError(getEngine());
            }
        }
    }

    public final int getExtra()
    {
        if(value != null)
            return value.getExtra();
        else
            return 0;
    }

    public void readFrom(StreamTreeReader reader)
            throws IOException
    {
        super.readFrom(reader);
        // The handler's type code is read as a short and resolved by the reader. EvalHandle and
        // NodeSet handlers add 0x800 plus the reader's flags for that type.
        int handlerType = reader.readShort();
        handler = reader.getObject(handlerType);
        if(handler instanceof EvalHandle)
            formFlags |= 0x800 | reader.getFlags(handlerType);
        else
        if(handler instanceof NodeSet)
            formFlags |= 0x800 | reader.getFlags(handlerType);
    }

    public void writeTo(Serializer writer)
            throws IOException
    {
        super.writeTo(writer);
    }

    public final Object[] getListeners()
    {
        return observers;
    }

    public final void addEventListener(String attr, Visitor listener, boolean useCapture)
    {
        observers = PageContext.addListener(observers, attr, useCapture, listener);
    }

    public final void removeEventListener(String attr, Visitor listener, boolean useCapture)
    {
        observers = PageContext.removeListener(observers, attr, useCapture, listener);
    }

    public void update()
    {
        super.update();
        // Removes the listener registered by the binding, if any.
        if(binding != null)
            binding.unbind();
    }

    public final void setBinding(AttributeBinding attributeBinding)
    {
        binding = attributeBinding;
    }

    public void setLocked(boolean locked)
    {
        // -1048577 is ~0x100000, the locked bit in handle.
        if(locked)
            handle |= 0x100000;
        else
            handle &= -1048577;
    }

    public final boolean isLocked()
    {
        return (handle & 0x100000) != 0;
    }
}
