/*
 * Wraps an MIDP Image together with its width and height, created blank at a given size or decoded
 * from a stream or a byte range through static factories. The factories copy the size from the
 * decoded image, so the fields match the image they hold.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageHolder {
    
    public Image image;
    public int width;
    public int height;
    public boolean dirty = false;

    /* Create a new image wrapper */
    private ImageHolder() {
    }
    
    /* Construct a new, blank image */
    public static ImageHolder createBlank(int width, int height) {
        // image wrapper
        return new ImageHolder(width, height);
    }
    
    /**
     * Construct a new, blank image.
     *
     * @param width   Image width.
     * @param height  Image height.
     */
    
    private ImageHolder(int width, int height) {
        // Blank images made this way are mutable, so they can be drawn into.
        this.image = Image.createImage(width, height);
        this.width = width;
        this.height = height;
    }
    
    /**
     * Any failure while decoding, errors included, is swallowed and reported as a null image.
     */
    private static Image decodeImage(byte[] buffer, int offset, int length) {
        
        Image image = null;
        try {
            image = Image.createImage(buffer, offset, length);
        } catch (Throwable t) {
        }

        return image;
    }
    
    /* Load an image from a stream.
     */
    public static ImageHolder loadImage(InputStream in) throws IOException {
        
        ImageHolder holder;
        holder = new ImageHolder();
        holder.image = Image.createImage(in);
        // A null image gives a null holder, so callers must check the result.
        if (holder.image == null) {
            return null;
        }

        holder.width = holder.image.getWidth();
        holder.height = holder.image.getHeight();
        return holder;
    }

    /** Load image from a buffer */
    public static ImageHolder loadImageBytes(final byte[] bytes, final int offset, final int length) {
        ImageHolder holder;
        holder = new ImageHolder();
        // Undecodable bytes never throw here; they give null through decodeImage.
        holder.image = decodeImage(bytes, offset, length);
        if (holder.image == null) {
            return null;
        }
        
        holder.width = holder.image.getWidth();
        holder.height = holder.image.getHeight();
        return holder;
    }
}
