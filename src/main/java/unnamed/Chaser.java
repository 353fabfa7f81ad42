package unnamed;

/**
 * Enemy type 5: soldier on the soldier's sheet (images[0]) that runs after the player, jumps low
 * walls and up to the player's floor, and fires straight shots (projectile 10) aimed at him ([45]).
 * Anims (the soldier's): 0 run, 1 jump, 2 fall, 3 stand, 6 fire (non-looping, gun marker 108), 10 death.
 */
public final class Chaser extends Enemy3 {
    private static final int RUN = 3;

    public Chaser(boolean b) {
        super(0, 0, 0);
        this.requestMove(3, 1, 0);
    }

    /** Script step: walk along the script's angle, jump (state 3), otherwise face the player. */
    public final void updateTimer() {
        this.followScript();
    }

    public final void updateAction(int cell, int dt) {
        if (this.vars[55] == 1)
            return;
        // Fixed-point run speed, scaled to the screen.
        int speed = ScaledCanvas.scale120(FixedMath.intToFixed(RUN));
        // [61] = 1 means in the air.
        if (this.vars[61] == 1) {
            // in the air: keep going the way it faces
            this.vars[28] = (this.vars[48] != 0 ? speed : -speed);
            return;
        }
        if (this.vars[70] > 0) {
            // the script's pause; state 4 fires when it ends
            this.vars[70] -= ScaledCanvas.one();
            if ((this.vars[70] <= 0) && (this.vars[68] == 4))
                this.activate(0);
        } else {
            this.tickAnim(true, false, 7, dt);
            // Acts only in script state 6 and when no attack is running.
            if ((this.vars[68] == 6) && (this.vars[63] == 0)) {
                this.setDirection(this.vars[29]);
                // Farther than the scaled 60 it runs on (and may jump, see reset below). Closer,
                // it may fire when off cooldown.
                if (this.vars[31] > ScaledCanvas.scale120(60)) {
                    this.vars[28] = (this.vars[48] != 0 ? speed : -speed);
                    // a low wall ahead, or a jump spot (cell 10) below a player standing higher
                    if ((this.vars[43] == 0) || (this.vars[43] == 1)
                            || ((cell == 10) && (this.vars[39] - this.vars[32] >= 2)))
                        this.reset();
                } else if ((this.vars[35] <= 0) && Enemy3.chance(4)) {
                    this.vars[35] = ScaledCanvas.identity(20);
                    this.activate(0);
                }
            }
        }
        // Anim 0 while moving and 3 standing, but the attack animation is never cut short.
        if (this.vars[63] == 0)
            this.requestMove(this.vars[28] != 0 ? 0 : 3, 1, 0);
    }

    /** The attack (Enemy3.activate): a straight shot at the player. */
    public final void strike(int kind) {
        this.setDirection(this.vars[29]);
        // The aim is kept in [45] and passed to setAttack as the shot's angle.
        this.vars[45] = this.aimAtPlayer(0, 0);
        this.requestMove(6, 0, 1);
        this.setAttack(10, this.vars[45], 32768, 108);
    }

    /** Jump (Enemy3.reset). */
    public final void onIdle() {
        // The jump speed from [41] becomes both vy and previous vy.
        this.vars[16] = this.vars[41];
        this.vars[17] = this.vars[16];
        this.requestMove(1, 0, 0);
    }

    /** Starts to fall. */
    public final void onEnd() {
        this.requestMove(2, 0, 0);
    }

    public final void applyDamage(int amount) {
        this.woundSoldier(amount);
    }
}
