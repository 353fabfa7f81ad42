package unnamed;

/**
 * Enemy type 3: mortar soldier on the soldier's sheet (images[0]). It walks where its script
 * sends it, kneels and lobs a shell (projectile 16) at the spot where the player stands.
 * Anims: 0 walk, 10 death (the soldier's), 17 kneel, 18 fire (non-looping, gun marker 108).
 */
public final class Shooter extends Enemy3 {
    public Shooter(boolean b) {
        super(0, 0, 0);
        this.requestMove(17, 1, 0);
    }

    /** Script step: walk along the script's angle, otherwise kneel facing left, where the shells go. */
    public final void updateTimer() {
        if (this.vars[68] == 2 || this.vars[68] == 7) {
            this.updateDirection(this.vars[71]);
        } else {
            this.setDirection(0);
        }
    }

    public final void shoot(int dt) {
        if (this.vars[55] == 1)
            return;
        if (this.vars[70] > 0) {
            // the script's pause; state 4 fires when it ends
            this.vars[70] -= ScaledCanvas.one();
            if ((this.vars[70] <= 0) && (this.vars[68] == 4))
                this.fire();
        } else {
            this.tickAnim(true, false, 7, dt);
            if ((this.vars[68] == 6) && (this.vars[35] <= 0) && (this.vars[63] == 0) && Enemy3.chance(3)) {
                this.vars[35] = ScaledCanvas.identity(30);
                this.fire();
            }
        }
        if (this.vars[63] == 0)
            this.requestMove(this.vars[28] != 0 ? 0 : 17, 1, 0);
    }

    /** Aims at the player's position ([25]/[26], read by Enemy3.performAttack) and lobs a shell. */
    private void fire() {
        if (this.vars[29] != 0)
            return; // the shell only flies to the left: wait until the player is on that side
        this.vars[25] = ((Actor) Actor2.game).getScreenX();
        this.vars[26] = ((Actor) Actor2.game).getScreenY();
        this.setDirection(0);
        this.activate(0);
        this.requestMove(18, 0, 1);
        this.setAttack(16, 12867, 0, 108);
    }

    public final void applyDamage(int amount) {
        this.woundSoldier(amount);
    }
}
