/*
 * Opens connections for the browser. Jar URIs are read from bundled resources; other URIs go
 * through a MIDP HttpConnection and may be rewritten onto a configured HTTP or HTTPS base. A
 * caller first calls open, then openOutput for a POST or openInput to read. These add user-agent,
 * one-shot authorization and cache digest headers, and keep a CacheEntry in step with the reply.
 * Cookies are attached on open and stored after each reply through one CookieStore shared by all
 * instances. The getters fall back to -1, 0 or null instead of throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class HttpConnector
{
    public static final String userAgent = AppConfig.getClientVersion();
    /**
     * Static, so cookies received through one connector are sent by all of them.
     */
    public static final CookieStore cookieStore = new CookieStore();
    private String authHeader;
    private String httpBase;
    private String httpsBase;

    /**
     * Both bases get a trailing slash so open can append the path directly; a null base becomes an
     * empty string.
     */
    public HttpConnector(String httpUrl, String httpsUrl)
    {
        httpBase = withTrailingSlash(httpUrl);
        httpsBase = withTrailingSlash(httpsUrl);
    }

    private static String withTrailingSlash(String url)
    {
        if (url == null) return "";
        if (url.charAt(url.length() - 1) != '/')
        {
            url = new StringBuffer().append(url).append("/").toString();
        }
        return url;
    }

    public final StreamConnection open(Uri uri) throws IOException
    {
        if ("jar".equals(uri.scheme))
        {
            return new JarConnection(uri);
        }

        StringBuffer buffer = new StringBuffer();
        if (uri.strictMode)
        {
            String fullUrl = uri.toString();
            if ("https".equals(uri.scheme))
            {
                buffer.append(httpsBase);
            }
            else
            {
                buffer.append(httpBase);
            }

            int colonIdx = fullUrl.indexOf(":/");
            if (colonIdx >= 0)
            {
                buffer.append(fullUrl.substring(0, colonIdx));
                buffer.append(fullUrl.substring(colonIdx + 2, fullUrl.length()));
            }
            else
            {
                buffer.append(fullUrl);
            }
        }
        else
        {
            buffer.append(uri.toString());
        }

        StreamConnection conn = HttpUtil.openConnection(buffer.toString());
        if (!(conn instanceof StreamConnection))
        {
            return null;
        }

        if (isHttp(conn))
        {
            HttpConnection httpConn = (HttpConnection)conn;
            // Added to every HTTP connection opened here, with a fixed value.
            httpConn.setRequestProperty("Ralvenia-Magic-Number", "-1494180297");
            // Cookies are chosen for the rewritten URL that is actually requested, not for the
            // original uri.
            cookieStore.sendCookies(new Uri(buffer.toString()), httpConn);
        }

        return conn;
    }

    /**
     * Opening the input stream sends the request, and cookies are then saved from the reply. A 304
     * reply refreshes the cache entry's metadata and returns null with the stream closed. Any
     * other reply invalidates a present entry before refreshing it. Request headers are added only
     * when alreadyConnected is true.
     */
    public final InputStream openInput(StreamConnection conn, CacheEntry cacheEntry, boolean alreadyConnected) throws IOException
    {
        InputStream input = null;
        if (isHttp(conn))
        {
            HttpConnection httpConn = (HttpConnection)conn;
            if (alreadyConnected)
            {
                addRequestHeaders(cacheEntry, httpConn);
            }

            input = httpConn.openInputStream();
            HttpConnector.cookieStore.storeFrom(new Uri(httpConn.getURL()), httpConn);
            HttpConnector.cookieStore.save();

            if (httpConn.getResponseCode() == 304)
            {
                cacheEntry.updateFromConnection(httpConn);
                input.close();
                input = null;
            }
            else if (cacheEntry != null)
            {
                cacheEntry.invalidate();
                cacheEntry.updateFromConnection(httpConn);
            }
        }
        else if (conn instanceof JarConnection)
        {
            input = conn.openInputStream();
        }
        return input;
    }

    /**
     * The Authorization value is cleared once it is set, so setBasicAuth affects only the next
     * request. The digest header is sent only when the cache entry has one.
     */
    private void addRequestHeaders(CacheEntry cacheEntry, HttpConnection httpConn) throws IOException
    {
        httpConn.setRequestProperty("Ralvenia-Agent", userAgent);
        httpConn.setRequestProperty("User-Agent", userAgent);

        if (authHeader != null && authHeader.length() > 0)
        {
            httpConn.setRequestProperty("Authorization", authHeader);
            authHeader = null;
        }

        String digest = cacheEntry != null ? cacheEntry.getDigest() : null;
        if (digest != null)
        {
            httpConn.setRequestProperty("digest", digest);
        }
    }

    /**
     * The headers and the POST method are set before openDataOutputStream, because an
     * HttpConnection accepts request setup only before it connects. Content type defaults to
     * application/pxml, and Content-Length is left out when length is -1. A non-HTTP connection
     * returns its own output stream.
     */
    public final OutputStream openOutput(StreamConnection conn, CacheEntry cacheEntry, String contentType, int length) throws IOException
    {
        OutputStream output = null;
        if (conn instanceof HttpConnection)
        {
            HttpConnection httpConn = (HttpConnection)conn;
            addRequestHeaders(cacheEntry, httpConn);

            String effectiveType = contentType;
            if (contentType == null)
            {
                effectiveType = "application/pxml";
            }

            httpConn.setRequestProperty("Content-Type", effectiveType);
            httpConn.setRequestMethod("POST");
            if (length != -1)
            {
                httpConn.setRequestProperty("Content-Length", String.valueOf(length));
            }
            output = httpConn.openDataOutputStream();
        }
        else
        {
            output = conn.openDataOutputStream();
        }
        return output;
    }

    public final long getContentLength(StreamConnection conn)
    {
        if (isHttp(conn))
        {
            return ((HttpConnection)conn).getLength();
        }
        return -1L;
    }

    /**
     * Any IOException from close is swallowed, and a null connection fails the instanceof test and
     * is skipped.
     */
    public static void closeQuietly(StreamConnection conn)
    {
        try
        {
            if (conn instanceof Connection)
            {
                conn.close();
            }
        }
        catch (IOException e)
        {
        }
    }

    public static boolean isHttp(StreamConnection conn)
    {
        return conn instanceof HttpConnection;
    }

    public final String getResponseMessage(StreamConnection conn)
    {
        if (isHttp(conn))
        {
            HttpConnection httpConn = (HttpConnection)conn;
            try
            {
                return httpConn.getResponseMessage();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Drops media-type parameters, so "text/html; charset=utf-8" becomes "text/html". Without a
     * header, a jar resource whose path contains ".pxml" anywhere is typed application/pxml.
     */
    public final String getContentType(StreamConnection conn)
    {
        String contentType = getHeader(conn, "Content-Type");
        if (contentType != null)
        {
            int semicolonIdx = contentType.indexOf(";");
            if (semicolonIdx != -1)
            {
                contentType = contentType.substring(0, semicolonIdx);
            }
        }
        else if (conn instanceof JarConnection)
        {
            Uri jarUri = ((JarConnection)conn).uri;
            String part = jarUri.getSpecificPart();
            if (part.indexOf(".pxml") != -1)
            {
                contentType = "application/pxml";
            }
        }

        return contentType;
    }

    private static String getHeader(StreamConnection conn, String headerName)
    {
        if (conn instanceof HttpConnection)
        {
            try
            {
                HttpConnection httpConn = (HttpConnection)conn;
                String headerValue = httpConn.getHeaderField(headerName);
                if (headerValue != null)
                {
                    // When a header value spans several lines, only the first line is kept,
                    // trimmed.
                    int newlineIdx = headerValue.indexOf("\n");
                    if (newlineIdx != -1)
                    {
                        headerValue = headerValue.substring(0, newlineIdx).trim();
                    }
                }
                return headerValue;
            }
            catch (IOException e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * 0 means a failed read or a connection that is neither HTTP nor jar. A jar connection always
     * reports 200 without checking the resource.
     */
    public final int getResponseCode(StreamConnection conn)
    {
        if (isHttp(conn))
        {
            HttpConnection httpConn = (HttpConnection)conn;
            try
            {
                return httpConn.getResponseCode();
            }
            catch (IOException e)
            {
                return 0;
            }
        }

        if (conn instanceof JarConnection)
        {
            return 200;
        }

        return 0;
    }

    public final void setBasicAuth(String user, String pass)
    {
        // Replaces any pending Authorization value; the next addRequestHeaders call uses it up.
        authHeader = new StringBuffer().append("Basic ").append(Base64Encoder.encodeBasicAuth(user, pass)).toString();
    }

    /**
     * Read-only StreamConnection over a bundled resource: close does nothing and both output
     * methods return null.
     */
    private static final class JarConnection implements StreamConnection
    {
        public Uri uri;

        JarConnection(Uri uri)
        {
            this.uri = uri;
        }

        private InputStream openResource(Uri resourceUri) throws IOException
        {
            // The first character of the specific part is dropped before the lookup. A missing
            // resource is reported as an IOException rather than a null stream.
            String specific = resourceUri.getSpecificPart().substring(1);

            InputStream input = getClass().getResourceAsStream(specific);
            if (input == null)
            {
                throw new IOException("Resource not found");
            }
            return input;
        }

        public final DataInputStream openDataInputStream() throws IOException
        {
            return new DataInputStream(openInputStream());
        }

        public final InputStream openInputStream() throws IOException
        {
            return openResource(uri);
        }

        public final void close() throws IOException
        {
        }

        public final DataOutputStream openDataOutputStream() throws IOException
        {
            return null;
        }

        public final OutputStream openOutputStream() throws IOException
        {
            return null;
        }
    }
}
