package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy type 12: aircraft (images[12]) that flies along its script without gravity and drops
 * bombs (projectile 12, scattered by Enemy3.performAttack) when it is over the player or when a
 * state-4 frame's timer runs out. Shot down, it falls and burns out.
 * Anims: 0 fly, 1 hover (both with the bomb-bay marker 10), 2 shot down (non-looping); anim 3 is
 * the bomb's.
 */
public final class Bomber extends Enemy3 {
    public Bomber(boolean b) {
        super(12, 0, 0);
        // No gravity while flying; applyDamage turns it on when shot down.
        this.vars[19] = 0;
        this.vars[60] = 0;
        this.requestMove(0, 1, 0);
    }

    /** Script step: fly along the script's angle, otherwise hover. */
    public final void onStep() {
        // Only script states 2 and 7 steer by the script's angle in [71].
        if ((this.vars[68] == 2) || (this.vars[68] == 7)) {
            this.updateDirection(this.vars[71]);
            this.requestMove(0, 1, 0);
        } else {
            this.requestMove(1, 1, 0);
        }
    }

    public final void act(int dt) {
        // Once shot down ([55] = 1) it only falls.
        if (this.vars[55] == 1)
            return;
        // While the script pauses there is no attack; state 4 drops its bombs when the pause runs
        // out.
        if (this.vars[70] > 0) {
            this.vars[70] -= ScaledCanvas.one();
            if ((this.vars[70] <= 0) && (this.vars[68] == 4))
                this.activate(0);
            return;
        }
        // Near the player, off cooldown ([35]), with a random chance; the cooldown is then reset.
        if ((this.vars[35] <= 0) && (this.vars[31] <= ScaledCanvas.scale120(24)) && Enemy3.chance(4)) {
            this.vars[35] = ScaledCanvas.identity(10);
            this.activate(0);
        }
        this.tickAnim(true, true, 7, dt);
    }

    /** The attack (Enemy3.activate): opens the bomb bay. */
    public final void dropBombs() {
        this.setAttack(12, 0, 0, 10);
        this.vars[63] = 0;
    }

    public final void applyDamage(int amount) {
        this.vars[18] -= amount;
        if (this.vars[18] <= 0) {
            int[] r = this.getRect();
            ((Battlefield) Actor2.game).spawnFromFlags(18, Rect.centerX(r), Rect.centerY(r), r[2], r[3], 8);
            this.requestMove(2, 0, 0);
            this.vars[55] = 1;
            // Gravity on, so the wreck falls.
            this.vars[19] = 1;
        }
    }

    public final void render(Graphics g, int screenX, int screenY) {
        this.paint(g, screenX, screenY, this.vars[48] != 0 ? 2 : 0);
        this.drawHealthBar(g, screenX, screenY);
    }
}
