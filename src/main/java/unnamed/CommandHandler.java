package unnamed;

import java.io.IOException;

public final class CommandHandler extends ActionNode
{
    public CommandHandler (Document document, int size)
    {
        super (document, size, 0);
    }
    
    //--- ActionNode Template Methods
    
    public final void runChildren ()
    {
        switch (getId ())
        {
        case 41103:
            String eventName;
            String sourceName;
            
            eventName = getParamString (41125);
            sourceName = getParamString (41126);
                
            if ((sourceName != null) && (eventName != null))
            {
                Document document = (Document) owner;
                Tree tree = document;
                Element source = document.getNamed (sourceName);
                if (source != null)
                {
                    int code;
                    
                    code = XFormsEvent.codeOf (eventName);
                    if (code == 999)
                    {
                        String bubbles = getAttribute (196);
                        String cancelable = getAttribute (197);
                        
                        XFormsEvent customEvent = tree.createEvent (eventName);
                        customEvent.init
                        (eventName, Values.toBoolean (bubbles), Values.toBoolean (cancelable));
                        
                        postCommand (source, customEvent);
                    }
                    else
                    {
                        postCommand (source, Tree.createGroup (code));
                    }
                }
            }
            break;
        
        case 41108:
            String targetId;
            FormControl target;
            Host host;
            
            targetId = getAttribute (198);
            if (targetId != null)
            {
                target = (FormControl) owner.getNamed (targetId);
                if (target != null)
                {
                    if (target.isInteractive ()
                    && (host = Browser.getHost ()) != null)
                    {
                        host.reset (target);
                    }
                }
            }
            break;
        
        case 41111:
            String selectorId;
            Node selector;
            
            selectorId = getAttribute (126);
            if (selectorId != null)
            {
                selector = owner.getNamed (selectorId);
                if (selector != null && selector.getId () == 41086)
                {
                    selector.dispatchEvent (Tree.createGroup (17));
                }
                else
                {
                    ErrorReporter.sendError (getModel ());
                }
            }
            break;

        case 41115:
            String locationPathExpr;
            Element  node;
            Instance instance;
            FormControl value;
            long             ret;
            EvalContext      context;
            
            locationPathExpr = getAttribute (101);
            if (locationPathExpr != null)
            {
                node = owner.getNamed (locationPathExpr);
                if (node != null)
                {
                    if ((node instanceof BoundElement)
                    && (handler != null)
                    && (value = getValueNode ()).value != null)
                    {
                        instance = ((BoundElement) node).instance;
                        context = new EvalContext ();
                        value.fillContext (context);
                        ret = ((ValueProvider) handler).getOrder (context);
                        if (! Values.isNaN (ret))
                        {
                            instance.setLength (Values.toInt (ret));

                            getModel ().refresh ((short) 3);
                        }
                    }
                }
            }
            break;

        case 41116:
            String switchId;
            Node theSwitch;
            Node toggle;
            
            switchId = getAttribute (26);
            if (switchId != null)
            {
                theSwitch = owner.getNamed (switchId);
                if (theSwitch != null && theSwitch.getId () == 32794)
                {
                    toggle =  theSwitch.getParentNode ();
                    if (toggle != null && (toggle.getId () == 32795 || toggle.getId () == 32796))
                    {
                        Selector sel = (Selector) toggle;
                        
                        sel.select ((SwitchElement) theSwitch);
                    }
                }
            }
            break;
        }
    }

    private String getParamString (int attrName)
    {
        Node attr = getAttributeNode (attrName);
        
        if (attr != null)
        {
            return attr.getText ();
        }
        return getAttribute (Attributes.aliasOf (attrName));
    }
    
    //--- Stream Transfer
    
    public final void readFrom (TreeReader stream) throws IOException
    {
        super.readFrom (stream);
        if (getId () == 41115)
        {
            handler = stream.readObject (stream.readIndex ());
        }
    }
    
    public final void writeTo (TreeWriter stream) throws IOException
    {
        super.writeTo (stream);
    }
    
    
    //--- Private Helper Methods
    
    private void postCommand (Node node, XFormsEvent typeInfo)
    {
        Document document = (Document) owner;

        CommandTask exec = new CommandTask (document, node, typeInfo);
        
        document.m_browser.post (exec, 7);
    }
}
