package unnamed;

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
		final boolean b = (states[index] & 0x1) != 0x0 && (states[index] & 0x4) == 0x0;
		if (consume && b) {
			this.pressed[index] |= 2;
		}
		return b;
	}

	public final boolean wasActive(final int index) {
		return this.prevState[index] != 7 && ((this.prevState[index] & 0x4) != 0x0 || (this.prevState[index] & 0x1) != 0x0);
	}

	private static int keyToIndex(final int keyCode) {
		int n;
		if (keyCode >= 48 && keyCode <= 57) {
			n = keyCode - 48;
		} else {
			switch (keyCode) {
			case -8: {
				n = 19;
				break;
			}
			case -6: {
				n = 21;
				break;
			}
			case -4: {
				n = 18;
				break;
			}
			case -2: {
				n = 16;
				break;
			}
			case -5: {
				n = 14;
				break;
			}
			case -3: {
				n = 17;
				break;
			}
			case -1: {
				n = 15;
				break;
			}
			case -7: {
				n = 22;
				break;
			}
			case -11: {
				n = 20;
				break;
			}
			case 42: {
				n = 10;
				break;
			}
			case 35: {
				n = 11;
				break;
			}
			default: {
				n = -1;
				break;
			}
			}
		}
		return n;
	}

	public abstract void onKeyEvent(final int p0);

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
		final Object monitor = this.lock;
		synchronized (monitor) {
			if (index != -1) {
				if (state == 1) {
					this.pressed[index] = (byte) state;
				} else if (this.pressed[index] != 0) {
					final byte[] pressed = this.pressed;
					final int n = index;
					pressed[n] |= state;
				}
			}
		}
	}

	public final void latchPressed() {
		synchronized (this.lock) {
			for (int i = 0; i < 23; ++i) {
				if (this.pressed[i] != 0) {
					final byte[] pressed = this.pressed;
					final int n = i;
					pressed[n] |= 2;
				}
			}
		}
	}

	public final void commitState() {
		final Object monitor = this.lock;
		synchronized (monitor) {
			System.arraycopy(this.pressed, 0, this.prevState, 0, 23);
			for (int i = 0; i < 23; ++i) {
				if (this.pressed[i] == 7 || this.pressed[i] == 3) {
					this.pressed[i] = 0;
				} else if (this.pressed[i] != 0) {
					final byte[] pressed = this.pressed;
					final int n = i;
					pressed[n] |= 4;
				}
			}
		}
	}
}
