package unnamed;

/**
 * Enemy types 6 and 7: soldier behind a shield, on the soldier's sheet (images[0]). The shield
 * ([64], strength [52]) stops shots from the front (Enemy3.tryAttack); when it breaks the man goes on
 * as a plain soldier (type 0, Player). 6 closes in and rams the player with the shield, 7 keeps its
 * distance and fires over it (projectile 8). Both block the player's way (Actor).
 * Anims: 19 shield walk, 20 shield stand, 21 shield attack (non-looping, gun marker 108), and the
 * soldier's 1 jump, 2 fall, 10 death.
 */
public final class Enemy extends Player {
    private static final int WALK = 2;

    public Enemy(boolean b) {
        super(b);
        // Shield up, with strength 2048 in [52].
        this.vars[64] = 1;
        this.vars[52] = 2048;
        // [86] counts down a running shield ram; 0 means none.
        this.vars[86] = 0;
        this.requestMove(20, 1, 0);
    }

    /** Script step: walk along the script's angle, jump (state 3), otherwise face the player. */
    public final void updateTimer() {
        this.followScript();
    }

    public final void updateAction(int cell, int dt) {
        if (this.vars[55] == 1)
            return;
        int speed = ScaledCanvas.scale120(FixedMath.intToFixed(WALK));
        if (this.vars[61] == 1) {
            this.vars[28] = (this.vars[48] != 0 ? speed : -speed);
            return;
        }
        // Order matters: the pushback wins over a ram, and a ram over the script.
        if (this.vars[53] > 0) {
            // a shot hit the shield: pushed back a little
            this.vars[53] -= ScaledCanvas.one();
            this.vars[28] = (this.vars[48] != 0 ? -speed : speed);
            return;
        }
        if (this.vars[86] > 0) {
            // shield ram
            this.vars[86] -= ScaledCanvas.one();
            // A ram runs at three times walking speed.
            this.vars[28] = 3 * (this.vars[48] != 0 ? speed : -speed);
            return;
        }
        if (this.vars[70] > 0) {
            // the script's pause; state 4 attacks when it ends
            this.vars[70] -= ScaledCanvas.one();
            if ((this.vars[70] <= 0) && (this.vars[68] == 4))
                this.activate(0);
        } else {
            this.tickAnim(true, false, 7, dt);
            if ((this.vars[68] == 6) && (this.vars[63] == 0)) {
                this.setDirection(this.vars[29]);
                // Type 7 stops at the scaled 100 to fire; type 6 closes in to 40 to ram.
                if (this.vars[31] > ScaledCanvas.scale120(this.vars[0] == 7 ? 100 : 40)) {
                    this.vars[28] = (this.vars[48] != 0 ? speed : -speed);
                    if ((this.vars[43] == 0) || (this.vars[43] == 1))
                        this.reset();
                } else if ((this.vars[35] <= 0) && Enemy3.chance(5)) {
                    this.vars[35] = ScaledCanvas.identity(24);
                    this.activate(0);
                }
            }
        }
        // Anim 19 walking and 20 standing, left alone while an attack runs.
        if (this.vars[63] == 0)
            this.requestMove(this.vars[28] != 0 ? 19 : 20, 1, 0);
    }

    /** The attack (Enemy3.activate): 7 fires over the shield, 6 rams with it. */
    public final void shieldAttack() {
        this.setDirection(this.vars[29]);
        this.requestMove(21, 0, 1);
        if (this.vars[0] == 7) {
            // The shot's angle depends on which way it faces ([48]).
            this.setAttack(8, this.vars[48] != 0 ? 0 : 12867, 40960, 108);
        } else {
            // Type 6 rams instead of firing; updateAction drives it while [86] > 0.
            this.vars[86] = ScaledCanvas.identity(4);
        }
    }

    /** After the move: hurts the player when it runs into him. */
    public final void afterUpdate() {
        this.checkPlayerContact(false);
    }

    /** Jump (Enemy3.reset). */
    public final void onIdle() {
        // A jump ends any ram.
        this.vars[86] = 0;
        this.vars[16] = this.vars[41];
        this.vars[17] = this.vars[16];
        this.requestMove(1, 0, 0);
    }

    /** Starts to fall. */
    public final void startShieldFall() {
        // A fall ends any ram too.
        this.vars[86] = 0;
        this.vars[62] = 0;
        this.requestMove(2, 0, 0);
    }

    /** Hit from behind or by an explosive: dies as a soldier does, dropping the shield. */
    public final void applyDamage(int amount) {
        this.takeDamage(amount);
        // Only on the death that still has the shield: it is dropped once, as a particle.
        if ((this.vars[55] == 1) && (this.vars[64] == 1)) {
            this.vars[64] = 0;
            ((Battlefield) Actor2.game).addParticle(FixedMath.fixedToInt(this.vars[14]),
                    FixedMath.fixedToInt(this.vars[15]), 10);
        }
    }
}
