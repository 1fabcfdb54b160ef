/*
 * Turns a typed request key into loaded content. Page and document keys use a shared loader that
 * consults the cache index, image keys use the class path for "jar" locations and the same loader
 * otherwise, and the remaining handled types pass the request to the key's owner. The shared
 * loader reuses an openable cache entry when it can. Otherwise it reads the response, storing pxml
 * through the cache entry when storable or parsing it into a tree, and routes error content types
 * to the engine's error response or a pending action.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the content of resource requests, using the cache store
 * where an entry can be opened.
 */
public final class ContentLoader
{
    //--- Public Retriever Methods
	
    public static final
    Object loadContent (TypedKey key, 
                        BrowserView host)
        throws IOException
    {
        Object content = null;
    	// Key type 1 loads with load type 3 (a page), while key types 2 and 3 both load with type
    	// 0. Types below 1, type 4 and unlisted types leave content null.
    	int    type    = key.type;
        
        // Dispatch to respective executors...
        
        if (type <= 3)
        {
            switch (type)
            {
            case 1:
                content = (PageContext) loadWith (3, key.state);
                break;
                
            case 2:
                content = (Document) loadWith (0, key.state);
                break;

            case 3:
                content = (Document) loadWith (0, key.state);
                break;
            }
        }
        else if (type == 5)
        {
            content = loadResource (key.state);
        }
        else if (type == 7)
        {
            content = ((BrowserCallbacks) key.owner).handleResponse (key.state);
        }
        else if (type == 6)
        {
            content = ((PreloadImagesTask) key.owner).run (key.state);
        }
        else if (type == 8)
        {
            content = ((PngUploadListener) key.owner).upload (key.state);
        }
        
        // This runs after every normally completing branch, including unhandled types, so the
        // streams close whether or not content was produced. An exception skips it.
        key.state.closeStreams ();
        
        return content;
    }

    //--- PRIVATE HELPERS

    private static final
    Object loadWith (int type, HttpRequest request)
        throws IOException
    {
        return loadInternal (type, request);
    }
    
    /**
     * Load type 1 yields an image through the cache entry, and types 0, 2 and 3 yield a Document,
     * which is a PageContext when type 3 is parsed here. Error content types may rewrite the type
     * and content type before parsing, and the finally block closes the request's streams whenever
     * the try is left.
     */
    private static final
    Object loadInternal (int type, HttpRequest request)
        throws IOException
    {
        CacheEntry entry = null;
        CacheIndex cache = CacheIndex.getInstance ();
        
        entry = cache.getEntry (request.getUri ());                        
        
        PageEngine browser = request.browser;
        BrowserView host = PageEngine.getHost ();
        
        try
        {
            // 1. There's no entry for this location in the cache - create one.
            
            if (entry == null)
            {
                entry = request.loadCacheEntry ();
            }
            
            // 2. Otherwise reuse the cached entry if it can be opened,
            //    else discard it.

            else 
            if (request.hasBody () 
                || entry.mustRevalidate ()
                || entry.isExpired ())
            {
                // Reached for a request with a body or a stale entry. An openable entry is
                // attached to the request and returned only if it is then valid, otherwise loading
                // continues. An unopenable entry is discarded, and ensureOpen is tried on it once
                // more below.
                if (entry.ensureOpen ()) 
                {                
                    request.attachEntry (entry);
                    if (entry.isValid ())
                    {
                        return entry.open (PageEngine.instance);
                    }
                }
                else
                {
                   entry.discard ();
                }
            }

            // 3. The entry can be opened directly
            
            if (entry.ensureOpen ())
            {
                return entry.open (PageEngine.instance);
            }
            
            // 4. The entry must be retrieved through the request
            
			if (host != null)
			{
				// A cancelled host stops the load before the response is read.
				if (host.canceled)
				{
					return null;
				}
			}
			
            if (request == null)
            {
                return null;
            }
            
            if (type == 3 && host != null && ! host.canceled)
			{
                host.showProgress ();
			}
			
            String contentType = request.getContentType ();
            InputStream resource = request.getInputStream ();
            int     errorKind = 0;
            
            // Error content types are recognised only for load types other than 1 and 2. merror
            // and merror-instance are parsed as a plain document with error kind 1, and
            // merror-action as a page context with kind 2. Both invalidate the cache entry.
            if ((type != 1) && (type != 2))
            {
                if ("application/merror-instance".equals (contentType)
                 || "application/merror".equals (contentType))
                {
                    type = 0;
                    contentType = "application/pxml";
                    errorKind = 1;
                    
                    entry.invalidate ();
                }
                else if ("application/merror-action".equals (contentType))
                {
                    type = 3;
                    contentType = "application/pxml";
                    errorKind = 2;
                    
                    entry.invalidate ();
                }
            }
            
            Document tree = null;
            
            if (resource != null)
            {
                switch (type)
                {
                case 0:
                case 2:
                case 3:
                    if ("application/pxml".equals (contentType))
                    {
                        // A storable entry receives the body through a LimitedInputStream capped
                        // at the content length and is opened to give the tree. The stream is
                        // closed even if opening fails.
                        if (entry.isStorable ())
                        {
                            LimitedInputStream content_stream = 
                                new LimitedInputStream
                                (request, resource);
                            
                            if (host != null)
                            {
                                host.showProgress ();
                            }
                            
                            entry.addFlags (type);
                            Object result;
                            try
                            {
                                entry.attach (content_stream);
                                result = entry.open (request.browser);
                            }
                            finally
                            {
                                content_stream.close ();
                            }
                            tree = (Document) result;
                            break;
                        }
                        
                        // A non-storable entry is parsed directly in strict mode, with the request
                        // URI as schema and the engine attached for a page.
                        Document document = (type == 3) 
                                 ? new PageContext (browser.constantPool)
                                 : new Document (browser.constantPool);
                        
                        document.schema = request.getUri ();
                        if (type == 3)
                        {
                            ((PageContext) document).m_browser = browser;
                        }
                        
                        StreamTreeReader reader = new StreamTreeReader ();
                        
                        document.setStrict (true);
                    
                        reader.read (document, resource);
                        
                        // Close stream...
                        resource.close ();
                        request.closeStreams ();
                        tree = document;
                        break;
                    }
                    tree = null;
                    break;
                
                case 1:
                    // An image is taken only from an OK or redirect response; any other status
                    // returns null.
                    if (request.isOkOrRedirect ())
                    {
                        LimitedInputStream content_stream = 
                            new LimitedInputStream
                            (request, resource);
                            
                        entry.addFlags (type);
                        try
                        {
                            entry.attach (content_stream);
                            return entry.open (request.browser);
                        }
                        finally
                        {
                            content_stream.close ();
                        }
                    }
                    return null;
                }
            }
            else
            {
                // Clearing the entry skips the open after the finally block, so a missing response
                // stream always ends in null.
                entry = null;
                if (((type == 3) || (type == 0))
                && (!request.hasBody ()))
                {
                    tree = null;
                }
            }
            
            // A normal response returns the tree, possibly null. Otherwise, error kind 2 makes the
            // page's 41102 action the current page's pending action, and kind 1 or a failed status
            // sends the response code and tree to the engine. Types 1 and 2 fall through to the
            // final entry open.
            if ((errorKind == 0) && request.isOkOrRedirect ())
            {
                return tree;
            }
            
            if ((type != 1) && (type != 2))
            {
                switch (errorKind)
                {
                case 1:
                    browser.sendErrorResponse (request.getResponseCode (), tree, true);
                    entry = null;
                    break;
                    
                case 2:
                    PageContext doc = PageEngine.instance.document;
                    NavigationItem action
                        = (NavigationItem) doc.findItemInForm 
                                ((PageContext) tree, 41102);
                    
                    doc.pendingAction = action;
                    
                    entry = null;
                    break;
                
                default:
                    browser.sendErrorResponse (request.getResponseCode (), tree, true);
                    entry = null;
                    break;
                }
            }
        }
		finally
		{
            if (request != null)
            {
                request.closeStreams ();
            }
		}
        
        if (entry != null) 
        {
            return entry.open (request.browser);
        }
        
        return null;
    }
	
    /**
     * Loads an image; "jar" locations are read from the application's resources.
     */
    public static ImageHolder loadResource (HttpRequest request) 
        throws IOException
    {
        if ("jar".equals (request.getUri ().scheme))
        {
            return loadJarResource (request.getUri ());
        }

        return (ImageHolder) loadWith (1, request);
    }
    
    /**
     * Drops the first character of the scheme-specific part and resolves the rest through the
     * location object's class. A missing resource gives null rather than an exception.
     */
    private static ImageHolder loadJarResource (Uri location)
        throws IOException
    {
        InputStream stream = 
            location.getClass ().getResourceAsStream
                (location.getSpecificPart ().substring (1));
            
        if (stream == null)
        {
            return null;
        }
        
        return ImageHolder.loadImage (stream);
    }
    
    /**
     * Loads a tree for the request.
     */
    public static Document loadDocument (HttpRequest request)
    	throws IOException
    {
        return (Document) loadWith (2, request);
    }
}
