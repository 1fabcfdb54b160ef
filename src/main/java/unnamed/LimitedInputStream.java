/*
 * Wraps a source stream and counts how many bytes may still be read. It returns -1 once the count
 * hits zero or the source ends, and with a negative length it passes everything through. bufferAll
 * swaps the source for an in-memory copy of what is left, and the count is reset to that copy's
 * size.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that delivers at most a given number of bytes from its
 * source; a negative length means the stream is not limited.
 * bufferAll reads the remaining content into memory.
 */
public final class LimitedInputStream extends InputStream
{
    /**
     * Bytes still allowed while limited; set to -1 when the source ends or the stream closes, and
     * -1 when unlimited.
     */
    private int           remaining;
    private InputStream   source;
    public int            initialLength;
    private boolean       limited;
    
    //--- Construction
    
    public LimitedInputStream (int totalLength,
                               InputStream source) 
    {
        if (totalLength < 0)
        {
            this.limited       = false;
            this.remaining     = -1;
            this.initialLength = -1;
        }
        else
        {
            this.limited       = true;
            this.remaining     = totalLength;
            this.initialLength = totalLength;
        }
        this.source = source;
    }
    
    public LimitedInputStream (HttpRequest req, InputStream source) 
        throws IOException 
    {
        // The content length is cast to int, and a negative value makes the stream unlimited.
        this ((int) req.getContentLength (), source);
    }
    
    //---  Filtered Stream Methods
    
    public final int available () throws IOException
    {
        // The source's figure is passed through without applying the limit, so it can exceed what
        // reads will still return.
        return source.available ();
    }

    public final int read () throws IOException
    {
        if (limited && (remaining <= 0))
        {
            return -1;
        }
        
        int read = source.read ();
            
        if (limited)
        {
            if (read < 0)
            {
                remaining = -1;
                return -1;
            }
            remaining--;
        }
        return read;
    }
    
    public final void close ()
    {
        if (limited)
        {
            remaining = -1;
        }
        try { source.close (); } catch (Throwable ignore) { }
    }
    
    public final int read (byte[] b) throws IOException
    {
        return read (b, 0, b.length);
    }
    
    public final int read (byte[] b, int off, int len) throws IOException
    {
        int read;
        int toRead = len;
        
        if (limited)
        {
            if (remaining <= 0)
            {
                return -1;
            }
            // Caps the request at the remaining count. With 10 bytes left, read(b, 0, 64) asks the
            // source for at most 10 and then subtracts what came back.
            if (remaining < toRead)
            {
                toRead = remaining;
            }
        }
        
        read = source.read (b, off, toRead);
        
        if (limited)
        {
            if (read < 0)
            {
                remaining = -1;
                return -1;
            }
            remaining -= read;
        }
            
        return read;
    }
    
    //--- Package Private Methods

    public final void bufferAll () throws IOException
    {
        if (source == null)
        {
            return;
        }
        
        // Read the rest of the content (no further than the limit) into an
        // in-memory buffer, which then becomes the new, limited source.
        
        ByteArrayOutputStream p = new ByteArrayOutputStream ();
        DataOutputStream   buf = new DataOutputStream (p);
        
        int data;
        
        // Goes through the single-byte read, so copying stops at the limit as well as at the end
        // of the source.
        while ((data = read ()) != -1)
        {
            buf.writeByte ((byte) data);
        }
            
        source.close ();

        byte[] contentData = p.toByteArray ();
        
        // After buffering, the stream is always limited to exactly the buffered bytes, even if it
        // was unlimited before.
        limited        = true;
        remaining      = contentData.length;
        initialLength  = contentData.length;
        source         = new ByteArrayInputStream (contentData);
    }
}
