package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy type 9: cannon (images[9]) that turns round to face the player and fires shells straight
 * along the ground (projectile 14). Its frames are drawn for each side, not mirrored. Its script loops
 * from frame 2 (Enemy3.nextFrame); a state-4 frame fires when its timer runs out.
 * Anims: 0/1 idle facing left/right, 2/3 turning from left/right, 4/5 firing left/right (non-looping,
 * marker 10 at the muzzle); 11/12 are the shell's. [86] = facing (1 right), [87] = turning timer.
 * When the firing animation ends Enemy3 calls reset(), and the landing code plays [67] (idle) again.
 */
public final class Spinner extends Enemy3 {
    public Spinner(boolean b) {
        super(9, 1, 0);
        this.vars[24] = 1;
        this.vars[60] = 0;
        this.vars[86] = 0;
        this.vars[87] = 0;
        this.requestMove(0, 1, 0);
    }

    /** First script frame: face the player. */
    public final void onSequenceStart() {
        // [29] must be 0 or 1, because it picks idle anim 0 or 1 directly.
        this.vars[86] = this.vars[29];
        this.requestMove(this.vars[86], 1, 0);
    }

    /** Script step: turn round if the player has gone behind it. */
    public final void onStep() {
        // A turn starts only when not already turning and [63] is 0. The turning anim (2 or 3)
        // follows the old facing.
        if ((this.vars[29] != this.vars[86]) && (this.vars[87] <= 0) && (this.vars[63] == 0)) {
            // The facing flips in act once this timer runs out.
            this.vars[87] = ScaledCanvas.identity(6);
            this.requestMove(2 + this.vars[86], 0, 0);
        }
    }

    public final void act(int dt) {
        if ((this.vars[55] == 1) || (this.vars[63] == 1))
            return;
        if (this.vars[87] > 0) {
            this.vars[87] -= ScaledCanvas.one();
            if (this.vars[87] <= 0) {
                this.vars[86] ^= 1;
                this.requestMove(this.vars[86], 1, 0);
            }
            // While turning, nothing else runs: no firing countdown and no anim tick.
            return;
        }
        if (this.vars[70] > 0) {
            this.vars[70] -= ScaledCanvas.one();
            // The anim is not ticked while [70] counts down. A frame of any other state just
            // expires without firing.
            if ((this.vars[70] > 0) || (this.vars[68] != 4))
                return;
            this.activate(0);
            return;
        }
        this.tickAnim(true, true, -1, dt);
    }

    /** The attack (Enemy3.activate): fires a shell the way it faces. */
    public final void fireShell(int kind) {
        this.play(4 + this.vars[86], 0, 0, true);
        // The shell goes the way the cannon faces: angle 0 when facing right (1), otherwise 12867.
        this.setAttack(14, this.vars[86] == 1 ? 0 : 12867, 32768, 10);
    }

    /** After the move: a player charging into it bounces off. */
    public final void updateHitbox() {
        this.checkPlayerContact(false);
    }

    public final void applyDamage(int amount) {
        this.vars[18] -= amount;
        if (this.vars[18] <= 0) {
            int[] r = this.getRect();
            ((Battlefield) Actor2.game).spawnFromFlags(10, Rect.centerX(r), Rect.centerY(r),
                    ScaledCanvas.scale120(35), ScaledCanvas.scale120(35), 8);
            this.die(1);
            this.vars[55] = 1;
            this.vars[19] = 1;
        }
    }

    public final void render(Graphics g, int screenX, int screenY) {
        this.paint(g, screenX, screenY, 0);
        this.drawHealthBar(g, screenX, screenY);
    }
}
