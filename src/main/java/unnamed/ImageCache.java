/*
 * Maps image addresses to ImageHolder objects and keeps every stored entry in insertion order, so
 * trim can drop them in one sweep. getImage returns a cached image at once; otherwise it caches a
 * placeholder from resolveImage and posts a LoadTask for the address. putImage and cacheBytes
 * store images under a given key.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class ImageCache
{
	public PageEngine m_browser;
	public static ImageHolder emptyImage = null;
	private Hashtable cache;
	private NodeList recentQueue;

	public ImageCache(PageEngine pageengine, PageContext pagecontext)
	{
		cache = new Hashtable();
		recentQueue = new NodeList();
		m_browser = pageengine;
		emptyImage = ImageHolder.createBlank(1, 1);
	}

	/**
	 * Thresholds start at 95 by 96 and shrink by 20 per step, and the first pair that both sides
	 * exceed picks thumbimage_(5 - step): 100 by 100 picks 5, and 60 by 60 picks 3. Smaller sizes
	 * fall back to thumbimage_1.
	 */
	private static Uri chooseThumbnail(int width, int height)
	{
		int currentDensity = 1;
		int maxWidth = 95;
		int maxHeight = 96;
		Uri thumbRef = new Uri((new StringBuffer()).append("jar://img/thumbimage_").append(String.valueOf(currentDensity)).append(".png").toString());
		for(int steps = 0; steps < 5; steps++)
		{
			if(maxWidth < width && maxHeight < height)
			{
				thumbRef = new Uri((new StringBuffer()).append("jar://img/thumbimage_").append(String.valueOf(5 - steps)).append(".png").toString());
				break;
			}
			maxWidth = 95 - 20 * (steps + 1);
			maxHeight = 96 - 20 * (steps + 1);
		}

		return thumbRef;
	}

	/**
	 * Elements without state bit 0x10 get the blank image. An empty text at child 13 also means
	 * blank, while a non-empty one is looked up in the cache or fetched. With no result, a jar
	 * thumbnail sized to the element is used and cached under its jar address, and the blank image
	 * is used if even that fails.
	 */
	private ImageHolder resolveImage(Widget elem)
	{
		ImageHolder resolved = null;
		if((elem.stateFlags & 0x10) != 16)
			return emptyImage;
		String imageRef;
		if((imageRef = elem.getChildText(13)) != null && imageRef.length() == 0)
			resolved = emptyImage;
		else
		if(imageRef != null && imageRef.length() > 0)
		{
			Uri imageUri = new Uri(imageRef);

			CachedImage cached;
			if((cached = (CachedImage)cache.get(imageUri)) != null)
				resolved = cached.image;
			else
				try
				{
					if((resolved = m_browser.fetchResource(imageUri)) != null)
						storeImage(imageUri, resolved).dirty = true;
				}
				catch(IOException _ex) { }
		}
		if(resolved == null)
		{
			Uri thumbKey = chooseThumbnail(elem.width, elem.height);
			CachedImage cachedThumb;
			if((cachedThumb = (CachedImage)cache.get(thumbKey)) != null)
				resolved = cachedThumb.image;
			else
				try
				{
					(resolved = m_browser.openJarResource(thumbKey)).dirty = true;
					storeImage(thumbKey, resolved);
				}
				catch(IOException _ex)
				{
					resolved = emptyImage;
				}
		}
		return resolved;
	}

	public final boolean isStale(Uri key)
	{
		CachedImage cached;
		// Reports true only for a cached image whose dirty flag is clear; freshly fetched images
		// and thumbnails are marked dirty.
		return (cached = (CachedImage)cache.get(key)) == null ? false : !cached.image.dirty;
	}

	public final ImageHolder getImage(Uri imageUri, Widget elem)
	{
		if(imageUri == null || m_browser == null)
			return null;
		CachedImage cached;
		if((cached = (CachedImage)cache.get(imageUri)) != null)
			return cached.image;
		ImageHolder resolved = storeImage(imageUri, resolveImage(elem));
		m_browser.post(new LoadTask(imageUri, this), 12);
		return resolved;
	}

	public final ImageHolder storeImage(Uri key, ImageHolder image)
	{
		// A null image is cached as the blank one. Each call appends a queue entry, so storing the
		// same key twice leaves two entries for trim, and each call also flags the document.
		ImageHolder toStore = image != null ? image : emptyImage;
		CachedImage entry = new CachedImage(toStore, key);
		cache.put(key, entry);
		recentQueue.append(entry);
		m_browser.document.flagged = true;
		return toStore;
	}

	public final void trim()
	{
		// Only the entries present at the start are removed; blank-image entries leave the queue
		// but stay in the table.
		int initialSize = recentQueue.size;
		for(int i = 0; i < initialSize; i++)
		{
			CachedImage oldEntry;
			if((oldEntry = (CachedImage)recentQueue.removeFirst()) != null && oldEntry.image != emptyImage)
				cache.remove(oldEntry.imageKey);
		}

		System.gc();
	}

	public final void cacheBytes(Uri imageKey, byte[] imageData)
	{
		if(imageData == null || imageData.length == 0)
			return;
		try
		{
			// A decode that runs out of memory leaves no entry.
			putImage(imageKey, ImageHolder.loadImageBytes(imageData, 0, imageData.length));
		}
		catch(OutOfMemoryError _ex) { }
	}

	public final void putImage(Uri imageKey, ImageHolder image)
	{
		if(imageKey == null)
			return;
		else
		{
			storeImage(imageKey, image);
			return;
		}
	}
}
