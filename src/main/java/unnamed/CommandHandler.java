/*
 * Carries out a command node, choosing the work by the node's id. It can post an event to a named
 * node, reset an interactive form element through the host, dispatch an event to a selector, move
 * a list's selection to a computed index, or select a switch node through its tail container.
 * Names are resolved in the owning document, and a missing name or target does nothing, except in
 * the selector case, which reports an error. readFrom restores the handler that the selection case
 * evaluates.
 */
package unnamed;

import java.io.IOException;

public final class CommandHandler extends NavigationItem
{
    public CommandHandler (PageContext document, int size)
    {
        super (document, size, 0);
    }
    
    //--- ActionNode Template Methods
    
    public final void runChildren ()
    {
        switch (getId ())
        {
        // Event names that XFormsEvent.codeOf maps to 999 take their event from the document's
        // lookupGroup, initialised with the cancelable and bubbles child texts. Other names get a
        // group created from their code. Both are handed to postCommand rather than dispatched
        // here.
        case 41103:
            String eventName;
            String sourceName;
            
            eventName = getParamString (41125);
            sourceName = getParamString (41126);
                
            if ((sourceName != null) && (eventName != null))
            {
                PageContext document = (PageContext) this.document;
                Document tree = document;
                TreeNode source = document.getNamed (sourceName);
                if (source != null)
                {
                    int code;
                    
                    code = XFormsEvent.codeOf (eventName);
                    if (code == 999)
                    {
                        String bubbles = getChildText (196);
                        String cancelable = getChildText (197);
                        
                        XFormsEvent customEvent = tree.lookupGroup (eventName);
                        customEvent.init
                        (eventName, TextUtil.isTrue (cancelable), TextUtil.isTrue (bubbles));
                        
                        postCommand (source, customEvent);
                    }
                    else
                    {
                        postCommand (source, Document.createGroup (code));
                    }
                }
            }
            break;
        
        case 41108:
            String targetId;
            FormElement target;
            BrowserView host;
            
            targetId = getChildText (198);
            if (targetId != null)
            {
                target = (FormElement) document.getNamed (targetId);
                if (target != null)
                {
                    // The host is fetched only after isInteractive returns true, and the reset
                    // needs both conditions.
                    if (target.isInteractive ()
                    && (host = PageEngine.getHost ()) != null)
                    {
                        host.reset (target);
                    }
                }
            }
            break;
        
        case 41111:
            String selectorId;
            Node selector;
            
            selectorId = getChildText (126);
            if (selectorId != null)
            {
                selector = document.getNamed (selectorId);
                // An unresolved name, or a node whose id is not 41086, sends an error to the
                // engine instead of dispatching.
                if (selector != null && selector.getId () == 41086)
                {
                    selector.dispatchEvent (Document.createGroup (17));
                }
                else
                {
                    DependencyResolver.sendError (getEngine ());
                }
            }
            break;

        case 41115:
            String locationPathExpr;
            TreeNode  node;
            Selection instance;
            FormElement value;
            long             ret;
            ViewState      context;
            
            locationPathExpr = getChildText (101);
            if (locationPathExpr != null)
            {
                node = document.getNamed (locationPathExpr);
                if (node != null)
                {
                    // This needs a ScrollableList target, a handler read by readFrom and an
                    // ancestor form with a value. The form value is written into a fresh ViewState
                    // for the handler to evaluate, and the result is one-based: 3 selects index 2.
                    // A NaN result leaves both the selection and the engine flag unchanged.
                    if ((node instanceof ScrollableList)
                    && (handler != null)
                    && (value = findAncestorForm ()).value != null)
                    {
                        instance = ((ScrollableList) node).model;
                        context = new ViewState ();
                        value.writeTo (context);
                        ret = ((ValueProvider) handler).evaluateNumber (context);
                        if (! TextUtil.isNaNValue (ret))
                        {
                            instance.select (TextUtil.toInt (ret) - 1);

                            getEngine ().setFlag ((short) 3);
                        }
                    }
                }
            }
            break;

        case 41116:
            String switchId;
            Node theSwitch;
            Node toggle;
            
            switchId = getChildText (26);
            if (switchId != null)
            {
                theSwitch = document.getNamed (switchId);
                if (theSwitch != null && theSwitch.getId () == 32794)
                {
                    toggle =  theSwitch.getTail ();
                    // Tails with any other id are ignored, so the SelectableContainer cast is only
                    // made for ids 32795 and 32796.
                    if (toggle != null && (toggle.getId () == 32795 || toggle.getId () == 32796))
                    {
                        SelectableContainer sel = (SelectableContainer) toggle;
                        
                        sel.select ((TooltipItem) theSwitch);
                    }
                }
            }
            break;
        }
    }

    /**
     * A child found by the full name index takes priority; otherwise the child text for the
     * index's low 13 bits from ConstantPool.lowBits13 is used.
     */
    private String getParamString (int attrName)
    {
        Node attr = findChildByNameIndex (attrName);
        
        if (attr != null)
        {
            return attr.getText ();
        }
        return getChildText (ConstantPool.lowBits13 (attrName));
    }
    
    //--- Stream Transfer
    
    public final void readFrom (StreamTreeReader stream) throws IOException
    {
        super.readFrom (stream);
        // Only id 41115 nodes read an extra short after the superclass fields, resolved through
        // stream.getObject into the handler.
        if (getId () == 41115)
        {
            handler = stream.getObject (stream.readShort ());
        }
    }
    
    public final void writeTo (Serializer stream) throws IOException
    {
        super.writeTo (stream);
    }
    
    
    //--- Private Helper Methods
    
    private void postCommand (Node node, XFormsEvent typeInfo)
    {
        // The node and event are wrapped in an ActivateAction and passed to the browser's post
        // with the value 7.
        PageContext document = (PageContext) this.document;

        ActivateAction exec = new ActivateAction (document, node, typeInfo);
        
        document.m_browser.post (exec, 7);
    }
}
