package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation ("group") of a TileMap kept in slot 1: entry e of group g shows tile
 * getCellValue(g, e, 0) for getCellAt(g, e) ticks; getCellCount(g) entries. The animation moves
 * one tick per isFinished() call (the only per-tick call its users make).
 */
public class Animator extends SlotStore {

	/** Current animation (group) index, -1 = none. */
	protected int animId = -1;
	/** 1 = loop, 0 = play once. */
	protected int animLoop;
	/** Current entry of the animation and the ticks it has been shown. */
	protected int animEntry;
	protected int animTimer;
	/** A play-once animation has shown its last entry for its duration. */
	protected boolean animDone;

	public Animator() {
	}

	protected Animator(int slots) {
		super(slots);
	}

	public Animator(TileMap map, int anim, boolean loop) {
		super(2);
		setSlot(1, map);
		play(anim, loop ? 1 : 0, 0, true);
	}

	public TileMap getSprite() {
		return (TileMap) getSlot(1);
	}

	/** Number of entries of the current animation, 0 when there is none. */
	private int entryCount() {
		TileMap map = getSprite();
		if (map == null || animId < 0) {
			return 0;
		}
		return map.getCellCount(animId);
	}

	/** Starts animation anim of the sheet at entry frame; loop 1 repeats, 0 plays once; anim -1 = none. */
	public void play(int anim, int loop, int entry, boolean restart) {
		// Asking for the running animation again without restart keeps its entry and timer.
		if (!restart && anim == animId) {
			return;
		}
		animId = anim;
		animLoop = loop;
		animTimer = 0;
		animDone = false;
		int n = entryCount();
		// Out-of-range entries wrap (entry 5 of 3 entries starts at 2), and negative ones start at
		// 0.
		animEntry = n > 0 ? (entry < 0 ? 0 : entry % n) : 0;
	}

	public void setAnimation(int anim, int loop, int entry, boolean restart) {
		play(anim, loop, entry, restart);
	}

	public void setAnimation(int anim) {
		play(anim, 0, 0, true);
	}

	public int getAnimation() {
		return animId;
	}

	/** Tile index of the current entry, -1 when there is none. */
	public int getFrame() {
		if (entryCount() <= 0) {
			return -1;
		}
		return getSprite().getCellValue(animId, animEntry, 0);
	}

	/**
	 * Moves one tick. Returns true on the tick a looping animation wraps, and on every tick once a
	 * play-once animation has ended (it then stays on its last entry).
	 */
	protected final boolean step() {
		int n = entryCount();
		if (n <= 0) {
			// With no entries, a play-once animation counts as done at once and a looping one
			// never does.
			animDone = animLoop == 0;
			return animDone;
		}
		if (animDone) {
			return true;
		}
		int duration = getSprite().getCellAt(animId, animEntry);
		// An entry with duration 3 is shown for 3 ticks. Duration 0 or 1 moves on every tick.
		if (++animTimer < duration) {
			return false;
		}
		animTimer = 0;
		if (++animEntry < n) {
			return false;
		}
		if (animLoop != 0) {
			animEntry = 0;
		} else {
			// A play-once animation stays on its last entry.
			animEntry = n - 1;
			animDone = true;
		}
		return true;
	}

	/** Steps one tick (the only per-tick call an animator gets); true once a play-once animation has ended. */
	public boolean isFinished() {
		// A loop's wrap returns true from step() but is filtered out here, so only play-once
		// animations ever finish.
		return step() && animLoop == 0;
	}

	/** Hero.draw calls this once per drawn frame on a bonus icon: it moves the icon on like isFinished(). */
	public void reset() {
		step();
	}

	/** Draws the current frame at (x, y); transform 2 = mirrored. */
	public void paint(Graphics g, int x, int y, int transform) {
		int tile = getFrame();
		if (tile >= 0) {
			getSprite().paintTile(g, tile, -1, x, y, transform);
		}
	}

	/** Rect of the current tile relative to the anchor, mirrored when transform == 2. */
	public int[] getBounds(int[] out, int transform) {
		if (out == null) {
			out = Rect.newRect();
		}
		int tile = getFrame();
		if (tile < 0) {
			out[0] = out[1] = out[2] = out[3] = 0;
			return out;
		}
		int[] r = getSprite().getTileRect(tile, out);
		// getTileRect may hand back an array other than out; the result always ends up in out.
		if (r != out) {
			System.arraycopy(r, 0, out, 0, 4);
		}
		if (transform == 2) {
			// Mirrors about the anchor: x -4, width 10 ([-4, 6)) becomes x -6 ([-6, 4)).
			out[0] = -(out[0] + out[2]);
		}
		return out;
	}
}
