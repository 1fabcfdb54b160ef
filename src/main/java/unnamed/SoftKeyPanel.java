package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Widget which handles actions toward three softkeys (left, middle and right).
 * Each softkey holds a stack of buttons; the top button of a stack is painted
 * and its action is executed when the related key or command is selected by
 * the user.
 */
public final class SoftKeyPanel extends Widget {

	/**
	 * commandAction maps softKey1Command to the left stack (index 0) and softKey2Command to the
	 * right stack (index 2).
	 */
	private static Command softKey1Command;
	private static Command softKey2Command;
	// All items that are set.
	private StateStack[] softKeys = null;
	// Listener of this object.
	private BrowserView listener;
	// Indicates the enable status.
	private boolean enabled = true;

	/**
	 * Constructor of the <code>SoftKeyPanel</code> object; fills it with empty
	 * stacks, one for each softkey.
	 * @param screen Screen handler of the page that is being executed.
	 */
	public SoftKeyPanel(final PageContext screen) {
		super(screen, 32777, 2);
		// Index 0 is the left key, 1 the middle and 2 the right. Every slot always holds a stack,
		// so peek needs no null check.
		softKeys = new StateStack[3];
		for (int c = 0, length = softKeys.length; c < length; c++) {
			softKeys[c] = new StateStack();
		}
	}

	/**
	 * Sets the listener for this class.
	 * @param listener Listener of this object.
	 */
	public final void setListener(final BrowserView listener) {
		this.listener = listener;
		this.listener.attach(this);
	}

	/**
	 * Returns false since this item does not have any content.
	 * @return false, anyway.
	 */
	public final boolean hasContent() {
		return false;
	}

	/**
	 * Adds items for each to the corresponding indexes, 0 to 2.
	 * @param keys as new items set.
	 */
	public final synchronized void setItems(final BackButton[] keys) {
		// keys must have at least three entries. A null entry leaves its slot unchanged, and a
		// button that is already on top is not pushed twice.
		for (int c = 0, length = softKeys.length; c < length; c++) {
			if (keys[c] != null && keys[c] != softKeys[c].peek()) {
				softKeys[c].push(keys[c]);
			}
		}
	}

	/**
	 * Removes items for corresponding indexes.
	 * @param keys to remove.
	 */
	public final synchronized void removeItems(final BackButton[] keys) {
		for (int c = 0, length = softKeys.length; c < length; c++) {
			// A button is popped only while it is the top of its stack. A button lower in the
			// stack stays where it is.
			if (keys[c] != null && keys[c] == softKeys[c].peek()) {
				softKeys[c].pop();
			}
		}
	}

	/**
	 * Adds an item for the given index.
	 * @param index of the softkey.
	 * @param key to add.
	 */
	public final synchronized void setItem(final int index, final BackButton key) {
		if ((index >= 0) && (index < softKeys.length) && (key != null)
				&& (key != softKeys[index].peek())) {
			softKeys[index].push(key);
		}
	}

	/**
	 * Removes an item located in the given index.
	 * @param index of the element to be removed.
	 * @return removed item.
	 */
	public final synchronized BackButton getItem(final int index) {
		// Pops, so the returned button is no longer on the stack. An index outside 0 to 2 returns
		// null and changes nothing.
		BackButton result = null;
		if ((index >= 0) && (index < softKeys.length)) {
			result = softKeys[index].pop();
		}
		return result;
	}

	/**
	 * Processes the softkey codes: -6 runs the left softkey, -7 the right one,
	 * if the button has text.
	 * @param triggeringKey key code to process.
	 * @return true if this item handles the key value.
	 */
	public final boolean acceptsValue(final int triggeringKey) {
		if (!enabled) {
			return false;
		}
		boolean result = false;
		BackButton button = null;
		// Only -6 (left) and -7 (right) are handled; the middle key has no key code here. A button
		// without text does not consume the key.
		switch (triggeringKey) {
			case -7:
				button = softKeys[2].peek();
				break;
			case -6:
				button = softKeys[0].peek();
				break;
		}
		if ((button != null) && button.hasText()) {
			button.onAction();
			result = true;
		}
		return result;
	}

	/**
	 * Lays out each softkey item in panel: the left one at x = 10, the right one
	 * near the right screen edge, and the middle one between them.
	 */
	public final void layout(final int x, final int y, final int width, final int height) {
		setBounds(x, y, width, height);
		// Side keys are 79 wide with a 10 pixel margin. On a 240 wide screen rightX is 150, and
		// the middle key starts at 90 with width 59.
		final short keyWidth = 79;
		final short rightX = (short) (Screen.getPreferredWidth() - 10 - 80);
		softKeys[0].setBounds(10, y, keyWidth, height);
		softKeys[1].setBounds(90, y, rightX - 90 - 1, height);
		softKeys[2].setBounds(rightX, y, keyWidth, height);
	}

	/**
	 * Draws soft key elements, if enabled.
	 */
	public final void paint(final GraphicsWrapper g) {
		super.paint(g);
		if (enabled) {
			for (int c = 0; c < softKeys.length; c++) {
				paintKey(softKeys[c], g);
			}
		}
	}

	/**
	 * Paints the top button of the given softkey stack with this panel's style.
	 * @param softKey SoftKey component which is about to be painted.
	 * @param g Graphics context of soft-key object.
	 */
	private void paintKey(final StateStack softKey, final GraphicsWrapper g) {
		BackButton back;
		if ((back = softKey.peek()) != null) {
			// The top button takes this panel's style before it is painted.
			back.style = style;
			back.paint(g);
		}
	}

	/**
	 * Adds the soft key children to this panel at their counter index, and
	 * registers this panel with the page context.
	 */
	public final void onLayout() {
		super.onLayout();
		final Node child = getFirstChild();
		for (Node node = child; node != null; node = node.getNext()) {
			if (node.getId() == 32799) {
				final BackButton current = (BackButton) node;
				// getKey is 1-based: key 1 goes to the left stack and 3 to the right. setItem's
				// range check ignores other values.
				final int index = current.getKey() - 1;
				setItem(index, current);
			}
		}
		((PageContext) document).formHandler = this;
		return;
	}

	/**
	 * Returns the item that is specified with its index.
	 * @param index is index position of the item.
	 * @return <code>BackButton</code> instance.
	 */
	public final BackButton getItemAt(final int index) {
		if ((index >= 0) && (index < softKeys.length)) {
			return softKeys[index].peek();
		}
		return null;
	}

	/**
	 * Executes the command that is pointed by this object when a soft key is
	 * selected.
	 * @param command to check if it's the left or right softkey.
	 */
	public final void commandAction(final Command command) {
		BackButton button = null;
		if (command == softKey1Command) {
			button = softKeys[0].peek();
		} else if (command == softKey2Command) {
			button = softKeys[2].peek();
		}
		if (button != null) {
			button.onAction();
		}
	}
}
