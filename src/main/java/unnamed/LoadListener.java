package unnamed;

/**
 * Each load callback gets the TypedKey of its load; onFinished gets no key.
 */
public interface LoadListener
{
	// start load
	public void onLoadStarted(TypedKey p);

	// load done with a result
	public void onResult(Object result, TypedKey p);

	// load failed
	public void onError(TypedKey p);

	// loading finished
	public void onFinished();
}
