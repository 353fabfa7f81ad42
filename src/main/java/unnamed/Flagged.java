/*
 * Keeps on/off options as bits in flags, with 1 for sound and 2 for vibration. setFlag calls
 * onSoundChanged or onVibrationChanged for each of those bits the mask touches, even when the
 * value does not change.
 */
package unnamed;

public abstract class Flagged extends GameEngine {
	public int flags;

	public Flagged() {
		super();
		this.flags = 0;
	}

	public final boolean hasFlag(final int mask) {
		return (this.flags & mask) > 0;
	}

	public final void setFlag(final int mask, final boolean on) {
		if (on) {
			this.flags |= mask;
		} else {
			this.flags &= ~mask;
		}
		// A mask of 3 updates both bits and fires both callbacks, sound first.
		if ((mask & 0x1) > 0) {
			this.onSoundChanged();
		}
		if ((mask & 0x2) > 0) {
			this.onVibrationChanged();
		}
	}

	public final void setSoundLoops(final int slot, final int value) {
		this.onEvent(8, slot, value);
	}

	public final void setSoundOn(final boolean enabled) {
		this.setFlag(1, enabled);
	}

	public final boolean isSoundOn() {
		return this.hasFlag(1);
	}

	public final void setVibrationOn(final boolean visible) {
		this.setFlag(2, visible);
	}

	public final boolean isVibrationOn() {
		return this.hasFlag(2);
	}

	public abstract void onCreate();

	public abstract void onDestroy();

	public abstract void onVibrationChanged();

	public abstract long onEvent(final int event, final int slot, final long value);

	public abstract void onSoundChanged();
}
