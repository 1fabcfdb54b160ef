package unnamed;

import java.util.TimerTask;

public final class ZClosure extends TimerTask
{
	private final ItemBase owner;
	
	public ZClosure(ItemBase owner)
	{
		this.owner = owner;
	}

	/**
	 * Forwards the timer tick to the owner.
	 */
	public final void run()
	{
		ItemBase.tick(this.owner);
	}
}
