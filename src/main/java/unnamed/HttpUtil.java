package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpUtil {

    /**
     * Retrieve an HTTPConnection from the connector, without the URL's fragment.
     *
     * @param path
     * @return the opened connection
     */
    public static HttpConnection openConnection(final String path) throws IOException {
        String url = path;
        // Only the text before the first '#' is passed to Connector.open; a path without '#' is
        // used unchanged.
        int hash = url.indexOf('#');
        if (-1 != hash) {
            url = path.substring(0, hash);        
        }
        return (HttpConnection) Connector.open(url);
    }

    private HttpUtil() {
    }
}
