/*
 * Stand-in for the phone's camera (JSR-135 capture), which MicroEmulator lacks: its Manager.createPlayer(String)
 * answers null for every locator. Only the member CameraCanvas calls. For "capture://video" a player whose
 * VideoControl gives as its snapshot the PNG file named by the system property "ralvenia.camera" (read at each
 * capture; the preview's size is that picture's); other locators answer null, as MicroEmulator's Manager does.
 * It has to come before MicroEmulator's jar on the class path.
 */
package javax.microedition.media;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.control.VideoControl;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator))
            return null;
        final String file = System.getProperty("ralvenia.camera");
        if (file == null)
            throw new MediaException("No camera (-Dralvenia.camera names none)");
        final byte[] first = Files.readAllBytes(Paths.get(file));
        // the player is its own VideoControl; the calls the camera does not answer change nothing
        return (Player) Proxy.newProxyInstance(Manager.class.getClassLoader(),
                new Class[] {Player.class, VideoControl.class}, new InvocationHandler() {
                    public Object invoke(Object player, Method m, Object[] args) throws Throwable {
                        String name = m.getName();
                        if (name.equals("getControl"))
                            return "VideoControl".equals(args[0]) ? player : null;
                        if (name.equals("getDisplayWidth") || name.equals("getDisplayHeight"))
                            return Integer.valueOf(java.nio.ByteBuffer.wrap(first) // PNG IHDR width, height
                                    .getInt(name.equals("getDisplayWidth") ? 16 : 20));
                        if (name.equals("getSnapshot")) {
                            try {
                                return Files.readAllBytes(Paths.get(file));
                            } catch (IOException e) {
                                throw new MediaException(e.toString());
                            }
                        }
                        return null;
                    }
                });
    }
}
