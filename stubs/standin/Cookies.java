/*
 * Stand-in for the cookies of the Ralvenia proxy (not part of the MIDlet): reads the Cookie and Mookie
 * request headers and answers the Set-Cookie / Mookie headers a page declares.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.sun.net.httpserver.Headers;

/**
 * A page declares cookies as children of its root, {@code <cookie name="user" value="{name}" max-age="600"
 * path="/" domain="..." mookie="true"/>} (taken out before the page is encoded): each becomes a Set-Cookie
 * header (or a Mookie header if mookie="true"). {name} in the value is the value submitted for the data
 * element name, else the value of the cookie name the request carried; a cookie whose value still holds a
 * placeholder is not sent. The cookies a request carries fill the page like submitted values do: empty
 * instance data leaves of the same name and {name} placeholders.
 */
final class Cookies {

    private Cookies() {
    }

    /** name -> value of every cookie in the Cookie and Mookie request headers. */
    static Map<String, String> received(Headers request) {
        Map<String, String> cookies = new LinkedHashMap<String, String>();
        for (String header : new String[] {"Cookie", "Mookie"}) {
            List<String> values = request.get(header);
            if (values == null) continue;
            for (String value : values) {
                for (String pair : value.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    /** The fill with the received cookies added under their data element ids (submitted values win). */
    static Map<Integer, String> fill(Map<String, String> cookies, Map<Integer, String> fill) {
        if (cookies.isEmpty()) return fill;
        Map<Integer, String> all = new LinkedHashMap<Integer, String>();
        for (Map.Entry<String, String> c : cookies.entrySet()) all.put(Names.dataElement(c.getKey()), c.getValue());
        if (fill != null) all.putAll(fill);
        return all;
    }

    /** Takes the root's cookie declarations out and sets their Set-Cookie / Mookie headers. */
    static void send(Element root, Map<Integer, String> fill, Headers reply) {
        for (Element c : PxmlWriter.children(root)) {
            if (!c.getTagName().equals("cookie")) continue;
            root.removeChild(c);
            String value = PxmlWriter.substitute(c.getAttribute("value"), fill);
            if (value.indexOf('{') >= 0) continue;
            StringBuilder h = new StringBuilder(c.getAttribute("name")).append('=').append(value);
            for (String attr : new String[] {"max-age", "path", "domain"}) {
                if (c.hasAttribute(attr)) h.append("; ").append(attr).append('=').append(c.getAttribute(attr));
            }
            reply.add("true".equals(c.getAttribute("mookie")) ? "Mookie" : "Set-Cookie", h.toString());
        }
    }
}
