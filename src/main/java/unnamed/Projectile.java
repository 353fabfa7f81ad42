/*
 * Moves one collectible object through the world on the shared game object. `launch` places it and
 * gives it an upward speed in vars[20]. `advance` adds gravity, probes the grid cells along the
 * fall, removes the object when it leaves the screen, and applies an effect by kind when it
 * overlaps the player. After some pickups, vars[21] runs a rise timer before the object vanishes.
 * A kind of -1 in vars[0] marks it inactive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends Actor2 {
    public Projectile() {
        super(26, 3, 0);
        this.vars[0] = -1;
    }

    public final void launch(int x, int y, int kind) {
        // Kind 4 behaves exactly like kind 3.
        if (kind == 4)
            kind = 3;
        this.vars[14] = x;
        this.vars[15] = y;
        this.vars[0] = kind;
        // A negative speed moves it upward first, because gravity adds to vars[20] every frame.
        this.vars[20] = ((ScaledCanvas) Actor2.game).scaleHalfAlt(-32768);
        this.vars[21] = 0;
        this.vars[22] = 0;

        // Kinds 8 and above animate through play(kind - 8); lower kinds draw a fixed tile.
        if (this.vars[0] >= 8)
            this.play(this.vars[0] - 8, 1, 0, true);
    }

    public final void advance(int dt) {
        if (this.vars[0] >= 8) {
            this.step();
        }
        this.getBounds(Actor2.tmpRect, 0);
        if (this.vars[0] < 8) // items below 8 are drawn as tile vars[0] (render), not animated
            this.getSprite().getTileRect(this.vars[0], Actor2.tmpRect);

        // While the rise timer runs, the object only moves up by a scaled 8192 per frame, and it
        // deactivates when the timer ends.
        if (this.vars[21] > 0) {
            this.vars[21] -= ScaledCanvas.one();
            this.vars[15] -= ScaledCanvas.identityAlt(((ScaledCanvas) Actor2.game)
                    .scaleHalfAlt(8192));

            if (this.vars[21] <= 0) {
                this.vars[0] = -1;
            }
            return;
        }

        this.vars[20] += ScaledCanvas.identityAlt(((ScaledCanvas) Actor2.game)
                .scaleHalfAlt(4096));

        // The probe moves in 4096 steps in the direction of the speed.
        int step = this.vars[20] > 0 ? 4096 : -4096;
        // Removed once it is below row 112, or once its right edge has scrolled past the left side
        // of the screen.
        if ((FixedMath.fixedToInt(this.vars[15]) > 112)
                || (FixedMath
                        .fixedToInt(this.vars[14] - ((Battlefield) Actor2.game).scrollX)
                        + Actor2.tmpRect[2] < 0)) {
            this.vars[0] = -1;
            return;
        }
        int dy = 0;

        // probe the cells along the vertical move until one stops it
        for (; Math.abs(dy) <= Math.abs(this.vars[20]); dy += step) {
            int cell;

            if ((cell = ((Battlefield) Actor2.game).getRowCell(
                    PlayerState.shiftFixedDown(this.vars[14]),
                    PlayerState.fixedFloor(this.vars[15] + dy + step))) < 20)
                continue;
            if ((((Battlefield) Actor2.game).lastSpawnIndex >= 0)
                    || (cell < 40)) {
                this.vars[20] = 0;
                break;
            }
        }

        this.vars[15] += dy;
        // Pickup is tested only while the player is alive and not idle, and the object is not
        // rising.
        if (!((Actor) Actor2.game).dead && !((Actor) Actor2.game).isIdle()
                && (this.vars[20] >= 0)) {
            // The bounds are moved into world coordinates at the object's position.
            Actor2.tmpRect[0] += FixedMath.fixedToInt(this.vars[14]);
            Actor2.tmpRect[1] += FixedMath.fixedToInt(this.vars[15]);
            boolean touched = false;
            if (!((Actor) Actor2.game).isInVehicle())
                touched = Rect.intersects(((Actor) Actor2.game).spritePos,
                        Actor2.tmpRect);
            else
                touched = Rect.intersects(((PlayerUnit) Actor2.game).bounds,
                        Actor2.tmpRect)
                        || Rect.intersects(((PlayerUnit) Actor2.game).screenPos,
                                Actor2.tmpRect);

            if (touched == true) {
                // vars[22] holds the amount from scoreFor for this kind. Kinds 0 to 4 add ammo, 5
                // adds energy, 6 boosts a slot, 7 adds a clip, and the rest add points.
                this.vars[22] = ((PlayerState) Actor2.game)
                        .scoreFor(this.vars[0]);
                this.vars[20] = 0;
                if (this.vars[0] <= 4) {
                    ((PlayerState) Actor2.game).addSlotAmmo(this.vars[22]);
                } else if (this.vars[0] == 5) {
                    ((PlayerState) Actor2.game).addEnergy(this.vars[22]);
                } else if (this.vars[0] == 6) {
                    ((PlayerState) Actor2.game).boostSlot();
                } else if (this.vars[0] == 7) {
                    // When no clip can be added, 1000 points are awarded instead and the rise
                    // timer starts.
                    if (!((PlayerState) Actor2.game).incrementClip()) {
                        this.vars[22] = 1000;
                        this.vars[21] = ScaledCanvas.identity(16);
                        ((PlayerState) Actor2.game).addPoints(this.vars[22]);
                    }
                } else
                    ((PlayerState) Actor2.game).addPoints(this.vars[22]);

                // Kinds above 7 always rise before vanishing. Lower kinds vanish at once, unless
                // the clip fallback started the timer.
                if (this.vars[0] > 7) {
                    this.vars[21] = ScaledCanvas.identity(16);
                } else if (this.vars[21] <= 0)
                    this.vars[0] = -1;
            }
        }
    }

    public final void render(Graphics g, int scrollX) {
        int screenX = FixedMath.fixedToInt(this.vars[14])
                - FixedMath.fixedToInt(scrollX);
        int screenY = FixedMath.fixedToInt(this.vars[15]);

        // Nothing is drawn while the object is rising.
        if (this.vars[21] > 0)
            return;
        if (this.vars[0] >= 8)
            this.paint(g, screenX, screenY, 0);
        else
            this.getSprite().paintTile(g, this.vars[0], -1, screenX, screenY, 0);
    }
}
