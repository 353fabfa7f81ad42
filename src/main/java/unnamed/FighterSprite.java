/*
 * Runs one enemy kind on the shared game object `Actor2.game`, which is cast to several types.
 * `advance` counts down a delay in vars[70] and otherwise grows the frame counter in vars[47] and
 * ticks the animation. `hit` takes damage from vars[18] and, once it reaches zero or below, places
 * an effect and marks the sprite dead through vars[55]. `render` draws the base sprite and then an
 * overlay tile picked from vars[47].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FighterSprite extends Enemy3 {
    public FighterSprite() {
        super();
    }
    public FighterSprite(boolean b) {
        super(11, 0, 0);
        this.initFighter();
    }

    private void initFighter() {
        this.vars[24] = 1;
        this.vars[60] = 0;
        this.requestMove(0, 1, 0);
    }

    public final void advance(int dt) {
        if (this.vars[55] == 1)
            return;
        // While vars[70] is positive it drops by one scaled unit per call and the rest of the call
        // is skipped. The one exception is the call that takes it to zero or below while vars[68]
        // is 4: that call fires activate(0) and then falls through to the animation below.
        if (this.vars[70] > 0) {
            this.vars[70] -= ScaledCanvas.one();
            if ((this.vars[70] <= 0) && (this.vars[68] == 4)) {
                this.activate(0);
                this.vars[63] = 0;
            } else
                return;
        }

        this.vars[47] = this.vars[47]
                + ScaledCanvas.identityAlt(((ScaledCanvas) Actor2.game).scaleHalfAlt(4096));
        this.tickAnim(true, true, -1, dt);
    }

    public final void hit(int amount) {
        this.vars[18] -= amount;
        if (this.vars[18] <= 0) {
            // Tile 0's rectangle goes into the shared aimPoint, and its vertical centre offsets
            // the effect below.
            this.getSprite().getTileRect(0, ((PlayerState) Actor2.game).aimPoint);
            ((Battlefield) Actor2.game).applyPalette(this.getSprite(), -1, -1,
                    this.vars[14], this.vars[15]);
            if (!Battlefield.isDemoMode())
                ((Battlefield) Actor2.game).spawnFromFlags(10,
                        FixedMath.fixedToInt(this.vars[14]),
                        FixedMath.fixedToInt(this.vars[15])
                                + Rect.centerY(((PlayerState) Actor2.game).aimPoint),
                        ScaledCanvas.scale120(35), ScaledCanvas.scale120(35), 8);
            this.die(1);
            // Setting vars[55] makes every later advance return at once.
            this.vars[55] = 1;
            this.vars[19] = 1;
        }
    }

    public final void openFire() {
        this.setAttack(19, 8041, 24576, 6);
    }

    public final void render(Graphics g, int screenX, int screenY) {
        this.paint(g, screenX, screenY, 0);
        // The overlay tile cycles through 1 to 3; for example, a vars[47] that converts to 5 gives
        // 1 + 5 % 3 = 3.
        int renderFrame = 1 + FixedMath.fixedToInt(this.vars[47]) % 3;
        this.getSprite().paintTile(g, renderFrame, -1, screenX, screenY, 0);
        this.drawHealthBar(g, screenX, screenY);
    }
}
