package unnamed;

/**
 * Enemy type 13: armoured car (images[13]) that blocks the player's way (Actor), drives along its
 * script and, in state 6 or when a state-4 frame's timer runs out, charges the player at full speed,
 * ramming him, and drives on off the screen, where it removes itself ([86] = charging).
 * Anims: 0 drive, 1 idle, 2 wrecked (non-looping).
 */
public final class Pusher extends Enemy3 {
    public Pusher(boolean b) {
        super(13, 0, 0);
        this.vars[60] = 0;
        this.vars[86] = 0;
        this.requestMove(1, 1, 0);
    }

    /** Script step: drive along the script's angle, hop (state 3), charge (state 6), or wait. */
    public final void onStep() {
        switch (this.vars[68]) {
            case 2:
            case 7:
                this.updateDirection(this.vars[71]);
                this.requestMove(0, 1, 0);
                break;
            case 3:
                this.reset();
                break;
            case 6:
                this.startCharge();
                break;
            default:
                this.requestMove(1, 1, 0);
                break;
        }
    }

    private void startCharge() {
        this.vars[86] = 1;
        this.setDirection(this.vars[29]);
        this.requestMove(0, 1, 0);
    }

    /** Returns -1 when it has driven off the screen and removed itself, so Enemy3.update stops. */
    public final int push(int dt) {
        if (this.vars[55] == 1)
            return 0;
        if (this.vars[86] == 1) {
            int speed = ScaledCanvas.scale120(FixedMath.intToFixed(6));
            this.vars[28] = (this.vars[48] != 0 ? speed : -speed);
            if ((this.vars[43] == 0) || (this.vars[43] == 1)) {
                this.reset();
            } else if (this.vars[43] >= 2) {
                // a high wall: stop and go on with the script
                this.vars[86] = 0;
                this.requestMove(1, 1, 0);
            }
            int offX = FixedMath.fixedToInt(this.vars[14] - ((Battlefield) Actor2.game).scrollX);
            if ((this.vars[48] != 0) ? (offX > 160) : (offX < -40)) {
                this.die(0);
                return -1;
            }
        } else if (this.vars[70] > 0) {
            this.vars[70] -= ScaledCanvas.one();
            if ((this.vars[70] <= 0) && (this.vars[68] == 4))
                this.startCharge();
        } else {
            this.tickAnim(true, false, 7, dt);
        }
        this.checkPlayerContact(true);
        return 0;
    }

    /** Hop onto a step (Enemy3.reset). */
    public final void onIdle() {
        this.vars[16] = this.vars[41] / 2;
        this.vars[17] = this.vars[16];
    }

    public final void applyDamage(int amount) {
        this.vars[18] -= amount;
        if (this.vars[18] <= 0) {
            int[] r = this.getRect();
            ((Battlefield) Actor2.game).spawnFromFlags(18, Rect.centerX(r), Rect.centerY(r), r[2], r[3], 8);
            this.vars[86] = 0;
            this.requestMove(2, 0, 0);
            this.vars[55] = 1;
            this.vars[19] = 1;
        }
    }
}
