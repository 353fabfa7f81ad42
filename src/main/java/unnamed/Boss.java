package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy type 14: mid-boss, an armoured vehicle (images[14]) that keeps to the right part of the
 * view as it scrolls and launches missiles (projectile 15: they fly back, turn and dive at the
 * player's height), now and then two in quick succession.
 * Anims: 0 idle, 1 launch (non-looping, launcher marker 10), 2 destroyed (non-looping); anim 4 is
 * the missile's.
 */
public final class Boss extends Enemy3 {
    public Boss(boolean b) {
        super(14, 0, 0);
        this.vars[24] = 1;
        this.vars[60] = 0;
        this.requestMove(0, 1, 0);
    }

    public final void updateAction(int scrollX, int dt) {
        if (this.vars[55] == 1)
            return;
        // drive towards 90 px into the view, 1 px a tick at most
        int step = ScaledCanvas.scaleFixed(2);
        // d is the distance from its spot 90 px into the view.
        int d = scrollX + FixedMath.intToFixed(90) - this.vars[14];
        // The move is clamped to [-step, step].
        this.vars[28] = (d > step) ? step : ((d < -step) ? -step : d);
        this.setDirection(this.vars[29]);
        // Attacks only once close to its spot and not already attacking. A short cooldown, taken
        // by chance, gives the quick second missile.
        if ((this.vars[35] <= 0) && (this.vars[63] == 0) && (d < FixedMath.intToFixed(30))) {
            this.vars[35] = ScaledCanvas.identity(Enemy3.chance(3) ? 8 : 30);
            this.activate(0);
        }
        // The launch animation is left to run while attacking ([63]).
        if (this.vars[63] == 0)
            this.requestMove(0, 1, 0);
        this.tickFrame(true, false, dt);
    }

    /** The attack (Enemy3.activate): launches a missile. */
    public final void launchMissile() {
        this.requestMove(1, 0, 1);
        this.setAttack(15, 0, 0, 10);
    }

    public final void applyDamage(int amount) {
        this.vars[18] -= amount;
        int[] r = this.getRect();
        // A hit it survives only throws a particle.
        if (this.vars[18] > 0) {
            ((Battlefield) Actor2.game).addJitteredParticle(Rect.centerX(r), Rect.centerY(r));
            return;
        }
        ((Battlefield) Actor2.game).spawnFromFlags(36, Rect.centerX(r), Rect.centerY(r), r[2], r[3], 8);
        this.requestMove(2, 0, 0);
        this.vars[55] = 1;
        // Gravity on, so the wreck falls.
        this.vars[19] = 1;
    }

    public final void render(Graphics g, int screenX, int screenY) {
        this.paint(g, screenX, screenY, this.vars[48] != 0 ? 2 : 0);
        this.drawHealthBar(g, screenX, screenY);
    }
}
