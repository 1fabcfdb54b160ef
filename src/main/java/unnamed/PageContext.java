package unnamed;

import java.util.Hashtable;
import java.util.Timer;

/**
 * A document that builds the typed elements and dispatches events through listener tables. It also
 * holds the page's soft keys, timer, properties and image cache.
 */
public final class PageContext extends Document
{
    /**
     * Currently dispatched event, or null if no event is
     * being dispatched
     */
    public XFormsEvent currentEvent;

    /**
     * Soft keys
     */
    public BackButton[] softKeys = null;

    /**
     * Used for Timer and Timed Tasks
     */
    private Timer timer = null;

    /**
     * Properties used to store name-value pairs
     */
    private Hashtable properties = null;
    
    // The page controller
    private DependencyResolver controller;
    
    /** The browser class */
    public PageEngine m_browser = null;
    
    /** The batch depth of nested beginBatch/endBatch calls */
    private int batchDepth = 0;

    /** The lazily allocated resource cache */
    private ImageCache imageCache;
    
    public boolean flagged = false;

    public SoftKeyPanel formHandler = null;

    public XFormsEvent pendingRequestEvent;

    public boolean loaded = false;

    public ScreenListener screenListener;

    public NavigationItem pendingAction;
    
    /**
     * Initializes the document class
     */
    public PageContext(ConstantPool constantPool)
    {
        // No controller is set here; one appears only when createElement(41084) runs.
        super(constantPool);

        initSoftKeys();
    }

    /**
     * Initializes the document class
     */
    public PageContext(Document source)
    {
        // Uses a fresh constant pool. The controller gets a ContactsImporter holding the source
        // document.
        this(new ConstantPool());
        
        initController(source);
        initSoftKeys();
    }

    private void initController(Document source)
    {
        controller = new DependencyResolver(this);

        ContactsImporter list;
        
        controller.attachChild((
            list = new ContactsImporter(this)));
        
        list.setModel(source);
    }

    private void initSoftKeys()
    {
        // Slot 1 stays null. Slot 0 reports to this document's onSoftKey, which cancels the
        // request.
        softKeys = new BackButton[3];
            
        // The first soft key cancels the current request
        softKeys[0] = new BackButton(this, this, 0);
        softKeys[0].setLabel("Cancel");

        softKeys[2] = new BackButton(this, null, 
            2);
    }
    
    /**
     * Returns a sub-element for a given name
     * 
     * @param name the name
     * @return the element
     */
    public final TreeNode getNamed(String name)
    {
        // A name may map to one node or to an array of them. An array yields its first entry; an
        // empty array or any other value yields null.
        if(namedNodes != null)
        {
            Object result = namedNodes.get(name);

            if(result instanceof TreeNode)
            {
                return (TreeNode)result;
            }
            
            if(result instanceof TreeNode[])
            {
                TreeNode[] results = (TreeNode[])result;
                
                if(results.length > 0)
                {
                    return results[0];
                }
            }
        }
        
        return null;
    }
    
    /**
     * Delays the rendering process until endBatch() is called.
     */
    public final void beginBatch()
    {
        // Calls nest and must pair. Only the endBatch that brings the depth back to zero
        // dispatches pending changes, and only when there is a controller.
        batchDepth++;
    }
    
    /**
     * Finishes a batch operation.
     */
    public final void endBatch()
    {
        if((--batchDepth == 0) && controller != null)
        {
            // Process waiting changes
            controller.dispatchFlags();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final Node createCharNode(char[] data)
    {
        Node child = super.createCharNode(data);
        // Every char node made through this document carries flag bit 1.
        child.flags |= 1;
        return child;
    }
    
    /**
     * Create a String valued value child
     *
     * @param text text value
     * @return Node
     */
    public final Node createStringNode(String text)
    {
        // Same as createCharNode; a null text throws NullPointerException.
        Node child = super.createCharNode(text.toCharArray());
        child.flags |= 1;
        return child;
    }
    
    /**
     * Overrides the createElement() method as defined in Document
     * (automatically creates the matching sub-elements)
     *
     * @param type the element type to create
     * @return the created tree node
     */
    public final TreeNode createElement(int type)
    {
        // Several ids share a class, and ids not listed become a FormElement with 0 rather than 2.
        // 8523 builds a Screen typed 32800, and 32839 and 32840 use the base Document element.
        TreeNode item = null;
        
        switch(type)
        {
            case 8523:
                item = new Screen(this, 32800);
                break;

            case 32771:
            case 32801:
            case 32812:
                item = new ImageItem(this, type);
                break;

            case 32772:
                item = new UrlLinkItem(this, type);
                break;

            case 32773:
                item = new MenuForm(this, type);
                break;

            case 32774:
            case 32815:
            case 32819:
                item = new Box(this, type, 2, (short)1);
                break;

            case 32775:
            case 32811:
            case 32814:
            case 32823:
                item = new Box(this, type, 2, (short)2);
                break;

            case 32776:
                item = new PopupContainer(this, 32776);
                break;

            case 32810:
                item = new MultiTapTextField(this, type);
                break;

            case 32777:
                item = new SoftKeyPanel(this);
                break;

            case 32778:
                item = new AlwaysVisibleElement(this);
                break;

            case 32779:
            case 32781:
            case 32813:
            case 32816:
            case 32818:
                item = new InputField(this, type);
                break;

            case 32780:
            case 32817:
                item = new PasswordField(this, type);
                break;

            case 32782:
                item = new FormattedText(this, type);
                break;

            case 32783:
                item = new GuardedElement(this, type);
                break;

            case 32784:
            case 32820:
                item = new SelectionEditor(this, type);
                break;

            case 32785:
            case 32821:
                item = new SelectableRow(this, type);
                break;

            case 32786:
                item = new CheckRadioItem(this, type, false);
                break;

            case 32787:
                item = new CheckRadioItem(this, type, true);
                break;

            case 32788:
                item = new BackOrExitCommand(this, type);
                break;

            case 32789:
                item = new PlaceholderAction(this, type);
                break;

            case 32790:
            case 32822:
                item = new ScrollingTextField(this, type);
                break;

            case 32792:
                item = new WindowedItemList(this, type);
                break;

            case 32794:
                item = new TooltipItem(this, type);
                break;

            case 32795:
                item = new SelectableContainer(this, type);
                break;

            case 32796:
                item = new HorizontalMenu(this);
                break;

            case 32797:
                item = new LimitedSelectionList(this, type, false);
                break;

            case 32798:
                item = new BorderedBox(this, type);
                break;

            case 32799:
                item = new BackButton(this);
                break;

            case 32800:
                item = new Screen(this, type);
                break;

            case 32803:
                item = new PopupContainer(this, 32803);
                break;

            case 32804:
                item = new ScrollingPanel(this);
                break;

            case 32805:
                item = new ListView(this);
                break;

            case 32806:
                item = new ListControl(this);
                break;

            case 32807:
                item = new CollapsibleSection(this);
                break;

            case 32808:
            case 41000:
                item = new FormElement(this, type, 2);
                break;

            case 32809:
                item = new BackAction(this);
                break;

            case 32824:
                item = new GuardedElement(this, type);
                break;

            case 32825:
                item = new TooltipItem(this, type);
                break;

            case 32839:
            case 32840:
                item = super.createElement(type);
                break;

            case 32848:
            case 32849:
            case 32850:
            case 32851:
            case 32852:
            case 32853:
            case 32854:
                item = new ReferenceBinder(this, type);
                break;

            case 32855:
                item = new SwitchAction(this, type, true);
                break;

            case 32856:
                item = new SwitchAction(this, type, false);
                break;

            case 32857:
                item = new IndicatorItem(this, type);
                break;

            case 32858:
                item = new DefaultDocumentCommand(this);
                break;

            case 32859:
                item = new AlwaysVisibleElement(this);
                break;

            case 32860:
                item = new InputField(this, type);
                break;

            case 32861:
                item = new CommaListActivator(this, type);
                break;

            case 32862:
                item = new ImageItem(this, type);
                break;

            case 32863:
                item = new ValueElement(this, type, 2);
                break;

            case 32864:
                item = new TimePicker(this, type);
                break;

            case 32865:
            case 41125:
            case 41126:
                item = new SelectableEntry(this, type);
                break;

            case 41084:
                // This element also becomes the document's controller, replacing any set by the
                // constructor.
                item = controller = new DependencyResolver(this);
                break;

            case 41085:
                // FormSubmitItem relies on this id to cast a named target.
                item = new ContactsImporter(this);
                break;

            case 41086:
                item = new FormSubmitItem(this);
                break;

            case 41087:
                item = new ItemList(this);
                break;

            case 41102:
                item = new NavigationItem(this, type, 2);
                break;

            case 41103:
            case 41108:
            case 41111:
            case 41115:
            case 41116:
                item = new CommandHandler(this, type);
                break;

            case 41104:
            case 41105:
            case 41106:
            case 41107:
                item = new ViewModeCommand(this, type);
                break;

            case 41109:
                item = new LinkPage(this);
                break;

            case 41110:
                item = new DynamicItem(this);
                break;

            case 41113:
            case 41114:
                item = new SelectionEditor(this, type);
                break;

            case 41124:
                item = new RefreshElement(this);
                break;

            case 41127:
                item = new TextAnchor(this, type);
                break;

            default:
                item = new FormElement(this, type, 0);
                break;
        }
        
        return item;
    }

    /**
     * Returns the page controller
     */
    public final DependencyResolver getController()
    {
        return controller;
    }

    /**
     * Does the actual event processing
     */
    private void propagateEvent(XFormsEvent event)
    {
        // Listeners run in this order. First the capturing listeners of the ancestors, outermost
        // first. Then the target's non-capturing listeners. Then those of each ancestor, only
        // while the event bubbles and is not stopped.
        Node item = event.target;

        if(item != null)
        {
            // Notify the ancestors first
            notifyBefore(item.getTail(), event);
        }

        boolean capturing = event.isBubbling();
        
        while(item != null && !event.stopped)
        {
            Object[] listeners;
            
            if((listeners = item.getListeners()) != null)
            {
                notifyListeners(listeners, event, false);
            }

            if(!capturing) break;
            
            // Proceed using the next node
            item = skipToSibling(item);
        }

        if(event.isCancelable() && event.stopped)
        {
            // The event delivery is stopped
        }
        else
        {
            notifyListeners(null, event, false);
        }
        
        // Codes 19 and 46 invalidate the screen stack even when the event was prevented or
        // stopped.
        if(event.code == 19 ||
           event.code == 46)
        {
            Screen.invalidateStack();
        }

        // Run the default action unless it has been prevented
        if(!event.prevented)
        {
            // Only prevention skips the default action; stopping propagation does not.
            event.target.handleEvent(event);
        }
    }

    /**
     * Handles the event, with rendering disabled while it is dispatched
     */
    public final void deliverEvent(XFormsEvent event)
    {
        // With nested calls, rendering is re-enabled and currentEvent is null as soon as the inner
        // call finishes.
        currentEvent = event;

        try
        {
            PageEngine.getHost().renderingEnabled = false;
            propagateEvent(event);
        }
        finally
        {
            // Rendering is restored and the screen refreshed even when a listener throws.
            currentEvent = null;
            PageEngine.getHost().renderingEnabled = true;
            PageEngine.getHost().refresh();
        }
    }

    /**
     * Notifies the capturing listeners of the given node and the
     * nodes above it, outermost first
     *
     * @param subject the first node to look for listeners
     * @param event the event that is currently dispatched
     */
    private void notifyBefore(Node subject, XFormsEvent event)
    {
        // Starts only at a node of type 1073741824 and skips nodes without listeners, stopping at
        // type 0. Recursing first makes the outermost table run first. Once a cancelable event is
        // stopped, the inner tables are skipped.
        Object[] listeners;
        
        if(subject != null && subject.getType() == 1073741824)
        {
            for(listeners = subject.getListeners(); listeners == null; 
                listeners = subject.getListeners())
            {
                if((subject = skipToSibling(subject)) == null ||
                    subject.getType() == 0)
                {
                    // No further listeners
                    return;
                }
            }
        }
        else
        {
            // Nothing to do!
            return;
        }
        
        notifyBefore(skipToSibling(subject), event);

        // Notify listeners by taking into account the current
        // event flags
        if(!event.isCancelable() || !event.stopped)
        {
            notifyListeners(listeners, event, true);
        }
    }
    
    /**
     * Returns the next node to visit
     *
     * @param path the current node
     * @return the next node, or null
     */
    private static final Node skipToSibling(Node path)
    {
        // Type 0 marks the top, so upward walks end there with null.
        if(path.getType() == 0)
        {
            return null;
        }
        
        return path.getTail();
    }

    /**
     * Notifies listeners
     *
     * @param subject the listener table
     * @param event the event which is being dispatched
     * @param capturing if set, only capturing listeners are activated
     *     (and ditto vice versa)
     */
    private static final void notifyListeners(Object[] subject, 
      XFormsEvent event, boolean capturing)
    {
        // Each listener entry has the following components:
        //
        // Object - a Visitor reference
        // String - an event name or null if any event matches
        // Boolean - if not null, the listener is only invoked
        // during the capturing phase (this flag will only be set
        // for capturing listeners)
        //
        // Thus, three entries represent a listener entry.
        Object match;
        
        // Tables hold triples, so their length must be a multiple of three or the loop overruns.
        // Type names match by identity, then by equals, and a null name matches every event.
        if(subject != null)
        {
            String type = event.getType();
            
            // The event must be matched by the listener
            for(int i = 0, size = subject.length; 
                i != size; i += 3)
            {
                if((match = subject[i + 1]) == null || match == type ||
                    match.equals(type))
                {
                    // Only listeners which match this event are accepted.
                    // Also check whether the capturing requirements are fulfilled.
                    if(capturing ^ subject[i + 2] == null)
                    {
                        // Notify listener
                        ((Visitor)subject[i]).visit(event);
                    }
                }
            }
        }
    }
    
    /**
     * Finds the index of a listener entry in a table
     *
     * @param item Event listener table (can be null)
     * @param visitor the listener to look for
     * @return the index, or -1 if not found
     */
    private static int indexOfListener(Object[] item, String type,
      boolean capturing, Visitor visitor)
    {
        // Scans from the end and needs a table of at least three entries. Tables are never empty,
        // because removeListener returns null for the last one. A match needs the same visitor,
        // type and phase.
        Object match;
        
        if(item != null)
        {
            int i = item.length;
            
            do
            {
                i -= 3;
                
                if(((match = item[i + 1]) == null || match == type || match.equals(type)) &&
                    capturing ^ item[i + 2] == null)
                {
                    if(visitor == (match = item[i]) || visitor.equals(match))
                    {
                        // Listener found, return the index
                        return i;
                    }
                }
            }
            while(i != 0);
        }

        // Not found!
        return -1;
    }

    /**
     * Adds a listener to a table (only if the listener does not
     * already exist in the table)
     *
     * @param listeners Event listener table (can be null)
     * @param type the listener type (can be null)
     * @param capturing Whether the listener is a capturing listener
     * @param visitor the listener to be added
     * @return the new listener table including the required entries
     */
    public final static Object[] addListener(Object[] listeners, 
      String type, boolean capturing, Visitor visitor)
    {
        // A duplicate (same visitor, type and phase) leaves the table unchanged. Otherwise a new
        // array three longer is returned, e.g. 6 to 9, so callers must store the result.
        int index;
        
        if(indexOfListener(listeners, type, capturing, visitor) < 0)
        {
            // The listener is not yet registered, add a new entry
            if(listeners == null)
            {
                listeners = new Object[3];
                index = 0;
            }
            else
            {
                // Let's make a new listener table with one more entry            
                Object[] updated = new Object[(index = listeners.length) + 3];
                System.arraycopy(listeners, 0, updated, 0, index);
                listeners = updated;
            }

            // Add the listener object
            listeners[index] = visitor;
    
            // Add the associated type
            listeners[index + 1] = type;
            
            // If capturing is set, flag it
            if(capturing)
            {
                // Only capturing entries get a non-null third slot, and notifyListeners tests just
                // for null.
                listeners[index + 2] = new Boolean(true);
            }
        }
        
        return listeners;
    }

    /**
     * Removes a listener from a table (if the listener has been previously
     * added)
     *
     * @param listeners Event listener table (can be null)
     * @param type the listener type (can be null)
     * @param capturing Whether the listener is a capturing listener
     * @param visitor the listener to remove
     * @return the new listener table (can be null if the last listener
     *    has been removed)
     */
    public final static Object[] removeListener(Object[] listeners,
      String type, boolean capturing, Visitor visitor)
    {
        // Returns a copy three shorter, or null when the last listener goes. Example: length 9
        // with index 3 keeps entries 0-2 and moves 6-8 to 3-5.
        int index;
        
        // Remove an existing listener
        if((index = indexOfListener(listeners, type, capturing, visitor)) >= 0)
        {
            Object[] updated;
            
            // The old table must be cloned (and its size reduced by three)
            
            int length = listeners.length;
            
            if(length == 3)
            {
                // Only one listener to delete
                updated = null;
            }
            else
            {
                // Create entry
                updated = new Object[length - 3];
    
                // Copy data (1st part)
                System.arraycopy(listeners, 0, updated, 0, index);
                
                // Copy data (2nd part)
                System.arraycopy(listeners, index + 3, updated, index, 
                    (length - 3 - index));
            }
    
            listeners = updated;
        }

        return listeners;
    }
    
    /**
     * Returns a soft key handler, allocating it if necessary
     */
    public final SoftKeyPanel getFormHandlerOrCreate()
    {
        if(formHandler == null)
        {
            formHandler = new SoftKeyPanel(this);
        }
        
        return formHandler;
    }


    /**
     * Retrieves a resource through the lazily allocated cache
     * 
     * @param source the source item
     * @param view the view object requesting the resource
     * @return the data
     */
    public final ImageHolder getResource(Uri source, Widget view)
    {
        // The cache is created on first use by any of the three get/store methods, and receives
        // m_browser as it is then.
        if(imageCache == null)
        {
            imageCache = new ImageCache(m_browser, this);
        }

        return imageCache.getImage(source, view);
    }

    /**
     * Stores raw image data
     */
    public final void storeResource(Uri source, byte[] data)
    {
        if(imageCache == null)
        {
            // The image cache is lazily allocated
            imageCache = new ImageCache(m_browser, this);
        }

        imageCache.cacheBytes(source, data);
    }

    /**
     * Stores a ready resource entry into the cache
     */
    public final void storeResourceEntry(Uri source, ImageHolder entry)
    {
        if(imageCache == null)
        {
            // The image cache is lazily allocated
            imageCache = new ImageCache(m_browser, this);
        }

        imageCache.putImage(source, entry);
    }

    /**
     * Checks whether there is a pending resource
     */
    public final boolean hasResource(Uri source)
    {
        // No storage instance indicates that no resource request
        // is active
        return imageCache != null ?
            imageCache.isStale(source) : false;
    }
    
    /**
     * Common soft key handler
     * 
     * @param softKey the active soft key
     */
    public final void onSoftKey(BackButton softKey)
    {        
        // Only slot 0 acts; other keys are ignored.
        if(softKey == softKeys[0])
        {
            // Cancel current request
            m_browser.cancel();
            return;
        }
    }
    
    /**
     * Schedules a delayed task.
     * 
     * @param task the delayed object
     * @param code the event code to notify
     * @param delay the delay in milliseconds
     */
    public final void scheduleTask(Object task, int code, long delay)
    {
        // Lazily allocate a new timer
        if(timer == null)
        {
            // A cancelled Timer cannot schedule again, so cancelTimer drops it and a later call
            // makes a new one.
            timer = new Timer();
        }

        // Initiate the call
        timer.schedule(new DeferredCall(m_browser, task,
            code), delay);
    }
    
    /**
     * Cancels all pending timer tasks
     */
    public final void cancelTimer()
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Returns a named property
     * 
     * @param name the name
     * @return the value
     */
    public final String getProperty(String name)
    {
        // Never returns null; a missing name and an empty value both give "".
        String ret;
        
        // Check whether a property has to be returned
        if(properties == null || (ret = (String)properties.get(name)) == null)
        {
            // Always return a non-null string
            return "";
        }
        
        return ret;
    }

    /**
     * Parses a string of name-value pairs and stores the resulting (name/value)
     * couples.
     * 
     * @param sectionName the raw name-value string
     */
    public final void parseProperties(String sectionName)
    {
        // Null or empty input keeps the previous properties; otherwise they are replaced. Each
        // token is split at its first '=' unless that comes first, then trimmed, with no
        // percent-decoding. "a=1&b&=c" gives a="1", b="" and "=c"="". A repeated name keeps its
        // last value.
        int sep;
        
        if(sectionName == null || sectionName.length() <= 0)
        {
            // Doesn't store properties
            return;
        }
        
        if(properties == null)
        {
            // No previous property table
            properties = new Hashtable();
        }
        else
        {
            // Remove existing properties when a new setting is set
            properties.clear();
        }

        // Split the property string
        Tokenizer st = new Tokenizer(sectionName, "&");
        
        while(st.hasMoreTokens())
        {
            String nameData, value;
            
            nameData = st.nextToken();
            
            if((sep = nameData.indexOf('=')) > 0)
            {
                // Separate name and value
                value = nameData.substring((sep + 1)).trim();
                nameData = nameData.substring(0, sep).trim();
            }
            else
            {
                // Value is not set (empty string)
                value = "";
                nameData = nameData.trim();
            }
            
            // Register this property
            properties.put(nameData, value);
        }
    }

    /**
     * Finds an item by id in the screen of another document and
     * moves it into this document.
     * 
     * @param source source document to use as a reference
     * @param id the id of the item to find
     */
    public final FormElement findItemInForm(PageContext source, int id)
    {
        // Looks in the source's first element for the 32800 child screen, then in it for the item;
        // both casts assume those types. A found item replaces any same-named node here, moves
        // under this document's first element and brings the source style sheets. This document
        // needs a controller.
        FormElement item = null;
        Screen screen;
        TreeNode root;

        if((root = source.findFirstElement()) != null)
        {
            // Search for a screen in the page
            if((screen = (Screen)root.findChildByNameIndex(32800)) != null)
            {
                // Search for the item in this screen
                item = (FormElement)screen.findChildByNameIndex(id);
            }
        }
        
        if(item != null)
        {
            String name = item.getChildText(2);
            TreeNode earlier;

            // An item of that name adopted before (the same page loaded again) gives way to the new one
            if(name != null && (earlier = getNamed(name)) != null)
            {
                earlier.getTail().removeChild(earlier);
            }

            findFirstElement().attachChild(item);

            item.setDocument(this);

            addStyleSheets(source.styleSheets);

            getController().requestPhases(false);
        }
        
        return item;
    }

    /**
     * Drops a pending action that was imported by findItemInForm
     * 
     * @param action the pending action
     */
    public final void dropAction(NavigationItem action)
    {
        Node parent;
        
        // A detached action is left alone.
        if((parent = action.getTail()) != null)
        {
            parent.removeChild(action);
        }
    }
}
