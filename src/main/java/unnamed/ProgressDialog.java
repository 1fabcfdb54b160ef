package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * Progress Dialog.
 *         <br>
 *         Shows an animated progress indicator together with a label.
 */
public final class ProgressDialog
{
	/**
	 * Single shared dialog, created lazily by getInstance().
	 */
	private static ProgressDialog instance;

	public boolean running = false;
	
	/** 
	 * Animation Timer. Is used to animate the progress bar icon.
	 */
	private Timer timer = null;

	/** 
	 * Index of the current animation frame.
	 */
	private int frameIndex;

	private String label;

	public BrowserView screen;

	private int backgroundColor = 0xFFFFFF;

	private int borderColor = 0x000000;

	private ImageHolder serverIcon = null;

	private int progressColor = 0xD4D4E5;

	private static ImageHolder[] frames;

	private boolean drawn = false;

	private int positionY;

	private int positionX;



	/**
	 * Hidden constructor.
	 */
	private ProgressDialog()
	{
	}


	/**
	 * Gets the progress dialog instance.
	 * If the progress dialog doesn't exists, it will be created.
	 */
	public final static ProgressDialog getInstance()
	{
		if (instance == null)
		{
			instance = new ProgressDialog();
		}

		return instance;
	}

	
	public final static void attach(BrowserView screen) {
		ProgressDialog p = getInstance();

		p.screen = screen;

		// Place the dialog at the bottom of the screen, centered horizontally:
		p.positionY = p.screen.getHeight() - 1 - 60 - 3;
		// The panel is 140 wide. With a 240-pixel screen, X is (240 - 140) / 2 = 50.
		p.positionX = (p.screen.getWidth() - (140 /* width */ + 0)) / 2;
	}

	/**
	 * Sets the label of the progress bar.
	 * 
	 * @param label
	 */
	public final void setLabel(String label)
	{
		if (label != null)
		{
			this.label = label;
		}
		else
		{
			this.label = "Please wait";
		}
		
		// Forces the panel, and with it the new label, to be repainted on the next draw.
		this.drawn = false;
	}

	/**
	 * Runs the timer to animate the progress bar.
	 */
	public final void start()
	{
		if (!this.running)
		{
			/* Update the flag. */
			this.running = true;
			
			// The screen stays in this mode while the dialog runs; stop() sets it back to true.
			this.screen.updating = false;
			this.loadFrames();

			/* Create the timer and start the timer task. */
			if (this.timer == null)
			{
				this.timer = new Timer();
				// Created only once per run. The first tick comes at once, then one every 333 ms,
				// about three frames per second.
				this.timer.schedule(new TimerTask()
				{
					public final void run()
					{
						/* Move to next frame, in one write: a paint never sees an index past the last. */
						int next = frameIndex + 1;
						frameIndex = (frames != null && next >= frames.length) ? 0 : next;

						screen.refresh();
						screen.serviceRepaints();
					}
				},
				0,
				333 //newFrame is every 333 ms.
				);
			}
		}
	}

	/**
	 * Loads the internal images.
	 */
	private final void loadFrames()
	{
		/* Load the server icon. */
		if (this.serverIcon == null)
		{
			try
			{
				this.serverIcon = ImageHolder.loadImage(this.getClass().getResourceAsStream("/img/sys_server.png"));
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
			}
		}

		// Frames are static and shared by all uses. stop() clears them, so each start() loads them
		// again.
		if (frames == null || frames.length != 8)
		{
			frames = new ImageHolder[8];

			/* Load the progress dialog frames. */
			try
			{
				// An IOException ends the loop, and later frames stay null; draw() skips a null
				// frame.
				for (int frame = 0, leng = frames.length; frame < leng; frame++)
				{
					StringBuffer fileUrl = new StringBuffer("/img/progress_");

					fileUrl.append(frame + 1);
					fileUrl.append(".png");

					ImageHolder image = ImageHolder.loadImage(this.getClass().getResourceAsStream(fileUrl.toString()));
					frames[frame] = image;
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Stops the timer.
	 */
	public final synchronized void stop()
	{
		this.running = false;
		this.label = null;

		if (this.timer != null)
		{
			this.timer.cancel();
			this.timer = null;
		}
		this.screen.updating = true;

		frames = null;
		this.drawn = false;
		
		this.screen.refresh();
	}

	/**
	 * Draw the progress dialog.
	 * @param g
	 */
	public final void draw(GraphicsWrapper g, boolean animationOnly, boolean forceRefresh)
	{
		// Nothing is drawn until attach() and start() have run and the current frame is loaded.
		if (this.screen != null && frames != null && frames[frameIndex] != null)
		{
			ImageHolder currentFrame = frames[frameIndex];

			if (!animationOnly)
			{
				this.drawPanel(g, forceRefresh || !drawn);
			}

			// 70 is half the panel width, so the frame sits centred in the panel.
			g.drawImage(currentFrame, this.positionX + 70, this.positionY + 42, Graphics.HCENTER | Graphics.VCENTER);

			drawn = true;
		}
	}

	private void drawPanel(GraphicsWrapper g, boolean forceRefresh) {
		/* Draw the dialog panel with the server icon and the label. */
		if (forceRefresh)
		{
			Screen.drawFrame(g, 0, 0, screen.getWidth(), screen.getHeight());
			
			BrowserView.applyColor(g, this.backgroundColor);
			g.fillRect(this.positionX, this.positionY, 140, 63);
			
			BrowserView.applyColor(g, this.borderColor);
			g.drawRect(this.positionX, this.positionY, 140, 63);
			
			BrowserView.applyColor(g, this.progressColor);
			// 136 = 140 minus a 2-pixel inset on each side. The strip is 21 pixels high.
			g.fillRect(this.positionX + 2, this.positionY + 2, 136, 18 + 3);
			g.drawImage(this.serverIcon, positionX + 3, positionY + 3, Graphics.LEFT | Graphics.TOP);
			
			this.screen.font = this.screen.getFont(0, 0);
			
			// stop() sets the label to null, so fall back to the default text.
			this.label = this.label == null ? "Please wait" : this.label;
			this.screen.drawString(g, this.label, this.positionX + 5 + serverIcon.width, positionY + 3, Graphics.LEFT | Graphics.TOP, 0, 0);
		}
	}


}
