package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Test;

import ralvenia.RalveniaBrowser;

public class ContactsTest {
    @Test
    public void anInstanceWithContactsHoldsThePhoneContactsWithTheKindOfEachNumber() throws Exception {
        File contacts = File.createTempFile("contacts", ".txt");
        contacts.deleteOnExit();
        // The charset is set explicitly so the file does not depend on the platform default.
        Writer w = new OutputStreamWriter(new FileOutputStream(contacts), "UTF-8");
        w.write("Anna Berg|mobile:+46 70 111|home:08 123\nBo Lind|sms:555|other:777\n");
        w.close();
        System.setProperty("ralvenia.contacts", contacts.getPath());
        HeadlessBrowser.start("device-contacts");
        InputField shown = (InputField) HeadlessBrowser.awaitPage("contacts").getNamed("contacts");
        // The leading number is the count of contacts. The kind "other" is shown as 0.
        String expected = "2 Anna Berg: mobile +46 70 111, home 08 123; Bo Lind: sms 555, 0 777";
        // Contacts load asynchronously, so the value is polled for up to 5 s before the assert.
        for (long end = System.currentTimeMillis() + 5000; !expected.equals(shown.getValue())
                && System.currentTimeMillis() < end;)
            Thread.sleep(20);
        assertEquals(expected, shown.getValue());

        // a phone without contacts: the page shows, with none
        System.setProperty("ralvenia.contacts", contacts.getPath() + ".none");
        HeadlessBrowser.open("device-contacts", "contacts");
        HeadlessBrowser.awaitValue("contacts", "0 :  ,  ; :  , 0 ");

        // an instance with no data of its own, and a contact with no name
        w = new OutputStreamWriter(new FileOutputStream(contacts), "UTF-8");
        // The name before the first '|' is empty, which shows as "Unknown" on the bare page.
        w.write("|mobile:200\n");
        w.close();
        System.setProperty("ralvenia.contacts", contacts.getPath());
        HeadlessBrowser.open("device-contacts-bare", "bare");
        HeadlessBrowser.awaitValue("bare", "1 Unknown 200");

        // a contact store that cannot be read (reading the file fails): the load fails, with the error form
        System.setProperty("ralvenia.contacts", "/proc/self/mem");
        // The error form is looked up in the document shown before the reload, so a failed load
        // must leave that document in place.
        final PageContext page = RalveniaBrowser.m_browser.document;
        RalveniaBrowser.m_browser.pageUrl = "http://ralvenia.test/device-contacts-bare";
        RalveniaBrowser.m_browser.loadStartPage();
        HeadlessBrowser.await("the error form", () -> page.getNamed("x-ralvenia-errorForm") != null
                && ((PopupContainer) page.getNamed("x-ralvenia-errorForm")).active);
        assertEquals("Error 5", ((InputField) page.getNamed("x-ralvenia-errorCode")).getValue());
    }
}
