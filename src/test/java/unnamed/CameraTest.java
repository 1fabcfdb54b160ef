package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.HeadlessBrowser.FIRE;
import static unnamed.HeadlessBrowser.activate;
import static unnamed.HeadlessBrowser.await;
import static unnamed.HeadlessBrowser.awaitValue;
import static unnamed.HeadlessBrowser.command;
import static unnamed.HeadlessBrowser.press;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ralvenia.RalveniaBrowser;

/**
 * Issue 16: a submission of mediatype image/png opens the camera; the picture goes to the upload servlet and its
 * answer into the page (pages/device-camera.xml). The stand-in camera's picture is
 * the file -Dralvenia.camera names, read at each capture.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraTest {
    private static final Path picture = Paths.get("target/camera.png");

    @BeforeClass
    public static void start() throws Exception {
        // The picture is copied to a scratch file because b_ copies another picture over it; the
        // source images stay untouched.
        Files.copy(Paths.get("src/test/resources/pages/pics/red.png"), picture, StandardCopyOption.REPLACE_EXISTING);
        // The property must be set before the browser starts. The file it names is read at each
        // capture, so replacing the file changes the next picture.
        System.setProperty("ralvenia.camera", picture.toString());
        // All three tests share this one page. The methods run in name order because b_ and c_
        // build on the state the earlier ones leave.
        HeadlessBrowser.startOn("device-camera", "out");
    }

    /** Opens the camera from the page and captures (FIRE); returns once the preview shows. */
    private static void capture() throws Exception {
        activate("b-camera");
        // The camera opens asynchronously, so the test waits for its canvas before pressing FIRE.
        await("the camera", () -> HeadlessBrowser.screen() instanceof CameraCanvas);
        press(FIRE);
        await("the preview", () -> HeadlessBrowser.screen() instanceof PreviewScreen);
    }

    @Test
    public void a_theCapturedPictureIsUploadedAndTheAnswerShowsInThePage() throws Exception {
        capture();
        command("Send");
        HeadlessBrowser.awaitRequest("POST /upload/");
        // 40x20 is the size of red.png. b_ expects 20x40 after blue.png is copied in.
        awaitValue("out", "Picture 40x20, 93 bytes");
        assertTrue(HeadlessBrowser.screen() == HeadlessBrowser.view());
        assertEquals(2, HeadlessBrowser.requests.size());            // the page was not posted
    }

    @Test
    public void b_retakeTakesANewPicture() throws Exception {
        capture();
        // The copy must come before Retake, since the next capture reads the file again.
        Files.copy(Paths.get("src/test/resources/pages/pics/blue.png"), picture, StandardCopyOption.REPLACE_EXISTING);
        command("Retake");
        await("the camera again", () -> HeadlessBrowser.screen() instanceof CameraCanvas);
        press(FIRE);
        await("the preview", () -> HeadlessBrowser.screen() instanceof PreviewScreen);
        command("Send");
        awaitValue("out", "Picture 20x40, 93 bytes");
    }

    @Test
    public void c_cancelOnTheCameraReturnsToThePageUnchanged() throws Exception {
        activate("b-camera");
        await("the camera", () -> HeadlessBrowser.screen() instanceof CameraCanvas);
        int sent = HeadlessBrowser.requests.size();
        command("Cancel");
        await("the page", () -> HeadlessBrowser.screen() == HeadlessBrowser.view()
                && HeadlessBrowser.shown(RalveniaBrowser.m_browser.document));
        // Waits a little so that a request sent late after Cancel would still be counted.
        Thread.sleep(300);
        assertEquals(sent, HeadlessBrowser.requests.size());
        // This value was left by b_. Cancel keeps it, so this test holds only when run after b_.
        assertEquals("Picture 20x40, 93 bytes", HeadlessBrowser.value("out"));
    }
}
