package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ralvenia.RalveniaBrowser;

/**
 * Shows the camera snapshot and offers to send it (PNG upload to the upload
 * servlet) or to take another one.
 */
public final class PreviewScreen extends KeyMapper implements CommandListener {

	private final CameraCanvas m_camera;

	private final Command m_sendCmd;
	private final Command m_retakeCmd;

	private byte[] m_png = null;
	private ImageHolder m_image = null;

	public PreviewScreen(CameraCanvas camera) {
		m_camera = camera;

		m_sendCmd = new Command("Send", Command.OK, 1);
		m_retakeCmd = new Command("Retake", Command.BACK, 1);
		addCommand(m_sendCmd);
		addCommand(m_retakeCmd);
		setCommandListener(this);
	}

	/**
	 * png must not be null, since its length is read.
	 */
	public void showSnapshot(byte[] png) {
		m_png = png;
		m_image = ImageHolder.loadImageBytes(png, 0, png.length);
		repaint();
	}

	public void paint(GraphicsWrapper g) {
		g.setColor(0xc0c0c0);
		g.fillRect(0, 0, getWidth(), getHeight());

		if (m_image != null) {
			g.drawImage(m_image, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(0x000000);
			g.drawString("No snapshot", 1, 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void refresh() {
		repaint();
	}

	public final void handleKeyPressed(int keyCode) {
		if (getGameAction(keyCode) == FIRE) {
			send();
		}
	}

	/**
	 * Left empty so a held FIRE sends only once.
	 */
	public final void handleKeyRepeated(int keyCode) {
	}

	// CommandListener
	public void commandAction(Command c, Displayable s) {
		if (c == m_sendCmd) {
			send();
		} else if (c == m_retakeCmd) {
			retake();
		}
	}

	/** Posts the PNG upload to the engine and returns to the browser. */
	private void send() {
		// No snapshot, or one already sent: nothing to upload.
		if (m_png == null)
			return;

		PageEngine engine = PageEngine.instance;
		Vector images = new Vector();
		images.addElement(m_png);
		PngUploadListener listener = new PngUploadListener(
				m_camera.m_submission, engine.document, images);
		engine.post(new TypedKey(listener, new HttpRequest(new Uri(
				AppConfig.getUploadServletUrl()), engine), 8), 11);

		// Cleared so a second FIRE or Send cannot upload the same snapshot again.
		m_png = null;
		m_image = null;
		// The camera player is released before the browser is shown again.
		m_camera.releasePlayer();
		Display.getDisplay(RalveniaBrowser.getMidlet()).setCurrent(
				PageEngine.getHost());
	}

	/** Goes back to the live camera preview. */
	private void retake() {
		// The shown snapshot stays in m_png until a new one replaces it.
		Display.getDisplay(RalveniaBrowser.getMidlet()).setCurrent(m_camera);
		m_camera.start();
	}
}
