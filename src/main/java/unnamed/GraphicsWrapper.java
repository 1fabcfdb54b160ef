package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wrapper of javax.microedition.lcdui.Graphics
 */
public final class GraphicsWrapper
{
	/**
	 * Wrapped graphics object
	 */
	private Graphics graphics;

	/**
	 * Translation the wrapped Graphics had when wrap() was called; only wrap() sets it, so
	 * getTranslateX() - originX gives the shift added since wrapping.
	 */
	public int originX = 0;

	public int originY = 0;

	/**
	 * Draws a region of the image without transformation.
	 * 
	 * @param src
	 * @param x_src
	 * @param y_src
	 * @param width
	 * @param height
	 * @param x_dest
	 * @param y_dest
	 * @param anchor
	 */
	public final void drawRegion(ImageHolder src, int x_src, int y_src,
			int width, int height, int x_dest, int y_dest, int anchor)
	{
		// TRANS_NONE copies the region as is, with no rotation or mirroring.
		this.graphics.drawRegion(src.image, x_src, y_src, width, height, Sprite.TRANS_NONE, x_dest, y_dest, anchor);
	}

	/**
	 * Draws the specified image
	 * @param image
	 * @param x
	 * @param y
	 * @param anchor
	 */
	public final void drawImage(ImageHolder image, int x, int y, int anchor)
	{
		this.graphics.drawImage(image.image, x, y, anchor);
	}

	/**
	 * Sets the current graphics font and returns the previous one.
	 */
	public final FontWrapper setFont(FontWrapper font)
	{
		// A null font throws NullPointerException here, before the current font is changed.
		Font fontInner = font.font;
		// The old font is read before the new one is set, so passing the returned wrapper back
		// restores it.
		Font previous = this.graphics.getFont();
		this.graphics.setFont(fontInner);

		// Each call returns a new wrapper, so two results never compare equal with ==.
		return new FontWrapper(previous);
	}

	/**
	 * Gets the current graphics font
	 */
	public final FontWrapper getFont()
	{
		return new FontWrapper(this.graphics.getFont());
	}
	
	/**
	 * Sets the current color by RGB values in 0xRRGGBB format, 
	 * where the most significant byte is ignored. The color is being set in the default color space.
	 */
	public final void setColor(int rgb)
	{
		this.graphics.setColor(rgb);
	}

	/**
	 * Gets the current color in 0xRRGGBB format, where the most significant byte, 
	 * specified by 0xFF000000 bit mask, is ignored.
	 */
	public final int getColor()
	{
		return this.graphics.getColor();
	}

	/**
	 * Draws a line between the coordinates (x1, y1) and (x2, y2) using
	 * the current color and Stroke style.
	 */
	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		this.graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Gets the X attribute of the current translation for this 
	 * Graphics object, which is always relative to the default 
	 * translation of the original encapsulated object, whatever 
	 * that is. Hence the absolute translation of a Graphics object 
	 * can have nonzero values even before the translate(int, int) 
	 * method is called for the first time.
	 */
	public final int getTranslateX()
	{
		return this.graphics.getTranslateX();
	}

	/**
	 * Gets the Y attribute of the current translation for this Graphics 
	 * object, which is always relative to the default translation of the 
	 * original encapsulated object, whatever that is. Hence the absolute 
	 * translation of a Graphics object can have nonzero values even before 
	 * the translate(int, int) method is called for the first time.
	 */
	public final int getTranslateY()
	{
		return this.graphics.getTranslateY();
	}

	/**
	 * Sets the current color by RGB values in default color space.
	 */
	public final void setColor(int red, int green, int blue)
	{
		this.graphics.setColor(red, green, blue);
	}

	/**
	 * Wraps a graphics object
	 * @param g The graphics object to wrap
	 * 
	 * @return this wrapper
	 */
	public final GraphicsWrapper wrap(Graphics g)
	{
		// The same wrapper is reused for each Graphics; the origin must be read here, before any
		// caller translates.
		this.graphics = g;
		this.originX = g.getTranslateX();
		this.originY = g.getTranslateY();

		return this;
	}

	public final void clipRect(int x, int y, int width, int height)
	{
		this.graphics.clipRect(x, y, width, height);
	}

	public final void drawRect(int x, int y, int width, int height)
	{
		this.graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height)
	{
		this.graphics.fillRect(x, y, width, height);
	}

	public final void drawString(String str, int x, int y, int anchor)
	{
		this.graphics.drawString(str, x, y, anchor);
	}

	public final int getClipHeight()
	{
		return this.graphics.getClipHeight();
	}

	public final int getClipWidth()
	{
		return this.graphics.getClipWidth();
	}

	public final int getClipX()
	{
		return this.graphics.getClipX();
	}

	public final int getClipY()
	{
		return this.graphics.getClipY();
	}

	public final void setClip(int x, int y, int width, int height)
	{
		this.graphics.setClip(x, y, width, height);
	}

	public final void translate(int x, int y)
	{
		this.graphics.translate(x, y);
	}

	public final void  clipAndTranslateUp(int clipX, int clipY, int clipWidth, int clipHeight, int translateHeight)
	{
		// The clip is set in the coordinates in force before the shift. A translateHeight of zero
		// or less leaves the translation alone.
		graphics.setClip( clipX, clipY, clipWidth, clipHeight );
		if ( translateHeight > 0 )
			graphics.translate(0 , -translateHeight); //need to translate upper, else, shift down.
	}

	public final void  translateAndClip(int clipX, int clipY, int clipWidth, int clipHeight, int translateHeight)
	{           
		// Translates first, so the clip is in the shifted coordinates. This undoes the shift made
		// by clipAndTranslateUp with the same height.
		if ( translateHeight > 0 )
			graphics.translate(0 , translateHeight);
		graphics.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

}
