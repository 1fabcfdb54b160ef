/*
 * Background load task that brings a list of image URLs into the current document in one batched
 * request. run first sorts the list through collectEntries: fresh cached images go into the
 * document at once, and the rest become cache entries to fetch. fetchPreload posts those entries'
 * URLs in one body. On an HTTP 200 reply, readResponses reads the per-image records in the same
 * order, updating each cache entry and the document, then saves the cache index. I/O failures are
 * swallowed at each stage, and the affected images stay unloaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class PreloadImagesTask implements LoadListener {
   private Vector urls;
   public PageContext context;

   public PreloadImagesTask(PageContext c, Vector v) {
      this.context = c;
      this.urls = v;
   }

   public final Object run(HttpRequest request) {
      if (this.urls.size() > 0) {
         Vector v;
         // The network is skipped when every image was served from the cache.
         if ((v = this.collectEntries(request.browser)).size() > 0) {
            this.fetchPreload(v, request.getUri(), request.browser);
         }
      }

      Screen.dispatchEvent();
      return new Object();
   }

   // cached images that can be used as they are go straight to the document; the rest are returned for fetching
   private Vector collectEntries(PageEngine engine) {
      Vector v = new Vector();
      Uri url = null;
      int size = this.urls.size();

      for(int i = 0; i < size; ++i) {
         Object o;
         if ((o = this.urls.elementAt(i)) instanceof String) {
            String src = (String)o;
            // String elements are resolved through the page context, while Uri elements are used
            // as given.
            url = this.context.createBinding(src);
         } else if (o instanceof Uri) {
            url = (Uri)o;
         }

         CacheEntry entry;
         if ((entry = CacheIndex.getInstance().getEntry(url)) == null) {
            // An uncached URL gets a new entry, which is then fetched.
            entry = CacheIndex.getInstance().entryFor(url);
         } else if (!entry.isExpired() && !entry.mustRevalidate()) {
            try {
               ImageHolder image;
               if ((image = (ImageHolder)entry.open(engine)) != null) {
                  engine.document.storeResourceEntry(url, image);
                  // Clearing entry keeps the served image out of the fetch list; if open returns
                  // null, the entry stays and is fetched.
                  entry = null;
               }
            } catch (IOException e) {
               // A read failure drops the URL entirely, so it is neither stored nor fetched.
               entry = null;
            }
         }

         if (entry != null) {
            v.addElement(entry);
         }
      }

      return v;
   }

   private void readResponses(DataInputStream dis, PageEngine engine, Vector v) {
      try {
         // Records pair with the sent entries by position, and the count is capped at the number
         // sent. For example, a reply declaring 5 records for 3 sent entries has only 3 of them
         // read.
         int count = Math.min(dis.readInt(), v.size());

         for(int i = 0; i < count; ++i) {
            readEntry(dis, engine, (CacheEntry)v.elementAt(i));
         }
      } catch (IOException e) {
      } finally {
         try {
            // This runs even after a read failure, so entries updated before the failure are still
            // saved.
            CacheIndex.getInstance().saveEntries();
         } catch (IOException e) {
         }
      }

   }

   private static void readEntry(DataInputStream dis, PageEngine engine, CacheEntry entry) throws IOException {
      // Each record holds a UTF URL and an int status, followed by fields that depend on the
      // status.
      Uri url = new Uri(dis.readUTF());
      int val = dis.readInt();
      if (entry == null) {
         entry = CacheIndex.getInstance().entryFor(url);
      }

      // 304 means the cached copy is kept: its fields are refreshed and the cached image is handed
      // to the document.
      if (val == 304) {
         entry.readFields(dis);
         if (!entry.isValid()) {
            entry.discard();
         }

         if (engine.document != null) {
            engine.document.storeResourceEntry(url, (ImageHolder)entry.open(engine));
         }
      } else if (val == 200) {
         // 200 means the old cached data is invalidated before the new fields and body replace it.
         entry.invalidate();
         entry.readFields(dis);
         int len;
         // A zero or negative body length leaves the entry with only its new fields.
         if ((len = dis.readInt()) <= 0) {
            return;
         }

         byte[] data = readBytes(dis, len);
         if (engine.document != null) {
            engine.document.storeResource(url, data);
         }

         ByteArrayInputStream bis = new ByteArrayInputStream(data);
         // The body goes to the document as raw bytes and into the cache entry through a stream
         // limited to len bytes.
         LimitedInputStream limited = new LimitedInputStream(len, bis);

         try {
            entry.addFlags(1);
            entry.attach(limited, false);
         } finally {
            limited.close();
         }
      } else if (engine.document != null) {
         // Any other status stores null for the URL in the document.
         engine.document.storeResourceEntry(url, (ImageHolder)null);
      }

   }

   /**
    * Reads exactly len bytes in chunks of at most 4096; len 10000 takes at least three reads
    * (4096, 4096, 1808). A stream that ends early throws EOFException.
    */
   private static byte[] readBytes(DataInputStream dis, int len) throws IOException {
      byte[] buf = new byte[Math.min(len, 4096)];
      ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
      int remaining = len;

      while(remaining > 0) {
         int n = dis.read(buf, 0, Math.min(remaining, buf.length));
         if (n < 0) {
            throw new EOFException();
         }

         bos.write(buf, 0, n);
         remaining -= n;
      }

      return bos.toByteArray();
   }

   private void fetchPreload(Vector cacheEntries, Uri url, PageEngine engine) {
      StreamConnection connection = null;
      OutputStream requestStream = null;
      InputStream response = null;

      try {
         url.setStrictMode(false);
         connection = PageEngine.session.open(url);
         requestStream = PageEngine.session.openOutput(connection, null, "ralvenia/preload-images-request", -1);
         this.writeRequest(cacheEntries, requestStream);
         // The request body is closed before the response is opened, and nulling the variable
         // keeps the finally block from closing it twice.
         requestStream.close();
         requestStream = null;
         response = ((HttpConnection)connection).openDataInputStream();
         // Only a 200 reply is parsed; any other code leaves the entries as they were.
         if (PageEngine.session.getResponseCode(connection) == 200) {
            this.readResponses(new DataInputStream(response), engine, cacheEntries);
         }
      } catch (IOException e) {
      } finally {
         if (requestStream != null) {
            try {
               requestStream.close();
            } catch (IOException e) {
            }
         }

         if (response != null) {
            try {
               response.close();
            } catch (IOException e) {
            }
         }

         HttpConnector.closeQuietly(connection);
      }

   }

   private static void writeEntry(CacheEntry entry, DataOutputStream dos) throws IOException {
      dos.writeUTF(entry.url.toString());
      dos.writeBoolean(false);
   }

   private void writeRequest(Vector cacheEntries, OutputStream os) throws IOException {
      DataOutputStream dos;
      if (os instanceof DataOutputStream) {
         dos = (DataOutputStream)os;
      } else {
         dos = new DataOutputStream(os);
      }

      // The layout is an int count followed by each entry's URL and a false flag. The count
      // matches the entries written because collectEntries never adds null.
      dos.writeInt(cacheEntries.size());
      int size = cacheEntries.size();

      for(int i = 0; i < size; ++i) {
         CacheEntry entry;
         if ((entry = (CacheEntry)cacheEntries.elementAt(i)) != null) {
            writeEntry(entry, dos);
         }
      }

   }

   public final void onFinished() {
      // Hides the progress indicator when the task ends; the other callbacks do nothing.
      PageEngine.getHost().hideProgress();
   }

   public final void onError(TypedKey data) {
   }

   public final void onLoadStarted(TypedKey data) {
   }

   public final void onResult(Object result, TypedKey data) {
   }
}
