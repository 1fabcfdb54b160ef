/*
 * Draws an image whose source comes from a binding or an anchor's text, fitting it in the widget
 * less a 2-pixel border on each side. fetchImage loads the image from a jar path or through the
 * configured image servlet, with the inner size added as query parameters. process keeps the label
 * text current from the handler and refetches the image once bound state changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * <p>Widget that displays a simple image region in the user interface. The value of this
 * object contains the image source URI. The image is aligned inside the widget bounds by its
 * horizontal and vertical alignment attributes.</p>
 */
public final class ImageItem extends Widget {
	public ImageItem(final PageContext screen, final int id) {
		super(screen, id, 2);
	}

	public final void paint(final GraphicsWrapper gwrapper) {
		super.paint(gwrapper);
		final ImageHolder image;
		final String imageUrl = getValue();
		if ((image = fetchImage(imageUrl)) != null) {
			// A missing attribute reads as Integer.MIN_VALUE and falls back to 64, which sets
			// neither alignment bit, so the image sits at the top-left.
			int hAlign = findIntValue(32837);
			if (hAlign == Integer.MIN_VALUE) {
				hAlign = 64;
			}
			int vAlign = findIntValue(32838);
			if (vAlign == Integer.MIN_VALUE) {
				vAlign = 64;
			}
			int xPos = x + 2;
			int yPos = y + 2;
			int w = width - 4;
			int h = height - 4;
			// A dirty image is forced to the centre, and the box is cut at the screen's preferred
			// size so centring uses only the visible area.
			if (image.dirty) {
				// Centered, clipped to the screen area.
				hAlign = 128;
				vAlign = 128;
				final int pw = Screen.getPreferredWidth();
				final int ph = Screen.getPreferredHeight();
				if (xPos + w > pw) {
					w = pw - xPos;
				}
				if (yPos + h > ph) {
					h = ph - yPos;
				}
			}
			if ((hAlign & 0x80) != 0) {
				// Bit 0x80 centres: for w = 100 and an image 40 wide, xPos moves by 30; bit 0x100
				// instead moves it to the far edge.
				xPos += (w - image.width) >> 1;
			} else if ((hAlign & 0x100) != 0) {
				xPos += w - image.width;
			}
			if ((vAlign & 0x80) != 0) {
				yPos += (h - image.height) >> 1;
			} else if ((vAlign & 0x100) != 0) {
				yPos += h - image.height;
			}
			gwrapper.drawImage(image, xPos, yPos, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final void process(
			final FormElement parent,
			final ViewState state,
			final CompactHashMap map,
			final int flags) {
		if (hasBinding()) {
			super.process(parent, state, map, flags);
			// The image is loaded again only when bit 0x80 of stateFlags is set after the
			// superclass processed the binding.
			if ((stateFlags & 0x80) == 128) {
				fetchImage(getValue());
			}
		} else {
			if (handler != null) {
				if ((flags & 1) != 0) {
					// With flag bit 1 set, the pending nodes are dropped and the label is not
					// re-evaluated.
					pendingNodes = null;
				} else {
					int actionFlags;

					if (((actionFlags = adjustFlags(parent, flags)) & 0x2e) != 0
							|| TextUtil.containsAny(map, pendingNodes)) {
						parent.formFlags &= ~0x400;
						parent.writeTo(state);
						state.listener = this;
						setLabelText(((ValueProvider) handler).evaluateString(state));
					}
				}
			}
			propagate(parent, state, map, flags);
		}
	}

	public final boolean acceptsValue(final int c) {
		return false;
	}

	public final boolean hasContent() {
		return false;
	}

	public final void ensureInitialized() {
		super.ensureInitialized();
		fetchImage(getValue());
	}

	public final String getValue() {
		if (hasBinding()) {
			return super.getValue();
		} else {
			final Node a = TextUtil.findAnchor(this);
			if (a != null) {
				return a.getText();
			}
		}
		return "";
	}

	public final int getDefaultSize(final int attrKey) {
		if (getId() == 32771 || getId() == 32812) {
			if (attrKey == 32828) {
				return 15;
			} else if (attrKey == 32829) {
				return 16;
			}
		}
		return super.getDefaultSize(attrKey);
	}

	private ImageHolder fetchImage(final String imgUrl) {
		if ((imgUrl != null)
				&& (imgUrl.length() > 0)) {
			// The drawable area is the size minus 4, so anything narrower or lower than 4 pixels
			// yields no image.
			if ((width < 4)
					|| (height < 4)) {
				return null;
			}
			if ((getId() == 32771 || getId() == 32812)
					|| imgUrl.startsWith("jar")) {
				return loadImage(imgUrl);
			} else {
				return loadImage(buildUrl(document.createBinding(imgUrl)));
			}
		}
		return null;
	}

	private String buildUrl(final Uri implUri) {
		final StringBuffer strBuf = new StringBuffer();

		strBuf.append(AppConfig.getImageServletUrl());
		strBuf.append(implUri.toString());
		// The separator depends on whether the URI already has a query; a 100 by 50 widget adds
		// width=96&height=46.
		if (strBuf.toString().indexOf('?') == -1) {
			strBuf.append("?width=");
		} else {
			strBuf.append("&width=");
		}
		strBuf.append(width - 4);
		strBuf.append("&height=");
		strBuf.append(height - 4);
		return strBuf.toString();
	}
}
