/*
 * Runs queued load work on a background thread. Items are either fetch tasks (type 12), which
 * count as pending gets, or request keys (type 11), which go through ContentLoader and report back
 * to the key's owner. The thread takes the list head under its lock, may fold that fetch and the
 * fetches behind it into one preload request, executes the item, and waits up to a second when the
 * list is empty. Queue, pending-count and suspended changes synchronize on the list, through which
 * enqueue, reset, suspend and stop wake or cancel the thread.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class LoadQueue implements Runnable
{
    private PageEngine    browser;
    private NodeList      queue       = new NodeList ();
    private boolean       running     = true;
    private boolean       active      = false;
    /**
     * The item being executed, read by cancelCurrent from other threads.
     */
    private KeyIndexPair  current     = null;
    private Thread        thread      = null;
    /**
     * Counts fetches enqueued and not yet taken or folded; reset with a document sets it to zero.
     */
    private int           pendingGets = 0;
    private boolean       suspended;
    
    //--- Construction
    
    public LoadQueue (PageEngine browser)
    {
        this.browser = browser;
    }

    public final void initialize() throws IOException
    {
        this.thread = new Thread (this);
        thread.start ();
    }

    //--- Loading queue operations

    private KeyIndexPair collectLoadable (NodeList queue, 
                                      Vector loadable, 
                                      KeyIndexPair current, 
                                      boolean remove)
    {
        // The successor is read before current may be removed, so the walk can continue.
        KeyIndexPair next = (KeyIndexPair) current.next;
        
        if (current.index == 12)
        {
            LoadTask  task = (LoadTask) current.value;
            Uri       location;
            
            if (! "jar".equals ((location = task.request).scheme))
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
     * Other work, the last pending fetch, a "jar" fetch and a suspended
     * queue leave the current item unchanged.
     */
    
    public final KeyIndexPair nextTask (NodeList queue, KeyIndexPair current)
    {
        if (current.index != 12)
        {
            return current;
        }
        
        synchronized (queue)
        {
            pendingGets--;
        }
        // Folding proceeds only if another fetch is pending. Example: with two fetches queued,
        // taking the first drops the count from 2 to 1, so the second is folded and the count
        // reaches 0.
        if (pendingGets == 0 || "jar".equals (((LoadTask) current.value).request.scheme))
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
                // Non-fetch items are skipped but stay queued in their order.
                boolean  remove = false;
                KeyIndexPair next = current;
                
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
        
        // The collected locations become one PreloadImagesTask sent to the configured preload URL
        // as a type 6 key. That key is wrapped as a type 11 item, so loadContent calls the task's
        // run.
        PreloadImagesTask t     = new PreloadImagesTask (browser.document, loadable);
        String          url      = AppConfig.getPreloadServletUrl ();
        Uri             location = new Uri (url);
        HttpRequest     req      = new HttpRequest (location, browser);
        TypedKey        key      = new TypedKey (t, req, 6);

        return new KeyIndexPair (key, 11);
    }

    public final void run ()
    {
        NodeList queue = this.queue;

        while (running)
        {
        try
        {
            KeyIndexPair current = null;
            
            synchronized (queue)
            {
                if ((queue.size > 0) && (! suspended))
                {
                    current = (KeyIndexPair) queue.removeFirst ();
                }
                if (current != null)
                {
                    active = true;
                }
            }

            if (current != null)
            {
                browser.setMemoryMode (true);
                // this.current is set while the item runs so that cancelCurrent can reach it.
                this.current = nextTask (queue, current);
                execute (this.current.value, this.current.index);
                this.current = null;
                browser.setMemoryMode (false);
            }

            synchronized (queue)
            {
                // Waits only when the list is empty and the loader is running. enqueue and stop
                // notify the list, and the one-second timeout re-checks otherwise.
                if (queue.size == 0 && running)
                {
                    active = false;
                    queue.wait (1000);
                }
            }
        }
        catch (Throwable t)
        {
            // An error ends the task, not the loader thread.
        }
        }
    }
    
    /**
     * A non-null document clears the queue and pending count, then cancels the running item. A
     * null document keeps the queue, then cancels the running item and appends it again. Both
     * unsuspend the queue.
     */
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
        KeyIndexPair current;
    	
        if ((current = this.current) != null)
        {
            switch (current.index)
            {
            // A request key is cancelled by closing its request's streams, and a fetch through its
            // own cancel.
            case 11:
                TypedKey        ctx = (TypedKey) current.value;
                HttpRequest     req = ctx.state;
    
                req.closeStreams ();
                break;
                
            case 12:
                ((LoadTask) current.value).cancel ();
                break;
            }
			
            // The identity check skips re-queuing once the thread has moved on. Enqueue appends
            // the item, and a fetch adds to the pending count again.
            if (removeCurrent && this.current == current)
            {
                // Put the cancelled item back at the head of the queue.
                    
                enqueue (current.value, current.index, false);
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
        if (PageEngine.getHost () == null)
        {
            return false;
        }
        
        // A cancelled host drops the task but the method still returns true.
        if (!PageEngine.getHost ().canceled)
        {
            synchronized (queue)
            {
                if (type == 12)
                {
                    pendingGets++;
                }
                
                KeyIndexPair work = new KeyIndexPair (task, type);
                
                if (sequence)
                {
                    queue.prepend (work);
                }
                else
                {
                    queue.append (work);
                }
            }

            // Notifies only an idle thread; a busy one takes the item on its next loop.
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
            TypedKey key = (TypedKey) task;
            
            if (key != null) 
            {
                result = key.type == 5 || key.type == 6;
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
            LoadTask fetch = (LoadTask) task;
            
            fetch.load ();
            break;

        case 11:
            TypedKey key = (TypedKey) task;
            
            try
            {        		
                key.owner.onLoadStarted (key);
    
                Object content = ContentLoader.loadContent (key, PageEngine.getHost ());
                
                if (content != null)
                {
                    key.owner.onResult (content, key);
                    break;
                }
            }
            catch (Throwable error)
            {
            }
    
            // Reached when loading threw or gave null content.
            if (PageEngine.getHost ().canceled)
            {
                key.owner.onFinished ();
            }
            else
            {
                key.owner.onError (key);
            }            		
            break;
        }
        }
        catch (SecurityException error)
        {
            // The two catches differ only in the error code sent, 34 or 32; a stopped loader
            // re-queues the task at the front first.
            if (! running)
            {
                enqueue (task, type, true);
            }
            
            browser.sendErrorResponse (34, null, false);
            return;
        }
        catch (Throwable error)
        {
            if (! running)
            {
                enqueue (task, type, true);
            }
            
            browser.sendErrorResponse (32, null, false);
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
        // Unlike initialize, this also sets running back to true.
        thread  = new Thread (this);
        
        thread.start ();
    }
    
    public final void stop ()
    {
        // The thread leaves its loop the next time it checks running.
        synchronized (queue)
        {
            running = false;
            queue.notify ();
        }
        
        thread = null;
    }
}
