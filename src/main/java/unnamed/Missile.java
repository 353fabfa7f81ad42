package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A one-shot effect (hit puff, spark, muzzle flash, debris, shield break) from the effects sheet
 * images[25]: animation = kind, played once, then the slot is free again (Battlefield.particles).
 * vars: [0] kind (-1 = free), [14]/[15] x/y (fixed, world), [16] vy, [19] falls, [20] vx.
 */
public final class Missile extends Actor2 {

	public Missile() {
		super(25, 1, 0);
		vars[0] = -1;
	}

	/** Starts effect kind at world pixel (x, y); drift moves it sideways (debris, kinds 6-8, also flies up and falls). */
	public final void launch(int x, int y, int kind, int drift) {
		vars[0] = kind;
		vars[14] = FixedMath.intToFixed(x);
		vars[15] = FixedMath.intToFixed(y);
		// Drift 8 gives 2 px sideways per tick.
		vars[20] = FixedMath.intToFixed(drift) / 4;
		boolean debris = kind >= 6 && kind <= 8;
		vars[19] = debris ? 1 : 0;
		// Debris starts at -3 px per tick and gains half a pixel each tick, peaking after 6 ticks.
		vars[16] = debris ? FixedMath.intToFixed(-3) : 0;
		play(kind, 0, 0, true);
	}

	public final void tick(int dt) {
		vars[14] += vars[20];
		if (vars[19] != 0) {
			vars[15] += vars[16];
			vars[16] += FixedMath.intToFixed(1) / 2;
		}
		// Frees the slot when the animation has played through, or once the effect sinks past y
		// 144, so falling debris is reclaimed mid-animation.
		if (step() || FixedMath.fixedToInt(vars[15]) > 112 + 32) {
			vars[0] = -1;
		}
	}

	/** Called for every slot: draws only a live effect, relative to the view. */
	public final void draw(Graphics g) {
		if (!isLive()) {
			return;
		}
		int x = FixedMath.fixedToInt(vars[14]) - FixedMath.fixedToInt(((Battlefield) game).scrollX);
		paint(g, x, FixedMath.fixedToInt(vars[15]), 0);
	}
}
