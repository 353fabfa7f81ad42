/*
 * Keeps a stack of up to five stepping records, seven shorts each in one array, and moves the top
 * record by key input. The fields are value, step delta, maximum value, divisor, length,
 * orientation and paged flag. resetSteps must run before push, and a count of -1 means the stack
 * is empty.
 */
package unnamed;

public abstract class StepStack extends TextInputField {
	private short[] values;
	private int count;

	public final void resetSteps() {
		this.count = -1;
		this.values = new short[35];
	}

	public final void push(final int span, final int length, final int divisor, final int orientation, final boolean paged) {
		// A sixth push reuses the top record; pop stops at 0, so only resetSteps empties the
		// stack.
		this.count = Math.min(this.count + 1, 4);
		final int base = this.count * 7;
		if (divisor != 0) {
			// Example: span 100, divisor 20 and length 30 give delta 5 and maximum 25. A divisor
			// of 0 stores both as 0.
			final short delta = (short) (span / divisor);
			this.values[base + 1] = delta;
			this.values[base + 2] = (short) (length - delta);
		} else {
			this.values[base + 2] = 0;
			this.values[base + 1] = 0;
		}
		this.values[base + 3] = (short) divisor;
		this.values[base + 4] = (short) length;
		this.values[base + 0] = 0;
		this.values[base + 6] = (short) (paged ? 1 : 0);
		this.values[base + 5] = (short) orientation;
	}

	public final void pop() {
		this.count = Math.max(this.count - 1, 0);
	}

	public final boolean update() {
		boolean changed = false;
		if (this.count == -1) {
			return changed;
		}
		final int base = this.count * 7;
		final int horizontal = (this.values[base + 5] == 1) ? 1 : 0;
		final short oldValue = this.values[base + 0];
		final short maxValue = this.values[base + 2];
		final short length = this.values[base + 4];
		final short delta = this.values[base + 1];
		final int paged = (this.values[base + 6] == 1) ? 1 : 0;
		short value = oldValue;
		if (this.isAnyPressed((horizontal != 0) ? 262208 : 65792)) {
			if (value < maxValue) {
				value = (short) Math.min(value + 1, maxValue);
			}
		} else if (this.isAnyPressed((horizontal != 0) ? 131088 : 32772)) {
			value = (short) Math.max(value - 1, 0);
		} else if (paged != 0 && this.isAnyPressed(16416) && value < length - delta) {
			value = (short) Math.min(value + delta, length - delta);
		}
		this.values[base + 0] = value;
		if (oldValue != value) {
			changed = true;
		}
		return changed;
	}

	public final boolean isFinished() {
		if (this.count == -1) {
			return true;
		}
		final int base = this.count * 7;
		return this.values[base + 0] >= this.values[base + 4] - this.values[base + 1];
	}

	public final boolean isAtStart() {
		return this.count == -1 || this.values[this.count * 7 + 0] == 0;
	}

	public final void stepUp() {
		final int base = this.count * 7;
		final short value = this.values[base + 0];
		final short length = this.values[base + 4];
		final short delta = this.values[base + 1];
		if (value < length - delta) {
			this.values[base + 0] = (short) Math.min(value + delta, length - delta);
		}
	}

	/**
	 * These getters need a pushed record; with count -1 the index is negative.
	 */
	public final int getDelta() {
		return this.values[this.count * 7 + 1];
	}

	public final int getMax() {
		return this.values[this.count * 7 + 4];
	}

	public final int getValue() {
		return this.values[this.count * 7 + 0];
	}
}
