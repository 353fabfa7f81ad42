/*
 * Tracks key presses in two 23-slot byte arrays. Key callbacks write pressed under a lock,
 * commitState copies it into prevState once a frame, and queries read both. In each slot, bit 1
 * marks down, bit 2 released or consumed, and bit 4 already committed once. initState must run
 * before any key event or query.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class KeyState extends SoundPlayer {
	private byte[] pressed;
	private byte[] prevState;
	private Object lock;

	public KeyState() {
		super();
	}

	public final void initState() {
		this.pressed = new byte[23];
		this.prevState = new byte[23];
		this.lock = new Object();
	}

	/**
	 * Without bit 0x8000000 the answer comes from prevState and stays true for one frame: a press
	 * stores 1, a commit copies 1 and stores 5, and the next commit copies 5. With the bit set, a
	 * down slot in pressed also gets bit 2. That turns 1 into 3, so the next commit clears the
	 * slot.
	 */
	public final boolean isPressed(final int key) {
		final boolean consume = (key & 0x8000000) != 0x0;
		final int index = key & 0xF7FFFFFF;
		byte[] states;
		if (consume) {
			states = this.pressed;
		} else {
			states = this.prevState;
		}
		if (consume && this.isPressed(index)) {
			return true;
		}
		final boolean down = (states[index] & 0x1) != 0x0 && (states[index] & 0x4) == 0x0;
		if (consume && down) {
			this.pressed[index] |= 2;
		}
		return down;
	}

	public final boolean wasActive(final int index) {
		// A committed tap (3) or a held key (5) counts; a held key released before the commit (7)
		// does not.
		return this.prevState[index] != 7 && ((this.prevState[index] & 0x4) != 0x0 || (this.prevState[index] & 0x1) != 0x0);
	}

	/**
	 * Unlisted codes give -1, which setKeyState ignores; slots 12 and 13 receive no key.
	 */
	private static int keyToIndex(final int keyCode) {
		int index;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			index = keyCode - Canvas.KEY_NUM0;
		} else {
			switch (keyCode) {
			case -8: {
				index = 19;
				break;
			}
			case -6: {
				index = 21;
				break;
			}
			case -4: {
				index = 18;
				break;
			}
			case -2: {
				index = 16;
				break;
			}
			case -5: {
				index = 14;
				break;
			}
			case -3: {
				index = 17;
				break;
			}
			case -1: {
				index = 15;
				break;
			}
			case -7: {
				index = 22;
				break;
			}
			case -11: {
				index = 20;
				break;
			}
			case Canvas.KEY_STAR: {
				index = 10;
				break;
			}
			case Canvas.KEY_POUND: {
				index = 11;
				break;
			}
			default: {
				index = -1;
				break;
			}
			}
		}
		return index;
	}

	public abstract void onKeyEvent(final int keyCode);

	public final void keyPressed(final int keyCode) {
		this.onKeyEvent(keyCode);
		System.currentTimeMillis();
		this.setKeyState(keyCode, 1);
	}

	public final void keyReleased(final int keyCode) {
		this.setKeyState(keyCode, 2);
	}

	private void setKeyState(final int keyCode, final int state) {
		final int index = keyToIndex(keyCode);
		synchronized (this.lock) {
			if (index != -1) {
				// A release only marks a slot that is already pressed, so a release with no
				// tracked press is dropped.
				if (state == 1) {
					this.pressed[index] = (byte) state;
				} else if (this.pressed[index] != 0) {
					this.pressed[index] |= state;
				}
			}
		}
	}

	public final void latchPressed() {
		synchronized (this.lock) {
			for (int i = 0; i < 23; ++i) {
				if (this.pressed[i] != 0) {
					this.pressed[i] |= 2;
				}
			}
		}
	}

	public final void commitState() {
		synchronized (this.lock) {
			System.arraycopy(this.pressed, 0, this.prevState, 0, 23);
			for (int i = 0; i < 23; ++i) {
				if (this.pressed[i] == 7 || this.pressed[i] == 3) {
					this.pressed[i] = 0;
				} else if (this.pressed[i] != 0) {
					this.pressed[i] |= 4;
				}
			}
		}
	}
}
