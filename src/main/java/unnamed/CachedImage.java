/*
 * Holds an ImageHolder together with the Uri that identifies it, in a LinkedNode subclass.
 */
package unnamed;

public final class CachedImage extends LinkedNode
{
    public ImageHolder image;
    public Uri imageKey;

    public CachedImage(ImageHolder imageholder, Uri uri)
    {
	image = imageholder;
	imageKey = uri;
    }


}
