/*
 * Closes a request's streams, then tells the key's owner, if any, that loading finished.
 */
package unnamed;

public final class CloseTask implements Runnable
{
	private HttpRequest worker;
	private TypedKey target;

	public CloseTask(HttpRequest x, TypedKey p)
	{
		worker = x;
		target = p;
	}

	public final void run()
	{
		worker.closeStreams();
		if (target.owner != null)
			target.owner.onFinished();
	}
}
