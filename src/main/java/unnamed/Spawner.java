package unnamed;

/**
 * A level spawn point (GameScreen.loadMap, Battlefield.updateSpawners). No sprite. ints (also read as
 * attrs/vars): [0] 0 waiting / 1 repeating / 2 done, [1] type (<= 16 enemy, 20 vehicle, >= 21
 * prisoner or target kind + 21), [2] trigger scrollX and [3] y (fixed), [4] side (0 from the left,
 * 1 from the right), [5] stop scrollX, [6] how many spawns were made, [7] interval in ms (1275 =
 * the first spawn also waits), [8] how many in all, [9] variant (drop item + 1, 100 = one at a time),
 * [10] ready (re-armed by Enemy3.die), [11] number of script frames, [12] ms since the last spawn.
 * Slot 0 holds the script, 6 shorts a frame (state, timer, angle, repeat, duration, speed).
 */
public final class Spawner extends SlotStore {

	/** One game tick: canSpawn is called once a frame while the spawner runs. */
	private static final int TICK_MS = 80;

	public Spawner(int n) {
		super(1);
		ints = vars = regs = attrs = props = stats = new int[13];
		setSlot(0, new short[n * 6]);
		ints[10] = 1;
	}

	/** The type, x and y as loaded and the six bytes of the map entry as read. */
	public final void configure(int type, int x, int y, int b0, int b1, int b2, int b3, int b4, int b5) {
		ints[0] = 0;
		ints[1] = type;
		ints[2] = x;
		ints[3] = y;
		ints[4] = b0;
		ints[5] = b1 == 0 ? Integer.MAX_VALUE : x + FixedMath.intToFixed(b1 * 8);
		ints[6] = 0;
		ints[7] = b2 * 5;
		ints[8] = b3 == 0 ? 1 : b3;
		ints[9] = b4;
		ints[10] = 1;
		ints[11] = b5;
		ints[12] = 0;
	}

	/** Script frame i: state, timer, angle, repeat, duration, speed (Enemy3.loadFrame). */
	public final void setEntry(byte i, short state, short timer, short angle, short repeat, short duration, short speed) {
		short[] p = getParams();
		int at = (i & 0xFF) * 6;
		p[at] = state;
		p[at + 1] = timer;
		p[at + 2] = angle;
		p[at + 3] = repeat;
		p[at + 4] = duration;
		p[at + 5] = speed;
	}

	public final short[] getParams() {
		return (short[]) getSlot(0);
	}

	/** Interval timer: each call is one frame; true (and restarts) once the interval has passed. */
	public final boolean canSpawn() {
		ints[12] += TICK_MS;
		if (ints[12] < ints[7]) {
			return false;
		}
		ints[12] = 0;
		return true;
	}

	/** Called after each spawn turn; returns the new state, 1 while more are due, 2 when done. */
	public final int advanceState() {
		if (ints[0] == 0 && ints[7] == 1275 && ints[1] < 20) {
			// the first spawn waits for the interval: nothing was spawned this turn, yet the spawner
			// is active from now on (the caller counts it only when something was spawned)
			ints[0] = 1;
			if (ints[9] == 100) {
				ints[10] = 1; // one at a time: the caller disarmed it for a child that was not spawned
			}
			((Battlefield) Actor2.owner).activeSpawns++;
			return ints[0];
		}
		ints[6]++;
		ints[0] = ints[6] >= ints[8] ? 2 : 1;
		return ints[0];
	}
}
