package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** url-encode()/url-decode() of the XPath library and the Basic credentials of the sign-in retry. */
public class CodecTest {
    @Test
    public void urlEncodingRoundTrips() {
        // A space becomes '+', other reserved characters become %XX with upper-case hex, and '-',
        // '_', '.' and '*' stay as they are.
        assertEquals("a+b%26c%3D%2F-_.*", UrlCodec.urlEncode("a b&c=/-_.*"));
        // Decoding also takes lower-case hex, as in "%3d".
        assertEquals("a b&c=d", UrlCodec.urlDecode("a+b%26c%3dd"));
    }

    @Test
    public void badPercentEscapeIsRefused() {
        try {
            // 'z' is not a hex digit.
            UrlCodec.urlDecode("100%zz");
            fail("decoded a bad escape");
        } catch (RuntimeException expected) {
            assertEquals("Invalid URL encoding", expected.getMessage());
        }
    }

    @Test
    public void basicCredentialsArePaddedBase64() {
        // "user:pass" is 9 bytes, which gives 12 characters with no padding.
        assertEquals("dXNlcjpwYXNz", Base64Encoder.encodeBasicAuth("user", "pass"));
        // 8 bytes give 12 characters, the last one '='.
        assertEquals("NTU1OjEyMzQ=", Base64Encoder.encodeBasicAuth("555", "1234"));
        assertEquals("YTpi", Base64Encoder.encodeBasicAuth("a", "b"));
        // 4 bytes give 8 characters, ending in "==".
        assertEquals("YWI6Yw==", Base64Encoder.encodeBasicAuth("ab", "c"));
    }
}
