/*
 * Stand-in for the Ralvenia upload-images servlet (not part of the MIDlet): the browser posts the camera's
 * picture and binds the servlet's answer into the page.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;

/**
 * POST {@code /upload/} (the descriptor's {@code Ralvenia-Upload-Images-Servlet-URL}, not proxied) of type
 * {@code image/png}, body the PNG. Answer (200, {@code application/pxml}): the data document
 * {@code <picture id="picture"><width/><height/><bytes/></picture>} of the picture it got; 415 without a
 * body if the body is not a PNG.
 */
final class UploadServlet {

    private UploadServlet() {
    }

    /** Answers the request if it is for the upload servlet; false if it is not. */
    static boolean serve(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().startsWith("/upload")) {
            return false;
        }
        byte[] png = ProxyServer.readAll(ex.getRequestBody());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        byte[] answer = new byte[0];
        if (image != null) {
            try {
                org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element picture = doc.createElement("picture");
                picture.setAttribute("id", "picture");
                String[][] values = {{"width", "" + image.getWidth()}, {"height", "" + image.getHeight()},
                        {"bytes", "" + png.length}};
                for (String[] v : values)
                    picture.appendChild(doc.createElement(v[0])).setTextContent(v[1]);
                answer = PxmlWriter.data(picture, null);
            } catch (javax.xml.parsers.ParserConfigurationException e) {
                throw new IOException(e.toString());
            }
        }
        int status = image != null ? 200 : 415;
        System.out.println("POST " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                + png.length + " bytes" + (image != null ? " (" + image.getWidth() + "x" + image.getHeight()
                + " picture)" : " (not a PNG)") + " -> " + status + " application/pxml " + answer.length + " bytes");
        ex.getResponseHeaders().set("Content-Type", "application/pxml");
        ex.sendResponseHeaders(status, image != null ? answer.length : -1);
        OutputStream o = ex.getResponseBody();
        o.write(answer);
        o.close();
        return true;
    }
}
