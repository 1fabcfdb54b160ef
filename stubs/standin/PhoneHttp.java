/*
 * Stand-in for the phone's HTTP stack (not part of the MIDlet): on a MIDP phone HttpConnection.openInputStream
 * gives the body of every answer, also of a 401, 404 or 500; MicroEmulator's http connection reads through
 * java.net.HttpURLConnection, whose getInputStream throws for those. Registered as a MicroEmulator
 * implementation (--impl standin.PhoneHttp), it makes the emulator's http connections give error bodies too.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;

import org.microemu.microedition.ImplementationInitialization;

/**
 * Installs a URL stream handler for http whose connections are the JDK's own, with getInputStream giving the
 * error stream of an answer of status 400 or more (MicroEmulator wraps such a connection in its
 * javax.microedition.io.HttpConnection).
 */
public final class PhoneHttp implements ImplementationInitialization {
    private static boolean installed;

    public void registerImplementation(Map parameters) {
        install();
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** Installs the handler once per JVM. */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        try {
            // made before the factory: it keeps the JDK's handler, which new URL(jdk, spec) hands on
            final URL jdk = new URL("http://127.0.0.1/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!"http".equals(protocol)) return null;
                    return new URLStreamHandler() {
                        protected URLConnection openConnection(URL u) throws IOException {
                            return new Answer(u, (HttpURLConnection) new URL(jdk, u.toExternalForm()).openConnection());
                        }
                    };
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JDK's connection, with the body of error answers readable through getInputStream. */
    private static final class Answer extends HttpURLConnection {
        private final HttpURLConnection c;

        Answer(URL u, HttpURLConnection c) {
            super(u);
            this.c = c;
        }

        public InputStream getInputStream() throws IOException {
            if (c.getResponseCode() < 400) return c.getInputStream();
            InputStream error = c.getErrorStream();
            return error != null ? error : new ByteArrayInputStream(new byte[0]);
        }

        public void connect() throws IOException {
            c.connect();
        }

        public void disconnect() {
            c.disconnect();
        }

        public boolean usingProxy() {
            return c.usingProxy();
        }

        public InputStream getErrorStream() {
            return c.getErrorStream();
        }

        public OutputStream getOutputStream() throws IOException {
            return c.getOutputStream();
        }

        public void setDoOutput(boolean b) {
            c.setDoOutput(b);
        }

        public void setInstanceFollowRedirects(boolean b) {
            c.setInstanceFollowRedirects(b);
        }

        public void setRequestMethod(String method) throws java.net.ProtocolException {
            c.setRequestMethod(method);
        }

        public String getRequestMethod() {
            return c.getRequestMethod();
        }

        public void setRequestProperty(String key, String value) {
            c.setRequestProperty(key, value);
        }

        public String getRequestProperty(String key) {
            return c.getRequestProperty(key);
        }

        public int getResponseCode() throws IOException {
            return c.getResponseCode();
        }

        public String getResponseMessage() throws IOException {
            return c.getResponseMessage();
        }

        public String getHeaderField(int n) {
            return c.getHeaderField(n);
        }

        public String getHeaderFieldKey(int n) {
            return c.getHeaderFieldKey(n);
        }

        public String getHeaderField(String name) {
            return c.getHeaderField(name);
        }

        public long getHeaderFieldDate(String name, long def) {
            return c.getHeaderFieldDate(name, def);
        }

        public int getHeaderFieldInt(String name, int def) {
            return c.getHeaderFieldInt(name, def);
        }
    }
}
