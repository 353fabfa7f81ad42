package unnamed;

/**
 * Name entry with multi-tap letters on the digit keys: pressing the same digit
 * again within a second cycles through its letters, another key or the timeout
 * commits the letter.
 */
public abstract class TextInputField extends InputState {
	/** Letters of the digit keys 0-9, each ending with the digit itself. */
	private static final String[] KEYPAD = { " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
	/** How long a letter stays open for the next press of the same key. */
	private static final int TAP_TIMEOUT = 1000;
	/** Blink period of the cursor. */
	private static final int BLINK_TIME = 400;

	public char[] text = new char[0];
	public int maxTextLength;
	public boolean cursorVisible;
	/** Counts every change of the text, so a page can tell it must be rebuilt. */
	public int textVersion;
	/** Digit key of the letter still open for cycling, or -1. */
	private int tapKey;
	private int tapIndex;
	private long tapTime;
	private long blinkTime;

	/** Empties the text and closes any open letter. */
	public final void initKeypad() {
		this.text = new char[0];
		this.tapKey = -1;
		this.tapIndex = 0;
		this.cursorVisible = true;
		this.blinkTime = System.currentTimeMillis();
		this.textVersion++;
	}

	public final boolean canAddChar() {
		return this.text.length < this.maxTextLength;
	}

	/** Removes the last character. */
	public final void deleteChar() {
		if (this.text.length > 0) {
			char[] shorter = new char[this.text.length - 1];
			System.arraycopy(this.text, 0, shorter, 0, shorter.length);
			this.text = shorter;
		}
		this.tapKey = -1;
		this.textVersion++;
	}

	/** Appends one character if there is room. */
	public final boolean addChar(char c) {
		if (!this.canAddChar()) {
			return false;
		}
		char[] longer = new char[this.text.length + 1];
		System.arraycopy(this.text, 0, longer, 0, this.text.length);
		longer[this.text.length] = c;
		this.text = longer;
		this.textVersion++;
		return true;
	}

	/** Sets the whole text, cut to the maximum length. */
	public final void setText(char[] value) {
		int n = value == null ? 0 : Math.min(value.length, this.maxTextLength);
		this.text = new char[n];
		if (n > 0) {
			System.arraycopy(value, 0, this.text, 0, n);
		}
		this.tapKey = -1;
		this.textVersion++;
	}

	/**
	 * Polls the digit keys pressed this frame and blinks the cursor.
	 * Returns true when the shown text or cursor changed.
	 */
	public final boolean updateText() {
		boolean changed = false;
		long now = System.currentTimeMillis();
		for (int key = 0; key <= 9; key++) {
			if (!this.isPressed(key)) {
				continue;
			}
			String letters = KEYPAD[key];
			if (key == this.tapKey && now - this.tapTime < TAP_TIMEOUT && this.text.length > 0) {
				this.tapIndex = (this.tapIndex + 1) % letters.length();
				this.text[this.text.length - 1] = letters.charAt(this.tapIndex);
				this.textVersion++;
			} else {
				this.tapIndex = 0;
				if (!this.addChar(letters.charAt(0))) {
					this.tapKey = -1;
					continue;
				}
			}
			this.tapKey = key;
			this.tapTime = now;
			this.cursorVisible = false;
			changed = true;
		}
		if (this.tapKey != -1 && now - this.tapTime >= TAP_TIMEOUT) {
			// the letter is committed: the cursor moves on
			this.tapKey = -1;
			this.cursorVisible = true;
			this.blinkTime = now;
			changed = true;
		}
		if (this.tapKey == -1 && now - this.blinkTime >= BLINK_TIME) {
			this.cursorVisible = !this.cursorVisible;
			this.blinkTime = now;
			changed = true;
		}
		return changed;
	}
}
