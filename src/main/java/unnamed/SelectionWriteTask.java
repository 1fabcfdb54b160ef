package unnamed;

import java.util.TimerTask;

public final class SelectionWriteTask extends TimerTask
{
	private final ItemBase owner;
	
	public SelectionWriteTask(ItemBase owner)
	{
		this.owner = owner;
	}

	/**
	 * Forwards the timer tick to the owner.
	 */
	public final void run()
	{
		// Runs on the Timer's thread, not the UI thread.
		ItemBase.writeSelection(this.owner);
	}
}
