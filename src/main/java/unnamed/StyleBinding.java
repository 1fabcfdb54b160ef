package unnamed;

public final class StyleBinding extends LinkedNode
{
    public ImageHolder image;
    public Uri imageKey;

    public StyleBinding(ImageHolder imageholder, Uri uri)
    {
	image = imageholder;
	imageKey = uri;
    }


}
