/*
 * Keypad text field where repeated presses of one key cycle through that key's characters. The
 * field has three modes: lower-case letters, digits only and upper-case. A cycling character is
 * committed by a 1500 ms timer, a different key or cursor movement. The field also manages soft
 * keys: Delete or Cancel in slot 0, the mode name in slot 1 and the Mode button in slot 2.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public class MultiTapTextField extends TextInputItem {

	private BackButton deleteButton;
	private BackButton modeButton;
	private static BackButton placeholderButton = new BackButton((PageContext) null) {

		public final void drawUnderline(GraphicsWrapper g, int y) {
		}

		public final void clearText() {
		}

		public final void onAction() {
		}
	};
	/**
	 * Indexed by mode. onResize cycles through these in order.
	 */
	private static String[] modeNames = new String[] { "abc1", "123", "ABC1" };
	public short mode = 0;
	/**
	 * Set by the three-argument constructor, by the layout type or by extra 57571. It stops the
	 * Mode button from changing mode.
	 */
	public boolean modeLocked = false;
	private Timer autoCommitTimer = null;
	/**
	 * Position within the current key's character cycle.
	 */
	private int tapIndex;
	/**
	 * -1 means no character is cycling, so the next press starts a new one.
	 */
	private int lastKey = -1;
	/**
	 * 0 means the slot-0 soft key deletes. 1 means it cancels, and backspace then leaves editing
	 * without committing.
	 */
	private byte pendingAction = 0;

	public MultiTapTextField(PageContext ctx, int id) {
		super(ctx, id);
		deleteButton = new BackButton(ctx, this, 0);
		modeButton = new BackButton(ctx, this, 2);
		modeButton.setLabel("Mode");
	}

	public MultiTapTextField(PageContext ctx, int id, short m) {
		this(ctx, id);
		mode = m;
		modeLocked = true;
	}

	public boolean moveLeft() {
		if (cursor > 0 && super.buffer.length() > 0) {
			--cursor;
			resetTapState();
			return true;
		} else {
			clearActive(true);
			return false;
		}
	}

	public boolean moveRight() {
		if (cursor < super.buffer.length()) {
			++cursor;
			resetTapState();
			return true;
		} else {
			clearActive(true);
			return false;
		}
	}

	public void activate() {
		super.activate();
		showModeButtons();
	}

	/**
	 * Key 37 always deletes. The length limit is skipped when the same key is pressed again,
	 * because that replaces a character instead of adding one.
	 */
	public boolean handleKey(int keyCode) {
		boolean handled = false;
		if (keyCode == 37) {
			backspace();
			return true;
		} else if (maxLength != Integer.MIN_VALUE
				&& keyCode != lastKey
				&& super.buffer.length() >= maxLength) {
			return false;
		} else {
			char previousChar;
			int tapLength;
			if (mode == 1) {
				int digit;
				if ((digit = KeyMapper.digitOf(keyCode)) > 0) {
					super.buffer.insertChar((char) digit, cursor++);
					handled = true;
				}
			} else {
				previousChar = '\uffff';
				if (keyCode == lastKey) {
					// Moves tapIndex to the next character, wrapping around (cycle length 3: 2
					// becomes 0). The character being replaced is removed and passed to charOf.
					if ((tapLength = KeyMapper.cycleLength(keyCode)) > 1) {
						++tapIndex;
						if (tapIndex >= tapLength) {
							tapIndex = 0;
						}

						previousChar = super.buffer.charAt(cursor);
						super.buffer.removeAt(cursor);
					}
				} else {
					// A different key while a character is still showing moves past that character
					// first.
					if (showCursor) {
						++cursor;
					}

					tapIndex = 0;
				}

				tapLength = KeyMapper.cycleLength(keyCode);
				lastKey = keyCode;
				char typed;
				if ((typed = KeyMapper.charOf(keyCode, tapIndex, previousChar)) > 0) {
					// upper-case mode turns a-z into A-Z
					if (mode == 2 && typed > 96 && typed < 123) {
						// For example, 'b' (98) becomes 'B' (66).
						typed -= 32;
					}

					// Pads the buffer when the cursor is past its end, so insertChar has a valid
					// position.
					if (super.buffer.length() <= cursor) {
						super.buffer.setLength(cursor);
					}

					super.buffer.insertChar(typed, cursor);
					showCursor = true;
					// A key with several characters waits 1500 ms for another press. A key with
					// one character commits at once.
					if (tapLength > 1) {
						autoCommitTimer = new Timer();
						autoCommitTimer.schedule(new TimerTask() {
							private final MultiTapTextField textField;

							{
								textField = MultiTapTextField.this;
							}

							public final void run() {
								textField.commitTimedChar();
							}
						}, 1500L);
					} else {
						commitTimedChar();
					}

					handled = true;
				}
			}

			return handled;
		}
	}

	/**
	 * Cancels any pending commit timer. Afterwards the soft key shows Delete if there is text
	 * before the cursor, or Cancel otherwise.
	 */
	public boolean acceptsValue(int keyCode) {
		cancelTimer();
		boolean accepted = filterKey(super.acceptsValue(keyCode), keyCode);
		if (cursor > 0 && super.buffer.length() > 0 && active) {
			showDeleteButton();
		} else if (active) {
			hideDeleteButton();
			showCancelButton();
		}

		return accepted;
	}

	public final void cancelTimer() {
		if (autoCommitTimer != null) {
			autoCommitTimer.cancel();
		}

	}

	/**
	 * On an inactive field, a listed key that nothing consumed activates the field and is offered
	 * again. Any other key returns the incoming result.
	 */
	public boolean filterKey(boolean consumed, int key) {
		boolean result = consumed;
		if (!consumed && !active) {
			switch (key) {
			case 32:
			case 35:
			case 37:
			case 42:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 103:
			case 106:
			case 108:
			case 109:
			case 111:
			case 113:
			case 116:
			case 117:
			case 122:
				toggleActive();
				result = super.acceptsValue(key);
			default:
				return result;
			}
		} else {
			return result;
		}
	}

	private void showDeleteButton() {
		SoftKeyPanel panel = ((PageContext) document).getFormHandlerOrCreate();
		deleteButton.setLabel("Delete");
		if (panel.getItemAt(0) != deleteButton) {
			panel.setItem(0, deleteButton);
		}

		pendingAction = 0;
	}

	/**
	 * With commit true, the buffer text becomes the value. With false, only a redraw is requested.
	 */
	public void clearActive(boolean commit) {
		if (autoCommitTimer != null) {
			autoCommitTimer.cancel();
			autoCommitTimer = null;
		}

		if (active) {
			resetTapState();
			removeModeButtons();
			hideDeleteButton();
			if (commit) {
				if (super.buffer != null) {
					updateValue(super.buffer.toString());
				}
			} else {
				Screen.dispatchEvent();
			}

			pendingAction = 0;
			cursor = 0;
			super.clearActive(commit);
		}
	}

	private void hideDeleteButton() {
		SoftKeyPanel panel;
		if ((panel = ((PageContext) document).getFormHandlerOrCreate()).getItemAt(0) == deleteButton) {
			panel.getItem(0);
		}

	}

	private void showCancelButton() {
		pendingAction = 1;
		deleteButton.setLabel("Cancel");
		((PageContext) document).getFormHandlerOrCreate().setItem(0, deleteButton);
	}

	private void removeModeButtons() {
		SoftKeyPanel panel;
		if ((panel = ((PageContext) document).getFormHandlerOrCreate()).getItemAt(2) == modeButton) {
			panel.getItem(2);
		}

		if (panel.getItemAt(1) == placeholderButton) {
			panel.getItem(1);
		}

	}

	private void showModeButtons() {
		SoftKeyPanel panel = ((PageContext) document).getFormHandlerOrCreate();
		placeholderButton.setLabel(modeNames[mode]);
		if (panel.getItemAt(2) != modeButton) {
			panel.setItem(2, modeButton);
		}

		if (panel.getItemAt(1) != placeholderButton) {
			panel.setItem(1, placeholderButton);
		}
	}

	/**
	 * Synchronized because the timer thread calls it. It moves the cursor past the cycling
	 * character and ends the cycle.
	 */
	public final synchronized void commitTimedChar() {
		++cursor;
		showDeleteButton();
		resetTapState();
		if (autoCommitTimer != null) {
			autoCommitTimer.cancel();
			autoCommitTimer = null;
		}

	}

	public final void resetTapState() {
		showCursor = false;
		lastKey = -1;
		Screen.dispatchEvent();
	}

	/**
	 * A cycling character is removed in place. Otherwise the character before the cursor goes.
	 * Reaching position 0 turns the soft key into Cancel, and pressing it again leaves editing
	 * without committing.
	 */
	public void backspace() {
		if (super.buffer.length() > 0 && cursor > 0) {
			if (showCursor) {
				super.buffer.removeAt(cursor);
				resetTapState();
			} else {
				super.buffer.removeAt((cursor--) - 1);
			}
		}

		if (cursor == 0 && pendingAction == 0) {
			hideDeleteButton();
			showCancelButton();
		} else if (pendingAction == 1) {
			clearActive(false);
		}

	}

	public final void onResize(int button) {
		if (autoCommitTimer != null) {
			autoCommitTimer.cancel();
			autoCommitTimer = null;
		}

		// Soft key 0 deletes. Soft key 2 advances the mode (2 wraps to 0) unless the mode is
		// locked, then re-adds the buttons so the new label shows.
		switch (button) {
		case 0: {
			backspace();
			return;
		}
		case 2: {
			if (modeLocked) {
				return;
			}

			++mode;
			if (mode >= modeNames.length) {
				mode = 0;
			}
			removeModeButtons();
			showModeButtons();
		}
		default:
		}
	}

	public final void process(FormElement element, ViewState state, CompactHashMap counts,
			int flags) {
		super.process(element, state, counts, flags);
		// When flag bit 1 is clear, extra 57571 locks the field to digit mode.
		if ((flags & 1) == 0) {
			if (getExtra() == 57571) {
				mode = 1;
				modeLocked = true;
			}
		}
	}

	public void onLayout() {
		super.onLayout();
		String val;
		// "xsd:integer" locks the field to digits and "xsd:caps" to upper-case.
		if ("xsd:integer".equals(val = getChildText(180))) {
			mode = 1;
			modeLocked = true;
		} else if ("xsd:caps".equals(val)) {
			mode = 2;
			modeLocked = true;
		}

	}
}
