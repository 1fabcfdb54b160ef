package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.HeadlessBrowser.FIRE;
import static unnamed.HeadlessBrowser.SOFT1;
import static unnamed.HeadlessBrowser.awaitRequest;
import static unnamed.HeadlessBrowser.await;
import static unnamed.HeadlessBrowser.press;

import org.junit.Test;

import ralvenia.RalveniaBrowser;

/** Issue 11, job 2: a 401 asks for the phone number and password, or retries with those of the descriptor. */
public class SignInTest {
    private static PageContext page;

    /** Waits until the popup is shown with its left soft key. */
    private static PopupContainer form(final String id, final String leftKey) throws Exception {
        // Both the popup and its left soft key label must be up before fields are typed or SOFT1
        // pressed.
        await(id, () -> page.getNamed(id) != null && ((PopupContainer) page.getNamed(id)).active
                && page.getFormHandlerOrCreate().getItemAt(0) != null
                && leftKey.equals(page.getFormHandlerOrCreate().getItemAt(0).label));
        return (PopupContainer) page.getNamed(id);
    }

    private static void signIn(String number, String password) throws Exception {
        form("x-ralvenia-authorizationForm", "Sign in");
        ((TextInputItem) page.getNamed("x-ralvenia-number")).updateValue(number);
        ((TextInputItem) page.getNamed("x-ralvenia-password")).updateValue(password);
        press(SOFT1);
    }

    @Test
    public void theSignInFormRetriesWithTheTypedCredentialsAndTheDescriptorsAreSentAtOnce() throws Exception {
        // The credentials the proxy accepts: below, 555 with 999 is refused with a 403.
        System.setProperty("standin.signin", "555:1234");
        HeadlessBrowser.start("net-signin");
        page = HeadlessBrowser.awaitPage("account");
        press(FIRE);
        awaitRequest("GET /http/ralvenia.test/private/net-account");
        signIn("555", "999");
        // Typed credentials go in the user part of the proxied URL.
        awaitRequest("GET /http/555:999@ralvenia.test/private/net-account");
        PopupContainer error = form("x-ralvenia-errorForm", "OK");
        assertEquals("Error 403", ((InputField) page.getNamed("x-ralvenia-errorCode")).getValue());
        press(SOFT1);
        await("error form closed", () -> !error.active);
        assertNull("the sign-in form's soft key left with it", page.getFormHandlerOrCreate().getItemAt(0));
        // FIRE opens the sign-in form again for the second try.
        press(FIRE);
        signIn("555", "1234");
        awaitRequest("GET /http/555:1234@ralvenia.test/private/net-account");
        HeadlessBrowser.awaitPage("signedIn");

        Process again = HeadlessBrowser.restart("private/net-account", "X-PHONENUMBER: 555", "X-PASSWORD: 1234");
        try {
            // The descriptor's number and password go as Basic authorization on the first request.
            awaitRequest("GET /http/ralvenia.test/private/net-account [Authorization: Basic NTU1OjEyMzQ=]");
        } finally {
            // In finally, so a failed wait does not leave the restarted process running.
            again.destroy();
        }
    }
}
