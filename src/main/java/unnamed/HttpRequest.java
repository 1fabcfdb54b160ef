/*
 * One HTTP exchange, performed lazily through the shared PageEngine.session. The constructor only
 * records the Uri, and setBody can add a payload. The first call that needs the response (content
 * type, length, input stream or cache entry) runs ensureSent, which opens the connection, writes
 * any body and opens the input, then reads and keeps the response code and message. closeStreams
 * releases the streams and the connection. reset also clears the sent flag and the stored code, so
 * the same object can be sent again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public final class HttpRequest
{

  // FIELDS
  private StreamConnection connection;

  private String contentType;

  private OutputStream outputStream;

  private InputStream inputStream;

  public boolean sent;

  public byte[] body;

  private String bodyType;

  private CacheEntry cacheEntry;

  public PageEngine browser;

  public Uri uri;

  private int responseCode;

  private String responseMessage;

  //////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  ////////////////////////////////////////////////////////////////////////////// 
  public HttpRequest(final Uri url, final PageEngine parent)
  {
    this.connection = null;
    this.contentType = null;
    this.body = null;
    this.browser = null;
    this.uri = null;
    // -100 means the response code has not been read yet; getResponseCode keeps asking the session
    // while it stays -100.
    this.responseCode = -100;
    this.browser = parent;
    this.uri = url;
  }

  //////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS  
  ////////////////////////////////////////////////////////////////////////////// 
  public final String getContentType() throws IOException
  {
    this.ensureSent();
    return this.contentType;
  }

  public final long getContentLength() throws IOException
  {
    this.ensureSent();
    return PageEngine.session.getContentLength(this.connection);
  }

  public final CacheEntry loadCacheEntry() throws IOException
  {
    this.ensureSent();
    return CacheIndex.getInstance().loadEntry(this.uri, this.connection);
  }

  public final boolean hasBody()
  {
    return this.body != null;
  }

  public final Uri getUri()
  {
    // Both branches return the same value, so this is simply uri, possibly null.
    return (this.uri != null) ? this.uri : null;
  }

  public final InputStream getInputStream() throws IOException
  {
    this.ensureSent();
    return this.inputStream;
  }

  private void ensureSent() throws IOException
  {
    if (!this.sent)
    {
      // The flag is set before anything is opened, so a failure part way through is not retried by
      // the next call; only reset allows another send.
      this.sent = true;
      this.outputStream = null;
      // With a body, the whole payload is written and the output closed before the input is
      // opened; without one, only the input is opened.
      if (this.body != null)
      {
        this.connection = PageEngine.session.open(this.uri);
        this.outputStream = PageEngine.session.openOutput(this.connection, this.cacheEntry, this.bodyType, this.body.length);
        synchronized (this.outputStream)
        {
          this.outputStream.write(this.body);
          this.outputStream.close();
        }
        this.inputStream = PageEngine.session.openInput(this.connection, this.cacheEntry, false);
        if (this.inputStream != null)
        {
          this.contentType = PageEngine.session.getContentType(this.connection);
        }
      } else
      {
        this.connection = PageEngine.session.open(this.uri);
        this.inputStream = PageEngine.session.openInput(this.connection, this.cacheEntry, true);
      }
      // Read again for both branches, overwriting any value taken inside the body branch.
      this.contentType = PageEngine.session.getContentType(this.connection);
      // Both calls store their results in fields, so later checks use the stored values instead of
      // asking the connection again.
      this.getResponseCode();
      this.getResponseMessage();
    }
  }

  /**
   * Only effective before the first send; after that, a new body is ignored until reset.
   */
  public final void setBody(final String contentType, final byte[] body)
  {
    this.bodyType = contentType;
    this.body = body;
  }

  public final void closeStreams()
  {
    if (this.outputStream != null)
    {
      try
      {
        synchronized (this.outputStream)
        {
          this.outputStream.close();
        }
      } catch (IOException ex)
      {
      }
      this.outputStream = null;
    }
    if (this.inputStream != null)
    {
      try
      {
        this.inputStream.close();
      } catch (IOException ex)
      {
      }
      this.inputStream = null;
    }
    // The connection is closed even when no stream was ever opened.
    HttpConnector.closeQuietly(this.connection);
    this.connection = null;
  }

  public final void attachEntry(final CacheEntry entry) throws IOException
  {
    // The entry is stored before sending so that ensureSent passes it to the session; entry must
    // not be null because isValid is called on it.
    this.cacheEntry = entry;
    this.ensureSent();
    if (!this.cacheEntry.isValid())
    {
      this.cacheEntry.discard();
    }
  }

  public final boolean isUnauthorized()
  {
    this.getResponseCode();
    // A code still at -100, after a failed read, counts as neither 401 nor 403.
    return this.responseCode == 401 || this.responseCode == 403;
  }

  public final int getResponseCode()
  {
    if (this.responseCode == -100)
    {
      try
      {
        // Any failure is swallowed and the code stays -100, so the next call tries again.
        this.responseCode = PageEngine.session.getResponseCode(this.connection);
      } catch (Exception ex)
      {
      }
    }
    return this.responseCode;
  }

  private String getResponseMessage()
  {
    if (this.responseMessage == null || this.responseMessage.length() == 0)
    {
      this.responseMessage = PageEngine.session.getResponseMessage(this.connection);
    }
    return this.responseMessage;
  }

  public final boolean isOkOrRedirect()
  {
    this.getResponseCode();
    // Only 200 and 301 pass; other 2xx and 3xx codes return false.
    return this.responseCode == 200 || this.responseCode == 301;
  }

  public final void reset()
  {
    this.sent = false;
    this.cacheEntry = null;
    this.contentType = null;
    // closeStreams also drops the connection, so the next ensureSent opens a fresh one.
    this.closeStreams();
    this.responseCode = -100;
  }

}
