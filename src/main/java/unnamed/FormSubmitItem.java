/*
 * Builds a form submission from the page tree and hands it to the page engine, then applies
 * whatever comes back. submit() picks the page to send, the target and the protocol. It either
 * serialises the page as the request body or encodes its visible input fields into the query
 * string. Bit 0x20 of formFlags marks the item busy: submit() refuses to run while it is set,
 * onLoadStarted() sets it, and onResult(), finish() and onFinished() clear it. The cancelled,
 * resultPage and pendingSource fields carry state from onResult()/onError()/onShow() into
 * finish(). finish() then either applies the received document or dispatches a cancel event.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

import ralvenia.RalveniaBrowser;

/**
 * A form element that submits data via an HTTP request
 */
public final class FormSubmitItem extends FormElement implements LoadListener, ScreenListener
{
    /**
     * List page that receives the response directly; set only for an "instance" target when the
     * item has no ReferenceBinder child, and cleared after finish() or a cancel.
     */
    private ContactsImporter resultPage;
    /**
     * Document from onResult() for a non-"all" target; finish() passes it to resultPage or to the
     * bindings.
     */
    private Document pendingSource;
    /**
     * Chooses finish()'s branch; false from submit() until onError() or onShow() sets it.
     */
    private boolean cancelled;
    
    // A reference to the first data binding child, cached for fast access
    private ReferenceBinder firstFormField = null;

    /**
     * Constructs a new submit item
     */
    public FormSubmitItem(PageContext pageContext)
    {
        // Uses the same element code that PageContext.createElement maps to this class.
        super(pageContext, 41086, 2);
    }

    /**
     * Locates the first data binding child 
     */
    public final void init()
    {
        // Must run before submit() and finish(), which test and walk from firstFormField; stays
        // null when no child is a ReferenceBinder.
        for(Node node = getFirstChild(); node != null; node = node.getNext())
        {
            if(node instanceof ReferenceBinder)
            {
                firstFormField = (ReferenceBinder)node;
                break;
            }
        }
    }

    /**
     * Appends form fields
     * 
     * @param root the page
     * @param result the result
     * @param separator the separator between two fields
     */
    private static final void appendFormFields(Node root, StringBuffer result, char separator)
      throws IOException
    {
        // Reset on every pass, so a skipped node always passes false to the walker.
        boolean hasContent = false;
        
        // The walker receives null while the root itself is visited
        Node helper = root;
        // leaf keeps the value child that the test below found; when the field is dirty that test
        // short-circuits, so leaf remains null.
        Node field, leaf;
        
        // A continue in this do-while jumps to the while condition, so skipped nodes still advance
        // the walk.
        do
        {
            field = helper;
            hasContent = false;
            
            // Does the current node have a non-empty value?
            String value;
            
            // Hidden fields and non-input nodes add nothing and are never checked for required
            // values.
            if(field.getType() != 1073741824 || !field.isVisible())
            {
                // Skip non-input elements
                continue;
            }
            
            leaf = null;
            
            // A clean field has a usable value only if it has exactly one child of the value type;
            // no child, a child of another type, or a second child all count as empty.
            if(!field.isDirty() && 
              ((leaf = field.getFirstChild()) == null ||
               leaf.getType() != 1610612736 ||
               leaf.getNext() != null))
            {
                // No value
                if(field.isRequired())
                {
                    throw new RuntimeException("required not filled out");
                }

                continue;
            }

            // Edited text takes precedence over the stored child value.
            value = field.isDirty() ? field.getText() : leaf.getText();
            // True only for a clean field, whose leaf was found above.
            hasContent = leaf != null;

            // A required field whose value is present but empty fails just like a missing one.
            if(field.isRequired() && "".equals(value))
            {
                // Selected empty values must fail
                throw new RuntimeException("required not filled out");
            }
            
            if(!field.isValid())
            {
                // Invalid values must fail
                throw new RuntimeException("validity check failed");
            }
            
            // The separator goes only between pairs, so a query that is empty at first gets no
            // leading separator.
            if(result.length() > 0)
            {
                result.append(separator);
            }
            
            // The key is an encoded '#' followed by the field id in lowercase hex, so field id 31
            // with value "x y" appends "%231f=x%20y".
            result.append("%23");
            result.append(Integer.toHexString(field.getId()));
            result.append('=');
            appendEncoded(result, value);
        }
        while((helper = AxesWalker.findNextNode(root, 
          (helper == root ? null : helper), hasContent)) != null);
    }

    static
    {
        // Entity names (not used)
        char[] tokens;
        tokens = "&apos;".toCharArray();
        tokens = "&quote;".toCharArray();
        tokens = "&amp;".toCharArray();
        tokens = "&lt;".toCharArray();
        tokens = "&gt;".toCharArray();
    }
    
    /**
     * Returns the percent-escape for a reserved or special ASCII character, or null; characters
     * such as letters, digits, '!', '.', '-' and '_' are left for appendEncoded to copy unchanged.
     */
    private static String percentEncodeChar(char ch)
    {
        switch(ch)
        {
            case '\n' : return "%0A";
            case '\r' : return "%0D";
            case ' '  : return "%20";
            case '"'  : return "%22";
            case '#'  : return "%23";
            case '$'  : return "%24";
            case '%'  : return "%25";
            case '&'  : return "%26";
            case '+'  : return "%2B";
            case ','  : return "%2C";
            case '/'  : return "%2F";
            case ':'  : return "%3A";
            case ';'  : return "%3B";
            case '<'  : return "%3C";
            case '='  : return "%3D";
            case '>'  : return "%3E";
            case '?'  : return "%3F";
            case '@'  : return "%40";
            case '['  : return "%5B";
            case '\\' : return "%5C";
            case ']'  : return "%5D";
            case '^'  : return "%5E";
            case '`'  : return "%60";
            case '{'  : return "%7B";
            case '|'  : return "%7C";
            case '}'  : return "%7D";
            case '~'  : return "%7E";
        }
        
        return null;
    }

    /**
     * Appends an encoded string to a symbol
     */
    private static void appendEncoded(StringBuffer symbol, String value)
      throws IOException
    {
        char ch;
        String str;
        
        // Worked example: "a é" becomes "a%20%C3%A9": the space matches the table and 'é' is above
        // '~', so its two UTF-8 bytes are escaped.
        for(int i = 0, count = value.length(); i < count; i++)
        {
            // Escape special characters which appear at this position
            if((str = percentEncodeChar(ch = value.charAt(i))) != null)
            {
                symbol.append(str);
            }
            else if(ch < ' ' || ch > '~')
            {
                // Others as the escaped bytes of their UTF-8 form (a surrogate pair at once)
                int end = ch >= 0xD800 && ch < 0xDC00 && i + 1 < count ? i + 2 : i + 1;
                // A high surrogate followed by another char is encoded together with it, and i is
                // then moved past both; a high surrogate at the end is encoded alone.
                byte[] utf8 = value.substring(i, end).getBytes("UTF-8");
                i = end - 1;
                for(int j = 0; j < utf8.length; j++)
                {
                    // OR-ing 0x100 and dropping the first digit keeps two hex digits: byte 0x01
                    // gives "101", then "01", then "%01".
                    symbol.append('%').append(Integer.toHexString(utf8[j] & 0xFF | 0x100).substring(1).toUpperCase());
                }
            }
            else
            {
                symbol.append(ch);
            }
        }
    }

    /**
     * Gets the action URL
     */
    private String getActionUrl()
    {
        // A non-empty text on the child with index 41127 wins; a null or empty one falls back to
        // the text of child 142.
        String ret = null;
        Node child;
                
        if((child = findChildByNameIndex(41127)) != null)
        {
            // Link item action
            ret = child.getText();
        }
        
        if(ret != null && ret.length() != 0)
        {
            // Computed from link target
            return ret;
        }

        // Otherwise use the child text
        return getChildText(142);
    }
    
    /**
     * Launches the submit form item
     */
    public final void submit()
    {
        // Don't submit twice
        if((formFlags & 0x20) != 0)
        {
            // Already busy! Just ignore...
            return;
        }
        
        // Set again before any early return, so finish() of this attempt takes the success branch
        // unless onError() or onShow() runs.
        cancelled = false;
        
        byte[] bytes = null;
        Node navigationFlag;
        String mediaType = getChildText(135);
        
        // The PNG media type skips the form encoding entirely; the camera canvas takes over the
        // display and this method returns straight away.
        if("image/png".equals(mediaType))
        {
            // Take a picture and upload it instead (PngUploadListener)
            CameraCanvas camera = new CameraCanvas(this);
            Display.getDisplay(RalveniaBrowser.getMidlet()).setCurrent(camera);
            camera.start();
            return;
        }
        
        // Use progress dialog
        String text = getChildText(108);
        // The progress label is set here before any failure path, and finish() later hides it.
        ProgressDialog.getInstance().setLabel(text);
        PageEngine.getHost().showMessage(text);
        
        String serviceUrl = getActionUrl();
        // A null binding ends the request through the same error response and onError() as the
        // failures caught below.
        Uri uri = ((PageContext)document).createBinding(serviceUrl);
        
        String protocol;
        String target = getChildText(80);
        String targetName = getChildText(125);
        
        if(target == null)
        {
            target = "all";
        }
        
        if(uri == null)
        {
            // Fails as the submission's other errors do
            ((PageContext)document).m_browser.sendErrorResponse(5, null, false);
            onError(null);
            return;
        }
        
        try
        {
            Hashtable fields = new Hashtable();
            
            // Apply current values
            process(findAncestorForm(), new ViewState(), null, 6);
            
            Node page;
            
            // The item's own value is used first; the engine's value is used only when that is
            // null and there is no binding, and then through its document.
            if((page = value) == null && !hasBinding() &&
                (page = getEngine().value) != null)
            {
                page = page.getDocument();
            }
            
            if(page == null)
            {
                throw new IOException();
            }

            // Only an "instance" target with no binding children takes a target page; with
            // bindings, the response goes to the binders instead.
            if(firstFormField == null && "instance".equals(target))
            {
                if(targetName != null)
                {
                    // The target name is explicit
                    if((navigationFlag = document.getNamed(targetName)) == null ||
                       navigationFlag.getId() != 41085)
                    {
                        // Doesn't exist or isn't a list
                        throw new IOException();
                    }
                    
                    resultPage = (ContactsImporter)navigationFlag;
                }
                else
                {
                    // Use the default target of the page's document
                    resultPage = page.getDocument().getOwnerElement();
                }
            }

            // When resultPage is null this loop does nothing.
            if(!page.getDocument().isStrict() && !"application/pxml".equals(mediaType))
            {
                // Walks from resultPage upward through getTail(), so nearer screens are seen
                // first.
                for(Node screen = resultPage; screen != null; screen = screen.getTail())
                {
                    if(screen.getType() != 1073741824)
                    {
                        continue;
                    }
                    
                    // Iterate through child screens
                    for(Node child = screen.getChildList(); child != null; child = child.getNext())
                    {
                        // Is the child a static value?
                        if(ConstantPool.indexBits(child.getId()) != 24576)
                        {
                            // Not a static value
                            continue;
                        }
                        
                        String name = child.getDescription();
                        String value = child.getText();
                        
                        if(name == null || fields.containsKey(name))
                        {
                            // Must be named, must not be shadowed by one of the
                            // parent pages
                            continue;
                        }
                        
                        // The first value seen for a name is kept, so a nearer screen's value
                        // takes priority over one from a screen further up.
                        fields.put(name, value);
                    }
                }
            }
            
            if((protocol = getChildText(170)) == null)
            {
                // Default is post
                protocol = "post";
            }

            // Both protocols serialise the page; only "post" sends the bytes, while saveToRMS,
            // like any protocol other than post or get, ends in onError() below.
            if("post".equals(protocol) || "saveToRMS".equals(protocol))
            {
                // Handle 'post' operation
                try
                {
                    // The IOException is not caught by the inner handler and reaches the outer
                    // catch, which sends the error response.
                    if(!page.getDocument().isStrict() && !"application/pxml".equals(mediaType))
                    {
                        // Non-PXML not supported
                        throw new IOException();
                    }
                    
                    mediaType = "application/pxml";
                    bytes = serializeFields(page);
                }
                catch(RuntimeException e)
                {
                    // A RuntimeException from serialisation only hides the progress; the busy flag
                    // was never set, so a retry is allowed.
                    PageEngine.getHost().hideProgress();
                    
                    // Done
                    return;
                }
            }
            
            if("post".equals(protocol) || "get".equals(protocol))
            {
                String qname;
                char sep = '&';

                // Both remaining protocols share one request object; they differ only in whether
                // they set a body or rewrite the query.
                HttpRequest navigation = 
                    new HttpRequest(uri, ((PageContext)document).m_browser);
                
                if("post".equals(protocol))
                {
                    navigation.setBody(mediaType, bytes);
                }
                else
                { 
                    try
                    {
                        // Append query string
                        StringBuffer symbolBuffer = new StringBuffer();

                        // append query to stringbuffer
                        if((qname = navigation.getUri().query) != null)
                        {
                            // Form pairs are added after any existing query; for example, "a=1"
                            // plus one field yields "a=1&%231f=x%20y".
                            symbolBuffer.append(qname);
                        }
                        
                        if((qname = getChildText(177)) != null &&
                            qname.length() == 1)
                        {
                            // Custom single-character separator
                            sep = qname.charAt(0);
                        }
                        
                        // A required or invalid field throws here; the catch below turns it into
                        // an IOException and so into the error response.
                        appendFormFields(page, symbolBuffer, sep);
                        
                        // New query string is associated with navigation object
                        navigation.getUri().setQuery(symbolBuffer.toString());
                    }
                    catch(Exception e)
                    {
                        // Every failure while building the query ends up in the same error path.
                        throw new IOException();
                    }
                }
                
                PageEngine browser = ((PageContext)document).m_browser;

                // Each branch posts with event code 11; the key's last argument is 2 for an
                // "instance" target and 1 otherwise.
                if(firstFormField != null)
                {
                    browser.post(new TypedKey(this, navigation, 
                        "instance".equals(target) ? 
                        2 : 1), 11);
                }
                else if(!"all".equals(target))
                {
                    browser.post(new TypedKey(this, navigation, 
                        "instance".equals(target) ? 
                        2 : 1), 11);
                }
                else
                {
                    // Forward the result page
                    browser.post(new TypedKey(this, navigation, 1), 11);
                }
            }
            else
            {
                onError(null);
            }
        }
        catch(IOException e)
        {
            PageEngine browser = 
                ((PageContext)document).m_browser;
            browser.sendErrorResponse(5,
                null, false);

            // Abort request, so that the form item is updated accordingly
            onError(null);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public final void onError(TypedKey resource)
    {
        // The posted code 9 is the one onResult() also posts for forwarding; with cancelled set,
        // finish() takes the cancel branch.
        cancelled = true;
        resultPage = null;
        pendingSource = null;
        ((PageContext)document).m_browser.post(this, 9);
        PageEngine.instance.refreshScheduler();
    }

    /**
     * {@inheritDoc}
     */
    public final void onResult(Object result, TypedKey resource)
    {
        String target = getChildText(80);
        PageEngine browser = ((PageContext)document).m_browser;
        
        // A null or "all" target means the response is a whole page, which is loaded in place of
        // the current one.
        if(target != null && !"all".equals(target))
        {
            // Any other target keeps the response as a document; a null result simply clears the
            // busy flag.
            pendingSource = (Document)result;

            if(pendingSource != null)
            {
                // The data must be forwarded to the target page
                browser.post(this, 9);
            }
            else
            {
                // Failed
                formFlags &= ~0x20;
            }
            
            browser.clearPendingRequest();
            browser.refreshScheduler();
        }
        else
        {
            formFlags &= ~0x20;
            
            // Load real page instead
            browser.loadInto(this, (PageContext)result, 
                resource.state);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void onLoadStarted(TypedKey resource)
    {
        // The busy flag is set here, not in submit(), so submissions that fail before loading
        // starts never block later ones.
        formFlags |= 0x20;
        String target = getChildText(80);
        PageEngine browser = ((PageContext)document).m_browser;

        // Only full-page loads are reported to the engine's own load handling.
        if(target == null || "all".equals(target))
        {
            browser.onLoadStarted(resource);
        }
        
        String text = getChildText(108);
        PageEngine.getHost().showMessage(text);
    }
    
    /**
     * {@inheritDoc}
     */
    public final void finish()
    {
        // On cancel, the busy flag is cleared first so that handlers of event 19 can submit again.
        if(cancelled)
        {
            // Clear the busy flag before the event is dispatched
            formFlags &= ~0x20;

            XFormsEvent passed;
            PageContext browser = 
                (PageContext)document;
            
            passed = Document.createGroup(19);
            
            dispatchEvent(passed);
            
            // A command is run and dropped only when a handler prevented the event.
            if(passed.prevented && 
               browser.pendingAction != null)
            {
                // Run and drop the pending command
                browser.pendingAction.performAction();
                browser.pendingAction = null;
            }
        }
        else
        {
            // Process the arriving page. This is done by applying
            // the pending page to the data children
            boolean nleaf;
            
            // A target page takes the whole document through setModel(); otherwise the bindings
            // apply it and report whether anything changed.
            if(resultPage != null)
            {
                resultPage.setModel(pendingSource);
                nleaf = true;
            }
            else
            {
                // Default method applies the pending source to the bindings
                nleaf = applyBindings();
            }
            
            DependencyResolver controller;
            
            // Phase flags are set while the item is still busy; dispatchFlags() runs only after
            // the flag is cleared.
            if(nleaf && (controller = getEngine()) != null)
            {
                controller.setPhaseFlags(true);
            }
            
            // Submit is no more busy
            formFlags &= ~0x20;

            if(nleaf && (controller = getEngine()) != null)
            {
                controller.dispatchFlags();
            }

            // Event 18 marks success, as event 19 marks the cancel path.
            dispatchEvent(Document.createGroup(18));
            
            // Reset fields
            resultPage = null;
            pendingSource = null;
        }

        PageEngine.getHost().hideProgress();
    }
    
    private boolean applyBindings()
    {
        // Starts from the cached first binder and walks its siblings; others fail the instanceof
        // test. With firstFormField null the result is false.
        Node instance = firstFormField;
        int leaf = 0;
        // Filled by each binder's apply(); its values are the screens to reset afterwards.
        Hashtable decoded = new Hashtable();
        
        while(instance != null)
        {
            if(instance instanceof ReferenceBinder && 
               ((ReferenceBinder)instance).apply(
                pendingSource, decoded))
            {
                leaf ++;
            }
            
            instance = instance.getNext();
        }

        // Reset the affected screens
        for(Enumeration e = decoded.elements();
            e.hasMoreElements();)
        {
            Screen screen;
            // Screens that are not laid out are left alone.
            if((screen = (Screen)e.nextElement()).isLaidOut())
            {
                screen.reset();
                screen.refresh();
                screen.setHovered();
            }
        }
        
        // True when at least one binder took data, which makes finish() run the engine's phase
        // flags.
        return leaf > 0;
    }
    
    /**
     * Makes a serialized snapshot of the given tree
     */
    private static byte[] serializeFields(Node root)
    {
        byte[] ret = null;
        
        try
        {
            ByteArrayOutputStream myStream = new ByteArrayOutputStream();
            
            Serializer serializer = new Serializer();
            // Settings passed to the serializer; an IOException leaves the result null.
            serializer.flags = 3;
            serializer.serialize(root, myStream);
            
            // Obtain the result from the stream
            ret = myStream.toByteArray();
        }
        catch(IOException e)
        {
            // should not happen (memory stream)
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public final void handleEvent(XFormsEvent event)
    {
        super.handleEvent(event);

        switch(event.code)
        {
            // Code 17 does not submit directly: it posts code 8 to the browser.
            case 17:
                // Launch the submit item through the browser
                ((PageContext)document).m_browser.post(this, 8);
                break;
                
            // The cancel event is handed on to ResponseHandler after the superclass has handled
            // it.
            case 19:
                ResponseHandler.handleResponse(event);
                break;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public final void onFinished()
    {
        // Clears only the busy flag; the fields are left as they are.
        formFlags &= ~0x20;
    }
    
    /**
     * {@inheritDoc}
     */
    public final void onShow()
    {
        // Cancel request
        cancelled = true;

        // Like onError() but dispatches event 19 at once instead of posting code 9; the busy flag
        // is not cleared here.
        resultPage = null;
        pendingSource = null;
        
        dispatchEvent(Document.createGroup(19));
        PageEngine.instance.refreshScheduler();
    }

    /**
     * {@inheritDoc}
     */
    public final void onLoad(PageContext newWindow)
    {
        // Passes the page on to the engine unchanged.
        PageEngine.instance.onLoad(newWindow);
    }
}
