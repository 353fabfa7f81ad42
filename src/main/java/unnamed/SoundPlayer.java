package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound manager: one player per slot, loaded from the resource named in
 * entries[slot] ("" = the slot has no sound). Flag 1 (isSoundOn) is "sound on",
 * flag 2 (isVibrationOn) is "vibration on".
 */
public abstract class SoundPlayer extends UnitBase {
	/** Resource of each slot: MIDI for slots 0-8, WAV from 9 on; "" = none. */
	public String[] entries = {
		"/snd0.mid", "/snd1.mid", "/snd2.mid", "/snd3.mid", "/snd4.mid", "/snd5.mid", "/snd6.mid", "", "/snd8.mid",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", ""
	};
	private Player[] players;
	private String[] mimes;
	private int[] loopCounts;

	public SoundPlayer() {
		super();
		this.onCreate();
	}

	public final void onCreate() {
		this.reserve(this.entries.length);
	}

	/** Makes room for count slots (the boot step asks for all 29); loaded sounds are dropped. */
	public final void reserve(int count) {
		// A second reserve closes the old players before the arrays are replaced, so none is left
		// open.
		if (this.players != null) {
			this.onDestroy();
		}
		this.players = new Player[count];
		this.mimes = new String[count];
		this.loopCounts = new int[count];
		for (int slot = 0; slot < count; slot++) {
			// The default loop count is 1, so playSound with loops 0 plays once until event 8
			// changes it.
			this.loopCounts[slot] = 1;
		}
	}

	public final void onDestroy() {
		for (int slot = 0; slot < this.players.length; slot++) {
			this.unloadSlot(slot);
		}
	}

	/** Event 8 sets the loop count of a slot (1 for effects, 100 for level music); returns the old count. */
	public final long onEvent(int event, int slot, long value) {
		if (event != 8 || slot < 0 || slot >= this.loopCounts.length) {
			return 0L;
		}
		long old = this.loopCounts[slot];
		// The long is narrowed to int, so a value past int range wraps.
		this.loopCounts[slot] = (int) value;
		return old;
	}

	public final void onSoundChanged() {
		if (!this.isSoundOn()) {
			this.stopAllSounds();
		}
	}

	public final void onVibrationChanged() {
		// vibration is asked for per call (vibrate); nothing is held
	}

	public final void beforeSuspend() {
		this.stopAllSounds();
	}

	public final void onSuspend() {
		// the players are stopped in beforeSuspend and kept for the resume
	}

	public final void afterResume() {
		// music is restarted by the screen (recordElapsed)
	}

	/** Whether the slot's sound is loaded. */
	public final boolean isSoundLoaded(int slot) {
		return this.players[slot] != null;
	}

	/** Whether the slot can be played now: loaded and sound on (GameScreen.selectHint plays it only then). */
	public final boolean canPlay(int slot) {
		return slot >= 0 && this.isSoundLoaded(slot) && this.isSoundOn();
	}

	/** Loads the resource name of the given type into the slot; a loaded slot is kept. */
	public final void loadSound(String name, String mime, int slot) {
		// A loaded slot is kept, so loading other media into it needs unloadSlot first.
		if (name == "" || this.players[slot] != null) {
			return;
		}
		Player player = null;
		try {
			InputStream in = this.getClass().getResourceAsStream(name);
			// A missing resource leaves the slot empty without an exception.
			if (in == null) {
				return;
			}
			player = Manager.createPlayer(in, mime);
			if (player != null) {
				this.mimes[slot] = mime;
				// The player is realized and prefetched here, so playSound only has to start it.
				player.realize();
				player.prefetch();
				// The player is stored only after prefetch succeeds. On any failure it is closed
				// and the slot stays null.
				this.players[slot] = player;
			}
		} catch (Throwable e) {
			if (player != null) {
				player.close();
			}
		}
	}

	/** Plays the slot from the start, loops times (0 = the count set with event 8), if sound is on. */
	public final void playSound(int slot, int loops) {
		Player player = this.players[slot];
		if (player == null || !this.isSoundOn()) {
			return;
		}
		if (player.getState() == Player.CLOSED) {
			// a player may close itself at the end of its media: load it again
			this.players[slot] = null;
			// The MIME type kept from the first load is reused, so entries and mimes must stay in
			// step.
			this.loadSound(this.entries[slot], this.mimes[slot], slot);
			if ((player = this.players[slot]) == null) {
				return;
			}
		}
		// Failures in stop, loop count or rewind are swallowed, and start is still tried in its
		// own block.
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			// Loops of 0 or less fall back to the slot's count: 1 by default, or the count set by
			// event 8.
			player.setLoopCount(loops > 0 ? loops : this.loopCounts[slot]);
			player.setMediaTime(0L);
		} catch (Throwable e) {
		}
		try {
			player.start();
		} catch (Throwable e) {
		}
	}

	/** Stops the slot if it is playing. */
	public final void stopSound(int slot) {
		Player player = this.players[slot];
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
			} catch (Throwable e) {
			}
		}
	}

	/** Stops every slot. */
	public final void stopAllSounds() {
		// players is null until reserve has run.
		if (this.players == null) {
			return;
		}
		for (int slot = 0; slot < this.players.length; slot++) {
			this.stopSound(slot);
		}
	}

	/** Unloads the slot (stops and closes its player). */
	public final void unloadSlot(int slot) {
		Player player = this.players[slot];
		// The slot is cleared before close, so it reads as unloaded even if close throws.
		this.players[slot] = null;
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
		}
	}

	public static void vibrate(int millis) {
		try {
			// Nothing happens while the midlet instance is unset, and any platform error is
			// swallowed.
			if (GameMidlet.getInstance() != null) {
				Display.getDisplay(GameMidlet.getInstance()).vibrate(millis);
			}
		} catch (Throwable e) {
		}
	}
}
