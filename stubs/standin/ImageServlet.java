/*
 * Stand-in for the Ralvenia image servlet (not part of the MIDlet): the browser asks for an image through
 * the proxy as <Ralvenia-Image-Servlet-URL><absolute image URL>?width=W&height=H and gets it as a PNG
 * scaled to fit W x H, read from the pages folder.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

/**
 * GET {@code /http/<host>/image/<image URL>?width=W&height=H} (the image servlet URL proxied like any other
 * URL) answers the file of the image URL's path in the pages folder (the host is not looked at), scaled to
 * fit W x H with its proportions kept, as {@code image/png}; 404 if there is no such image.
 */
final class ImageServlet {

    private ImageServlet() {
    }

    /** Answers the request if it is for the image servlet; false if it is not. */
    static boolean serve(HttpExchange ex, File pages) throws IOException {
        String page = ProxyServer.pagePath(ex.getRequestURI().getRawPath());
        if (!"GET".equals(ex.getRequestMethod()) || page == null || !page.startsWith("image/")) return false;
        String query = ex.getRequestURI().getRawQuery();
        byte[] png = image(pages, page.substring(6) + (query != null ? "?" + query : ""));
        int status = png != null ? 200 : 404;
        System.out.println("GET " + ex.getRequestURI() + " -> " + status + " image/png "
                + (png != null ? png.length : 0) + " bytes");
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(status, png != null ? png.length : -1);
        OutputStream o = ex.getResponseBody();
        if (png != null) o.write(png);
        o.close();
        return true;
    }

    /**
     * The PNG for "http://host/path/a.png?width=W&height=H": pagesDir/path/a.png scaled to fit W x H (the
     * size as it is when W or H is missing), or null if there is no such image.
     */
    static byte[] image(File pages, String imageUrl) throws IOException {
        int q = imageUrl.indexOf('?');
        String url = q < 0 ? imageUrl : imageUrl.substring(0, q);
        int width = param(imageUrl, "width"), height = param(imageUrl, "height");
        int scheme = url.indexOf("://");
        String path = scheme < 0 ? url : url.substring(scheme + 3);
        path = path.indexOf('/') < 0 ? "" : path.substring(path.indexOf('/') + 1);
        File file = new File(pages, path);
        if (path.contains("..") || !file.isFile()) return null;
        BufferedImage in = ImageIO.read(file);
        if (in == null) return null;
        BufferedImage out = in;
        if (width > 0 && height > 0) {
            double scale = Math.min((double) width / in.getWidth(), (double) height / in.getHeight());
            int w = Math.max(1, (int) Math.round(in.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(in.getHeight() * scale));
            out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(in, 0, 0, w, h, null);
            g.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }

    /** The integer query parameter of that name, or -1. */
    private static int param(String url, String name) throws IOException {
        int q = url.indexOf('?');
        if (q < 0) return -1;
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return Integer.parseInt(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
