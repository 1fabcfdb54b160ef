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
    Object loadContent (ResourceRequest dy, 
                        Host host)
        throws IOException
    {
        Object content = null;
    	int    type    = dy.type;
        
        // Dispatch to respective executors...
        
        if (type <= 3)
        {
            switch (type)
            {
            case 1:
                content = (Document) loadWith (3, dy.request);
                break;
                
            case 2:
                content = (Tree) loadWith (0, dy.request);
                break;

            case 3:
                content = (Tree) loadWith (0, dy.request);
                break;
            }
        }
        else if (type == 5)
        {
            content = loadResource (dy.request);
        }
        else if (type == 7)
        {
            content = ((EventResponder) dy.handler).makeResponse (dy.request);
        }
        else if (type == 6)
        {
            content = ((PreloadRequest) dy.handler).load (dy.request);
        }
        else if (type == 8)
        {
            content = ((PostRequest) dy.handler).submit (dy.request);
        }
        
        dy.request.close ();
        
        return content;
    }

    //--- PRIVATE HELPERS

    private static final
    Object loadWith (int type, HttpRequest request)
        throws IOException
    {
        Object result = loadInternal (type, request);
        
        return result;
    }
    
    private static final
    Object loadInternal (int type, HttpRequest request)
        throws IOException
    {
        CacheEntry entry = null;
        CacheStore cache = CacheStore.getInstance ();
        
        entry = cache.getEntry (request.getLocation ());                        
        
        Browser browser = request.m_browser;
        Host    host    = Browser.getHost ();
        
        try
        {
            // 1. There's no entry for this location in the cache - create one.
            
            if (entry == null)
            {
                entry = request.createCacheEntry ();
            }
            
            // 2. Otherwise reuse the cached entry if it can be opened,
            //    else discard it.

            else 
            if (request.forceReload () 
                || entry.isCacheable ()
                || entry.isFresh ())
            {
                if (entry.ensureOpen ()) 
                {                
                    request.setCacheEntry (entry);
                    if (entry.isComplete ())
                    {
                        return entry.open (Browser.instance);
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
                return entry.open (Browser.instance);
            }
            
            // 4. The entry must be retrieved through the request
            
			if (host != null)
			{
				if (host.cancelled)
				{
					return null;
				}
			}
			
            if (request == null)
            {
                return null;
            }
            
            if (type == 3 && host != null && ! host.cancelled)
			{
                String message = request.getLocation ().toString ();
                host.onDocumentRequest ();
			}
			
            String contentType = request.getContentType ();
            InputStream resource = request.getInputStream ();
            int     errorKind = 0;
            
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
            
            Tree tree = null;
            
            if (resource != null)
            {
                switch (type)
                {
                case 0:
                case 2:
                case 3:
                    if ("application/pxml".equals (contentType))
                    {
                        if (entry.isStorable ())
                        {
                            LimitedInputStream content_stream = 
                                new LimitedInputStream
                                (request, resource);
                            
                            if (host != null)
                            {
                                String msg = request.getLocation ().toString ();
                                host.onContentReceived ();
                            }
                            
                            entry.addFlags (type);
                            Object result;
                            try
                            {
                                entry.attach (content_stream);
                                result = entry.open (request.m_browser);
                            }
                            finally
                            {
                                content_stream.close ();
                            }
                            tree = (Tree) result;
                            break;
                        }
                        
                        Tree document = (type == 3) 
                                 ? new Document (browser.constantPool)
                                 : new Tree (browser.constantPool);
                        
                        document.location = request.getLocation ();
                        if (type == 3)
                        {
                            ((Document) document).m_browser = browser;
                        }
                        
                        TreeReader reader = new TreeReader ();
                        
                        document.setStrict (true);
                    
                        reader.read (document, resource);
                        
                        // Close stream...
                        resource.close ();
                        request.close ();
                        tree = document;
                        break;
                    }
                    tree = null;
                    break;
                
                case 1:
                    if (request.isOk ())
                    {
                        LimitedInputStream content_stream = 
                            new LimitedInputStream
                            (request, resource);
                            
                        entry.addFlags (type);
                        try
                        {
                            entry.attach (content_stream);
                            return entry.open (request.m_browser);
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
                entry = null;
                if (((type == 3) || (type == 0))
                && (!request.hasBody ()))
                {
                    tree = null;
                }
            }
            
            if ((errorKind == 0) && request.isOk ())
            {
                return tree;
            }
            
            if ((type != 1) || (type != 2))
            {
                switch (errorKind)
                {
                case 1:
                    browser.showResponse (request.getResponseCode (), tree, true);
                    entry = null;
                    break;
                    
                case 2:
                    Document doc = Browser.instance.document;
                    ActionNode action
                        = (ActionNode) doc.importElement 
                                ((Document) tree, 41102);
                    
                    doc.pendingAction = action;
                    
                    entry = null;
                    break;
                
                default:
                    browser.showResponse (request.getResponseCode (), tree, true);
                    entry = null;
                    break;
                }
            }
        }
		finally
		{
            if (request != null)
            {
                request.close ();
            }
		}
        
        if (entry != null) 
        {
            return entry.open (request.m_browser);
        }
        
        return null;
    }
	
    /**
     * Loads an image; "jar" locations are read from the application's resources.
     */
    public static BitmapImage loadResource (HttpRequest request) 
        throws IOException
    {
        if ("jar".equals (request.getLocation ().scheme))
        {
            return loadJarResource (request.getLocation ());
        }

        BitmapImage image = (BitmapImage) loadWith (1, request);
        return image;
    }
    
    private static BitmapImage loadJarResource (Location location)
        throws IOException
    {
        InputStream stream = 
            location.getClass ().getResourceAsStream
                (location.getPath ().substring (1));
            
        if (stream == null)
        {
            return null;
        }
        
        return BitmapImage.loadImage (stream);
    }
    
    /**
     * Loads a tree for the request.
     */
    public static Tree loadDocument (HttpRequest request)
    	throws IOException
    {
        Tree content = (Tree) loadWith (2, request);
        return content;
    }
}
