package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every game entity (enemies, shots, prisoners, items, effects): its state lives in
 * {@code vars}, its sprite sheet in slot 1, and it
 * plays one animation of that sheet (Animator). Layout of vars: [0] type (-1 = free slot),
 * [14]/[15] x/y (fixed point), [16]/[17] vy / previous vy, [18] hp, [19] gravity.
 */
public class Actor2 extends Animator {

	/** The game screen; set once by GameScreen2's constructor before any entity exists. */
	public static GameScreen2 game;

	/** A scratch rectangle. */
	public static int[] tmpRect = Rect.newRect();

	public Actor2() {
	}

	/** Sheet images[image] in slot 1, 20 + extraInts vars, 2 + extraSlots slots. */
	public Actor2(int image, int extraInts, int extraSlots) {
		// Slot 1 holds the sheet, so every entity gets at least two slots whatever extraSlots is.
		super(2 + extraSlots);
		vars = new int[20 + extraInts];
		// Without a game the sheet slot stays null: getFrame then returns -1 and nothing is drawn.
		setSlot(1, game != null ? game.images[image] : null);
	}

	/** Builds the enemy of the given type for a spawner (Battlefield.spawnEntity); null for other types. */
	public static Enemy3 create(int owner, int type, int variant, int side, int x, int y, short[] script, int frames) {
		Enemy3 enemy;
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 4:
			// Types 0, 1, 2 and 4 share Player; chooseStep below tells them apart by type.
			enemy = new Player(true);
			break;
		case 3:
			enemy = new Shooter(true);
			break;
		case 5:
			enemy = new Chaser(true);
			break;
		case 6:
		case 7:
			enemy = new Enemy(true);
			break;
		case 8:
			enemy = new Sentry(true);
			break;
		case 9:
			enemy = new Spinner(true);
			break;
		case 10:
			enemy = new WalkerSprite(true);
			break;
		case 11:
			enemy = new FighterSprite(true);
			break;
		case 12:
			enemy = new Bomber(true);
			break;
		case 13:
			enemy = new Pusher(true);
			break;
		case 14:
			enemy = new Boss(true);
			break;
		case 16:
			enemy = new Enemy3(16, 0, 0);
			break;
		default:
			return null;
		}
		// configure runs before startPath, so type, variant and owner are already set when the
		// path starts.
		enemy.configure(type, variant, owner);
		// These are exactly the types that built a Player above. Negative types returned null
		// earlier, so the cast cannot fail.
		if (type <= 4 && type != 3) {
			((Player) enemy).chooseStep(type);
		}
		if (type == 10) {
			enemy.vars[23] = side; // WalkerSprite.updateTimer aims from the side it came from
		}
		enemy.startPath(x, y, side, script, frames);
		return enemy;
	}

	public int getType() {
		return vars[0];
	}

	public boolean isLive() {
		// An actor made with the no-argument constructor has no vars and never counts as live.
		return vars != null && vars[0] >= 0;
	}

	/** The loop flag of the current animation. */
	public int getSequenceMode() {
		return animLoop;
	}

	/** A play-once animation has ended (stays true until another starts). */
	public boolean isSequenceDone() {
		return animDone;
	}

	/**
	 * Moves from (x, y) by (vx, vy) and writes vars[14]/[15]. Without collide it just moves and
	 * returns -1. With collide it steps through the 2-px collision cells like Actor.moveHorizontally:
	 * floors (20-39, 40/41 while lastSpawnIndex >= 0) stop a fall, walls (20, 26, 40) stop the move
	 * and are measured by Enemy3.measureWall, steps (21, 27, 41) are climbed; gravity is added when
	 * vars[19] != 0. Returns 1 standing on a floor, 0 with nothing below when onObject == -1
	 * (start falling), else -1 (rising, or standing on an object).
	 */
	public int resolveMove(boolean collide, int x, int y, int onObject, int vx, int vy, int dt) {
		if (!collide) {
			vars[14] = x + vx;
			vars[15] = y + vy;
			return -1;
		}
		Battlefield field = (Battlefield) game;
		boolean platforms = field.lastSpawnIndex >= 0;
		// The move is split into this many equal steps so no collision cell is skipped.
		int steps = PlayerState.levelNumber(vx, vy);
		// The remainder of the division is dropped: vx 7 over 2 steps moves 6.
		int stepX = vx / steps;
		int stepY = vy / steps;
		// tileX/tileY are the cell the actor was in before the current step; cellX/cellY the cell
		// after it.
		int tileX = PlayerState.shiftFixedDown(x);
		int tileY = PlayerState.fixedFloor(y);
		int cellX = tileX;
		boolean blocked = false;
		for (int step = 0; step < steps; step++) {
			if (!blocked) {
				// Once a wall has stopped it, x stays where it was clamped and only y keeps
				// moving.
				cellX = PlayerState.shiftFixedDown(x += stepX);
			}
			int cellY = PlayerState.fixedFloor(y += stepY);
			int floor;
			// moving down into a floor: stand on top of it
			if (cellY - tileY > 0 && (floor = field.getRowCell(cellX, cellY)) >= 20 && (floor < 40 || platforms)) {
				// One fixed unit above the top of the floor cell, so the actor stays in the row
				// above it.
				y = PlayerState.floorToFixed(cellY) - 1;
				cellY--;
				vars[16] = 0;
			}
			if (tileX != cellX) {
				int wall = field.getRowCell(cellX, cellY);
				boolean right = cellX - tileX > 0;
				if (wall == 20 || wall == 26 || (platforms && wall == 40)) {
					// Clamp just inside the current column: to the last unit before the next
					// column when going right, one unit past its left edge when going left.
					x = right ? PlayerState.shiftFixedUp(tileX + 1) - 1 : PlayerState.shiftFixedUp(tileX) + 1;
					if (this instanceof Enemy3) {
						((Enemy3) this).measureWall(tileX, cellY, right);
					}
					cellX = tileX;
					blocked = true;
				}
				// climb a step up to the first free cell
				if (wall == 21 || wall == 27 || (platforms && wall == 41)) {
					// If no free row is found above, y is left as it is.
					for (int row = cellY - 1; row >= 0; row--) {
						int cell = field.getRowCell(cellX, row);
						if (cell == 0 || (!platforms && (cell == 40 || cell == 27))) {
							y = PlayerState.floorToFixed(row + 1) - 1;
							cellY = row;
							break;
						}
					}
				}
			}
			tileX = cellX;
			tileY = cellY;
		}
		boolean onGround = false;
		// Only while not rising. Two rows below are checked, so a one-row gap under the feet still
		// counts as ground.
		if (vy >= 0) {
			for (int below = 1; below <= 2; below++) {
				int cell = field.getRowCell(tileX, tileY + below);
				if (cell >= 20 && (cell < 40 || platforms)) {
					// y goes to the bottom of the current row even when the floor is two rows
					// down.
					y = PlayerState.floorToFixed(tileY + 1) - 1;
					vars[16] = 0;
					onGround = true;
					break;
				}
			}
		}
		if (!onGround && vars[19] != 0) {
			// Gravity only while airborne, and the fall speed is capped.
			vars[16] += ScaledCanvas.identityAlt(game.scaleHalf(12288));
			if (vars[16] > game.scaleHalfAlt(73728)) {
				vars[16] = game.scaleHalfAlt(73728);
			}
		}
		vars[14] = x;
		vars[15] = y;
		if (onGround) {
			return 1;
		}
		// 0 only when falling with no object underneath. Standing on an object or rising gives -1.
		return vy >= 0 && onObject == -1 ? 0 : -1;
	}
}
