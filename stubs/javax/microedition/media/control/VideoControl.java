/*
 * Stand-in for JSR-135 VideoControl, which MicroEmulator lacks: only the members
 * CameraCanvas calls. A device control: the stand-in camera hands out an implementation.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * JSR-135 VideoControl extends GUIControl; this stub extends Control directly.
 */
public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    int getDisplayWidth();

    int getDisplayHeight();

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
