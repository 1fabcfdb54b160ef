package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class LoadQueue implements Runnable
{
    private Browser       browser;
    private WorkQueue     queue       = new WorkQueue ();
    private boolean       running     = true;
    private boolean       active      = false;
    private WorkItem      current     = null;
    private Thread        thread      = null;
    private int           pendingGets = 0;
    private boolean       suspended;
    
    //--- Construction
    
    public LoadQueue (Browser browser)
    {
        this.browser = browser;
    }

    public final void initialize() throws IOException
    {
        this.thread = new Thread (this);
        thread.start ();
    }

    //--- Loading queue operations

    private WorkItem collectLoadable (WorkQueue queue, 
                                      Vector loadable, 
                                      WorkItem current, 
                                      boolean remove)
    {
        WorkItem next = (WorkItem) current.next;
        
        if (current.type == 12)
        {
            FetchTask task = (FetchTask) current.payload;
            Location  location;
            
            if (! "jar".equals ((location = task.location).scheme))
            {
                loadable.addElement (location);
                if (remove)
                {
                    queue.remove (current);
                    pendingGets--;
                }
            }
        }
        return next;
    }

    /*
     * Gathers the current fetch task and all fetch tasks queued behind it
     * (skipping "jar" locations) into a single preload request.
     * Other work, the last pending fetch and a suspended queue leave the
     * current item unchanged.
     */
    
    public final WorkItem nextTask (WorkQueue queue, WorkItem current)
    {
        if (current.type != 12)
        {
            return current;
        }
        
        pendingGets--;
        if (pendingGets == 0)
        {
            return current;
        }

        final Vector loadable = new Vector ();

        synchronized (queue)
        {
            // The current item has already been dequeued, so the first
            // pass only collects it; later items are removed from the queue.

            if (! suspended)
            {
                boolean  remove = false;
                WorkItem next   = current;
                
                do
                {
                    next = collectLoadable (queue, loadable, next, remove);
                    remove = true;
                }
                while (next != null);
            }
        }
        
        if (loadable.size () == 0)
        {
            return current;
        }
        
        PreloadRequest  t        = new PreloadRequest (browser.document, loadable);
        String          url      = Settings.getPreloadServletUrl ();
        Location        location = new Location (url);
        HttpRequest     req      = new HttpRequest (location, browser);
        ResourceRequest dy       = new ResourceRequest (t, req, 6);

        return new WorkItem (dy, 11);
    }

    public final void run ()
    {
        try
        {
        WorkQueue queue = this.queue;

        while (running)
        {
            WorkItem current = null;
            
            synchronized (queue)
            {
                if ((queue.size > 0) && (! suspended))
                {
                    current = (WorkItem) queue.removeFirst ();
                }
                if (current != null)
                {
                    active = true;
                }
            }

            if (current != null)
            {
                browser.setBusy (true);
                this.current = nextTask (queue, current);
                execute (this.current.payload, this.current.type);
                this.current = null;
                browser.setBusy (false);
            }

            synchronized (queue)
            {
                if (queue.size == 0 && running)
                {
                    active = false;
                    queue.wait (1000);
                }
            }
        }
        }
        catch (Throwable t)
        {
            // The loader thread ends on any error.
        }
    }
    
    public final void reset (Document document)
    {
        boolean localreset = false;
        
        synchronized (queue)
        {
            if (document != null)
            {
                pendingGets = 0;
                if (queue.size > 0) queue.clear ();
            }
            
            suspended = false;
            localreset = document == null;
        }
        
        cancelCurrent (localreset);
    }

    /**
     * cancelCurrent cancels the item that is currently being executed,
     * and re-queues it if removeCurrent is set.
     */
    private void cancelCurrent (boolean removeCurrent)
    {
        WorkItem current;
    	
        if ((current = this.current) != null)
        {
            switch (current.type)
            {
            case 11:
                ResourceRequest ctx = (ResourceRequest) current.payload;
                HttpRequest     req = ctx.request;
    
                req.close ();
                break;
                
            case 12:
                ((FetchTask) current.payload).cancel ();
                break;
            }
			
            if (removeCurrent && this.current == current)
            {
                // Put the cancelled item back at the head of the queue.
                    
                enqueue (current.payload, current.type, false);
            }
        }
    }
    
    /**
     * enqueue adds a task of the given type to the queue, at the front if
     * sequence is set, and wakes up the loader thread if it is idle.
     * Returns false if there is no host.
     */
    public final boolean enqueue (Object task, int type, boolean sequence)
    {
        if (Browser.getHost () == null)
        {
            return false;
        }
        
        if (!Browser.getHost ().cancelled)
        {
            synchronized (queue)
            {
                if (type == 12)
                {
                    pendingGets++;
                }
                
                WorkItem work = new WorkItem (task, type);
                
                if (sequence)
                {
                    queue.addFirst (work);
                }
                else
                {
                    queue.addLast (work);
                }
            }

            if (! active)
            {
                synchronized (queue)
                {
                    queue.notify ();
                }
            }
        }

        return true;
    }

    public static boolean needsThread (Object task, int type)
    {
        boolean result = false;
        
        // Fetch tasks always run on the loader thread; resource requests
        // only if they are of type 5 or 6.
        
        if (type == 12)
        {
            result = true;
        }
        else if (type == 11)
        {
            ResourceRequest dy = (ResourceRequest) task;
            
            if (dy != null) 
            {
                result = dy.type == 5 || dy.type == 6;
            }
        }
                   
        return result;
    }
		
    private final void execute (Object task, int type)
    {
        try
        {
        switch (type)
        {
        case 12:
            FetchTask fetch = (FetchTask) task;
            
            fetch.execute ();
            break;

        case 11:
            ResourceRequest dy = (ResourceRequest) task;
            
            try
            {        		
                dy.handler.onStart (dy);
    
                Object content = ContentLoader.loadContent (dy, Browser.getHost ());
                
                if (content != null)
                {
                    dy.handler.onContent (content, dy);
                    break;
                }
            }
            catch (Throwable error)
            {
            }
    
            if (Browser.getHost ().cancelled)
            {
                dy.handler.onCancel ();
            }
            else
            {
                dy.handler.onFailed (dy);
            }            		
            break;
        }
        }
        catch (SecurityException error)
        {
            if (! running)
            {
                enqueue (task, type, true);
            }
            
            browser.showError (34);
            return;
        }
        catch (Throwable error)
        {
            if (! running)
            {
                enqueue (task, type, true);
            }
            
            browser.showError (32);
        }
    }

    public final void suspend ()
    {
        synchronized (queue)
        {
            suspended = true;
        }
        
        cancelCurrent (true);
    }
    
    public final void resume ()
    {
        synchronized (queue)
        {
            suspended = false;
        }
    }
    
    public final void start ()
    {
        running = true;
        thread  = new Thread (this);
        
        thread.start ();
    }
    
    public final void stop ()
    {
        synchronized (queue)
        {
            running = false;
            queue.notify ();
        }
        
        thread = null;
    }
}
