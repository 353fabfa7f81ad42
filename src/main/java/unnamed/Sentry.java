package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy type 8: lookout on a post (images[8]) that drops grenades (projectile 17) on the player
 * when he passes below it. Enemy3 removes it when its wreck animation (anim 1) ends.
 * Anims: 0 watch, 1 wrecked (non-looping), 3 throw (non-looping, marker 10 where the grenade
 * leaves); anim 2 is the grenade's.
 */
public final class Sentry extends Enemy3 {
    public Sentry(boolean b) {
        super(8, 0, 0);
        this.vars[24] = 1;
        this.vars[60] = 0;
        this.requestMove(0, 1, 0);
    }

    public final void act(int dt) {
        // Once applyDamage has set [55], act does nothing more, not even tickAnim.
        if (this.vars[55] == 1)
            return;
        this.setDirection(this.vars[29]);
        if (this.vars[63] == 0) {
            this.requestMove(0, 1, 0);
            // It throws only when the cooldown [35] has run out and [31] is at most scale120(40).
            // The cooldown is then set to 16 frames.
            if ((this.vars[35] <= 0) && (this.vars[31] <= ScaledCanvas.scale120(40))) {
                this.vars[35] = ScaledCanvas.identity(16);
                this.activate(0);
            }
        }
        this.tickAnim(true, true, -1, dt);
    }

    /** The attack (Enemy3.activate): throws a grenade down. */
    public final void throwGrenade() {
        this.requestMove(3, 0, 1);
        this.setAttack(17, 0, 0, 10);
    }

    public final void applyDamage(int amount) {
        this.vars[18] -= amount;
        if (this.vars[18] <= 0) {
            int[] r = this.getRect();
            ((Battlefield) Actor2.game).spawnFromFlags(9, Rect.centerX(r), Rect.centerY(r), r[2], r[3], 4);
            // The wreck anim (1) is asked for before [55] stops act.
            this.requestMove(1, 0, 0);
            this.vars[55] = 1;
        }
    }

    public final void render(Graphics g, int screenX, int screenY) {
        this.paint(g, screenX, screenY, this.vars[48] != 0 ? 2 : 0);
        this.drawHealthBar(g, screenX, screenY);
    }
}
