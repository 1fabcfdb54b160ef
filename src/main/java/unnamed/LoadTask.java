/*
 * Fetches one image through an HttpRequest and hands the result, or null, to the ImageCache.
 * cancel() can close the live request from another thread.
 */
package unnamed;

import java.io.IOException;

public final class LoadTask
{
	public Uri request;
	public ImageCache listener;
	public HttpRequest loader;

	public LoadTask(Uri e, ImageCache image_cache)
	{
		request = e;
		listener = image_cache;
	}

	/**
	 * Загружает изображение и передает его в кэш
	 */
	public final void load()
	{
		ImageHolder img = null;
		PageEngine browser = listener.m_browser;
		boolean trying_once_more = false;
		try
		{
			for (;;)
			{
				try
				{
					// loader is set and cleared under this object's lock, so cancel() sees either
					// the running request or null.
					synchronized (this)
					{
						loader = new HttpRequest(request, browser);
					}
					img = ContentLoader.loadResource(loader);
					// Загрузка завершилась, отменять больше нечего
					synchronized (this)
					{
						loader = null;
						break;
					}
				}
				catch (OutOfMemoryError oom)
				{
					// On the first memory failure the cache is trimmed and the load retried once.
					// A second failure stops with img still null.
					if (!trying_once_more)
					{
						listener.trim();
						trying_once_more = true;
					}
					else
					{
						break;
					}
				}
			}
		}
		catch (IOException e)
		{}
		// Reached after success, an IOException or a second memory failure. In the last two cases
		// img is null.
		listener.storeImage(request, img);
		Screen.dispatchEvent();
	}

	/**
	 * Отменяет текущую операцию загрузки
	 */
	public final synchronized void cancel()
	{
		if (loader != null)
		{
			loader.closeStreams();
			loader = null;
		}
	}
}
