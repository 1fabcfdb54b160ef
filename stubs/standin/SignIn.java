/*
 * Stand-in for the Ralvenia proxy's sign-in (not part of the MIDlet): pages under private/ need the
 * phone number and password the server was started with (system property standin.signin=number:password).
 */
package standin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Credentials come as HTTP Basic authentication (the browser's retry with X-PHONENUMBER / X-PASSWORD) or as
 * the user info of the proxied URL ({@code /http/number:password@host/private/...}, the URL the sign-in
 * form builds). No credentials: 401 with a sign-in document (url, number, password, target) for the form.
 * Wrong ones: 403.
 */
final class SignIn {
    private final String number;
    private final String password;

    private SignIn(String number, String password) {
        this.number = number;
        this.password = password;
    }

    /** The sign-in of the system property standin.signin ("number:password"), or null if it is not set. */
    static SignIn fromProperty() {
        String s = System.getProperty("standin.signin");
        if (s == null || s.indexOf(':') < 0) return null;
        return new SignIn(s.substring(0, s.indexOf(':')), s.substring(s.indexOf(':') + 1));
    }

    /** 0 if the request may have the page, 401 if it carries no credentials, 403 if they are wrong. */
    int check(String page, String rawPath, String authorization) throws UnsupportedEncodingException {
        if (!page.startsWith("private/")) return 0;
        String given = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            given = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8");
        } else {
            String host = hostPart(rawPath);
            if (host.indexOf('@') > 0) given = URLDecoder.decode(host.substring(0, host.lastIndexOf('@')), "UTF-8");
        }
        if (given == null) return 401;
        return given.equals(number + ":" + password) ? 0 : 403;
    }

    /** The 401 answer for the sign-in form: {@code <signin>} with message, url, number, password and target. */
    static byte[] request(String rawPath) throws IOException {
        String scheme = rawPath.startsWith("/https/") ? "https" : "http";
        String rest = rawPath.substring(scheme.length() + 2);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("signin");
            doc.appendChild(root);
            String[][] fields = {{"message", "Sign in to see this page."}, {"url", scheme + "://" + rest},
                {"number", ""}, {"password", ""}, {"target", ""}};
            for (String[] f : fields) {
                Element e = doc.createElement(f[0]);
                e.setTextContent(f[1]);
                root.appendChild(e);
            }
            return PxmlWriter.data(root, null);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e.toString());
        }
    }

    /** "/http/host/a/b" -> "host" (with any user info). */
    private static String hostPart(String rawPath) {
        String rest = rawPath.substring(rawPath.indexOf('/', 1) + 1);
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }
}
