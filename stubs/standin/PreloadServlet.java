/*
 * Stand-in for the Ralvenia preload-images servlet (not part of the MIDlet): the browser posts the image
 * servlet URLs of several pending images in one request and gets all the images in one reply.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * POST {@code /preload} of type {@code ralvenia/preload-images-request}, body (DataOutput)
 * {@code int n; n x (UTF image servlet URL; boolean hasDigest)}. Reply (200,
 * {@code application/octet-stream}): {@code int n; n x (UTF url; int status; ...)} in the order asked: for
 * 200 the cache fields (no digest; not cached), {@code int length} and the PNG the image servlet gives for
 * that URL; for 404 (no such image) nothing more.
 */
final class PreloadServlet {

    private PreloadServlet() {
    }

    /** Answers the request if it is for the preload servlet; false if it is not. */
    static boolean serve(HttpExchange ex, File pages) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/preload")) {
            return false;
        }
        DataInputStream in = new DataInputStream(ex.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StringBuilder log = new StringBuilder();
        int n = in.readInt();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            String url = in.readUTF();
            if (in.readBoolean()) throw new IOException("a cache digest was sent; the stand-in keeps none");
            int slash = url.indexOf("/image/", url.indexOf("://") + 3);
            byte[] png = slash < 0 ? null : ImageServlet.image(pages, url.substring(slash + 7));
            out.writeUTF(url);
            out.writeInt(png != null ? 200 : 404);
            if (png != null) {
                out.writeBoolean(false);           // no digest
                out.writeBoolean(true);            // not cached
                out.writeInt(png.length);
                out.write(png);
            }
            log.append("\n  ").append(url).append(png != null ? " -> 200 " + png.length + " bytes" : " -> 404");
        }
        out.flush();
        System.out.println("POST " + ex.getRequestURI() + " -> 200 " + n + " images" + log);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.size());
        OutputStream o = ex.getResponseBody();
        o.write(bytes.toByteArray());
        o.close();
        return true;
    }
}
