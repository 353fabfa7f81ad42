package unnamed;

/**
 * A level spawn point (GameScreen.loadMap, Battlefield.updateSpawners). No sprite. vars:
 * [0] 0 waiting / 1 repeating / 2 done, [1] type (<= 16 enemy, 20 vehicle, >= 21
 * prisoner or target kind + 21), [2] trigger scrollX and [3] y (fixed), [4] side (0 from the left,
 * 1 from the right), [5] stop scrollX, [6] how many spawns were made, [7] interval in ms (1275 =
 * the first spawn also waits), [8] how many in all, [9] variant (drop item + 1, 100 = one at a time),
 * [10] ready (re-armed by Enemy3.die), [11] number of script frames, [12] ms since the last spawn.
 * Slot 0 holds the script, 6 shorts a frame (state, timer, angle, repeat, duration, speed).
 */
public final class Spawner extends SlotStore {

	/** One game tick: canSpawn is called once a frame while the spawner runs. */
	private static final int TICK_MS = 80;

	public Spawner(int frames) {
		super(1);
		vars = new int[13];
		setSlot(0, new short[frames * 6]);
		vars[10] = 1;
	}

	/** The type, x and y as loaded and the six bytes of the map entry as read. */
	public final void configure(int type, int x, int y, int side, int stopDistance, int interval, int count, int variant, int frames) {
		vars[0] = 0;
		vars[1] = type;
		vars[2] = x;
		vars[3] = y;
		vars[4] = side;
		// stopDistance counts in eights: 10 adds intToFixed(80) to x. A stopDistance of 0 means
		// there is no stop point.
		vars[5] = stopDistance == 0 ? Integer.MAX_VALUE : x + FixedMath.intToFixed(stopDistance * 8);
		vars[6] = 0;
		// Map intervals are in 5 ms units: 255 gives 1275, the value that also delays the first
		// spawn.
		vars[7] = interval * 5;
		// A count of 0 is read as one spawn.
		vars[8] = count == 0 ? 1 : count;
		vars[9] = variant;
		vars[10] = 1;
		vars[11] = frames;
		vars[12] = 0;
	}

	/** Script frame i: state, timer, angle, repeat, duration, speed (Enemy3.loadFrame). */
	public final void setEntry(byte i, short state, short timer, short angle, short repeat, short duration, short speed) {
		short[] params = getParams();
		// i is unsigned here, so byte -1 is frame 255 and needs more than 255 frames.
		int at = (i & 0xFF) * 6;
		params[at] = state;
		params[at + 1] = timer;
		params[at + 2] = angle;
		params[at + 3] = repeat;
		params[at + 4] = duration;
		params[at + 5] = speed;
	}

	public final short[] getParams() {
		return (short[]) getSlot(0);
	}

	/** Interval timer: each call is one frame; true (and restarts) once the interval has passed. */
	public final boolean canSpawn() {
		// Each call adds a fixed 80 ms, whatever the real frame time. An interval of 1275 fires on
		// the 16th call (16 * 80 = 1280).
		vars[12] += TICK_MS;
		if (vars[12] < vars[7]) {
			return false;
		}
		vars[12] = 0;
		return true;
	}

	/** Called after each spawn turn; returns the new state, 1 while more are due, 2 when done. */
	public final int advanceState() {
		if (vars[0] == 0 && vars[7] == 1275 && vars[1] < 20) {
			// the first spawn waits for the interval: nothing was spawned this turn, yet the spawner
			// is active from now on (the caller counts it only when something was spawned)
			vars[0] = 1;
			if (vars[9] == 100) {
				vars[10] = 1; // one at a time: the caller disarmed it for a child that was not spawned
			}
			((Battlefield) Actor2.game).activeSpawns++;
			return vars[0];
		}
		vars[6]++;
		// State 2 is reached once [6] reaches [8]: with a count of 3, the third turn ends it.
		vars[0] = vars[6] >= vars[8] ? 2 : 1;
		return vars[0];
	}
}
