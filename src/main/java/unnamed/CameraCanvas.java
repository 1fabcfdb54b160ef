/*
 * The constructor opens the camera player and centres its direct video on this canvas. Any setup
 * failure closes the player and records an error title and message, which paint then draws. start
 * and stop toggle the preview under the object lock. The capture command or the FIRE key starts
 * one worker thread, whose run takes the snapshot, stops the preview and shows the bytes on a
 * PreviewScreen. Cancel stops and releases the player and returns to the page host.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import ralvenia.RalveniaBrowser;

/** 
 * Camera preview canvas that captures a PNG snapshot.
 */
public final class CameraCanvas extends KeyMapper implements
		CommandListener, Runnable {

	// Commands
	private Command m_captureCommand = null;

	private final Command m_backCmd;

	private Player m_player = null;
	private VideoControl m_videoControl = null;

	/**
	 * Created only when setup succeeds, so it is set whenever m_player is.
	 */
	private PreviewScreen m_previewScreen = null;

	private boolean m_started = false;
	/**
	 * Set under the lock in startCapture and cleared at the end of run whatever the outcome, so at
	 * most one capture thread runs.
	 */
	private boolean m_capturing = false; // Set while a capture is in progress

	// Error display
	private String m_errorTitle = null;
	private String m_errorMessage = null;

	public FormSubmitItem m_submission;

	public CameraCanvas(FormSubmitItem submission) {
		m_submission = submission;

		m_backCmd = new Command("Cancel", Command.CANCEL, 1);
		addCommand(m_backCmd);
		setCommandListener(this);

		try {
			// Create a Player that captures live video.
			m_player = Manager.createPlayer("capture://video");
			m_player.realize();

			// Get the VideoControl for the Player
			m_videoControl = (VideoControl) m_player
					.getControl("VideoControl");

			// Releasing here nulls m_player, which makes start, stop and run return early.
			if (m_videoControl == null) {
				releasePlayer();
				m_errorTitle = "Unsupported:";
				m_errorMessage = "Can't get videocontrol";
				return;
			}

			m_videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

			// Position the video
			int cw = getWidth();
			int ch = getHeight();
			int vw = m_videoControl.getDisplayWidth();
			int vh = m_videoControl.getDisplayHeight();

			// Example: a 240x320 canvas with a 176x144 video gives offsets (32, 88); a video
			// larger than the canvas gets negative offsets.
			int x = (cw - vw) / 2;
			int y = (ch - vh) / 2;
			m_videoControl.setDisplayLocation(x, y);

			// The command exists only on success. The FIRE key path can still reach run, which
			// checks m_player.
			m_captureCommand = new Command("Capture", Command.SCREEN, 1);
			addCommand(m_captureCommand);

			m_previewScreen = new PreviewScreen(this);

		} catch (IOException e) {
			releasePlayer();
			m_errorTitle = "IOException:";
			m_errorMessage = e.getMessage();
		} catch (MediaException e) {
			releasePlayer();
			m_errorTitle = "MediaException:";
			m_errorMessage = e.getMessage();
		} catch (SecurityException e) {
			releasePlayer();
			m_errorTitle = "SecurityException";
			m_errorMessage = e.getMessage();
		}
	}

	/**
	 * Can be called repeatedly; a later call only clears fields that are already null.
	 */
	public void releasePlayer() {
		if (m_player != null) {
			m_player.close();
			m_player = null;
		}
		m_videoControl = null;
	}

	/**
	 * Repaints the grey backdrop; error text is drawn only when a title was recorded.
	 */
	public void paint(GraphicsWrapper g) {
		// Clear the background
		g.setColor(0xc0c0c0);
		g.fillRect(0, 0, getWidth(), getHeight());

		if (m_errorTitle != null) {
			g.setColor(0x000000);
			g.drawString(m_errorTitle, 1, 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(m_errorMessage, 1, 1 + g.getFont().getHeight(),
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public synchronized void start() {
		if (m_player == null)
			return;
		// m_started keeps start and stop paired. If starting throws, it stays false and the error
		// is kept for paint.
		if (m_started)
			return;

		try {
			m_player.start();
			m_videoControl.setVisible(true);
			m_started = true;
		} catch (MediaException e) {
			m_errorTitle = "Mediaexception:";
			m_errorMessage = e.getMessage();
		} catch (SecurityException e1) {
			m_errorTitle = "SecurityException";
			m_errorMessage = e1.getMessage();
		}
	}

	public synchronized void stop() {
		if (m_player == null)
			return;
		if (!m_started)
			return;

		try {
			m_videoControl.setVisible(false);
			m_player.stop();
		} catch (MediaException e) {
			m_errorTitle = "MediaException:";
			m_errorMessage = e.getMessage();
		}
		// Cleared even if stopping threw, so a later start tries again.
		m_started = false;
	}

	// CommandListener
	public void commandAction(Command c, Displayable s) {
		if (c == m_backCmd) {
			stop();
			releasePlayer();
			Display.getDisplay(RalveniaBrowser.getMidlet()).setCurrent(
					PageEngine.getHost());

		} else if (c == m_captureCommand) {
			startCapture();
		}
	}

	public final void refresh() {
	}

	public final void handleKeyRepeated(int k) {
	}

	public final void handleKeyPressed(int keyCode) {
		int cmd = getGameAction(keyCode);
		if (cmd == FIRE) {
			startCapture();
		}
	}

	private synchronized void startCapture() {
		if (!m_capturing) {
			m_capturing = true;
			new Thread(this).start();
		}
	}

	public void run() {
		if (m_player != null) {
			try {
				// Get the image snapshot as raw bytes.
				byte[] captureData = m_videoControl.getSnapshot("encoding=png");

				// Stop the preview and display the snapshot.
				stop();
				m_previewScreen.showSnapshot(captureData);
				Display display = Display.getDisplay(RalveniaBrowser.getMidlet());
				display.setCurrent(m_previewScreen);
				// A successful capture clears any earlier error, so this canvas shows no stale
				// message later.
				m_errorTitle = null;
			} catch (MediaException me) {
				m_errorTitle = "MediaException:";
				m_errorMessage = me.getMessage();
				// Failures stay on this canvas and repaint to show the error.
				repaint();
			} catch (SecurityException e) {
				m_errorTitle = "SecurityException";
				m_errorMessage = e.getMessage();
				repaint();
			}
		}
		m_capturing = false;
	}
}
