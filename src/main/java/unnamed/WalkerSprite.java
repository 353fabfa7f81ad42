/*
 * Runs a turning enemy. vars[92] is its current aim index from 0 to 8, and vars[93] is the target.
 * While vars[90] is 1, `advance` moves the aim one step per call toward the target and requests
 * the matching animation from Enemy3.aimAnims. `updateState` sets the target or a countdown
 * according to vars[68]. In state 4, the countdown picks a target from the distance in vars[31],
 * and its expiry fires activate(15). `onSignal(15)` attacks along the angle for the current aim.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WalkerSprite extends Enemy3 {
    public WalkerSprite() {
        super();
    }
    public WalkerSprite(boolean b) {
        super(10, 7, 3);
        this.initWalker();
    }

    private void initWalker() {
        this.vars[24] = 1;
        this.vars[60] = 0;
        this.requestMove(this.aimAnim(), 1, 0);
    }

    public final void updateTimer() {
        // The aim snaps to 0 or 8 depending on vars[23], with the target equal to it so no turn is
        // pending.
        this.vars[92] = ((this.vars[23] == 0) ? 0 : 8);
        this.vars[93] = this.vars[92];
        this.vars[91] = 0;
        this.requestMove(this.aimAnim(), 1, 0);
    }

    private int aimAnim() {
        // vars[48] is 1 for aim indexes 0 to 3 and 0 for 4 to 8.
        this.vars[48] = (this.vars[92] >= 4 ? 0 : 1);
        return Enemy3.aimAnims[this.vars[92]];
    }

    public final void updateState() {
        switch (this.vars[68]) {
            case 1:
                break;
            case 2:
                // In state 2 the target is 8 when vars[29] is 0, else 0; a turn starts only if it
                // differs from the current aim.
                if (this.vars[29] == 0) {
                    this.vars[93] = 8;
                    if (this.vars[93] != this.vars[92])
                        this.vars[90] = 1;
                } else {
                    this.vars[93] = 0;
                    if (this.vars[93] != this.vars[92])
                        this.vars[90] = 1;
                }
                break;
            case 4:
                this.vars[46] = 0;
                this.vars[90] = 0;
                // State 4 clears vars[46] so the next countdown picks a target again, stops any
                // turn, and loads the countdown from script entry 1 of vars[75].
                this.vars[70] = ScaledCanvas.identity(scriptValue(
                        this.vars[75], 1));
                break;
        }
    }

    public final void advance(int dt) {
        if (this.vars[55] == 1)
            return;
        if (this.vars[90] == 1) {
            // For example, with aim 3 and target 6, successive calls give 4, 5 and 6, and the
            // following call clears the turn flags.
            if (this.vars[93] == this.vars[92]) {
                this.vars[91] = 0;
                this.vars[90] = 0;
            } else if (this.vars[93] > this.vars[92])
                this.vars[92]++;
            else if (this.vars[93] < this.vars[92])
                this.vars[92]--;
            this.requestMove(this.aimAnim(), 1, 0);
            // In state 4, no countdown or animation runs while a turn is still under way.
            if ((this.vars[68] == 4) && (this.vars[90] == 1))
                return;
        }

        if (this.vars[70] >= 0) {
            this.vars[70] -= ScaledCanvas.one();
            // The call returns here unless the countdown has just gone below zero in state 4.
            // Outside state 4, the returns continue until the countdown goes negative.
            if ((this.vars[70] >= 0) || (this.vars[68] != 4)) {
                // pick the target frame from the distance in vars[31]
                if ((this.vars[46] == 0) && (this.vars[68] == 4)) {
                    // Smaller distances aim nearer the middle index 4, and the side depends on
                    // vars[29]. For example, a distance between scale120(20) and scale120(30) with
                    // vars[29] at 0 targets 6. Because vars[46] is then set to 1, this runs once
                    // per entry into state 4.
                    if (ScaledCanvas.scale120(10) > this.vars[31])
                        this.vars[93] = 4;
                    else if (ScaledCanvas.scale120(20) > this.vars[31])
                        this.vars[93] = (this.vars[29] == 0 ? 5 : 3);
                    else if (ScaledCanvas.scale120(30) > this.vars[31])
                        this.vars[93] = (this.vars[29] == 0 ? 6 : 2);
                    else if (ScaledCanvas.scale120(40) > this.vars[31])
                        this.vars[93] = (this.vars[29] == 0 ? 7 : 1);
                    else
                        this.vars[93] = (this.vars[29] == 0 ? 8 : 0);
                    if (this.vars[93] != this.vars[92])
                        this.vars[90] = 1;
                }
                this.vars[46] = 1;
                return;
            }
            this.activate(15);
            this.vars[63] = 0;
        }

        this.tickAnim(true, true, -1, dt);
        this.vars[47] = this.vars[47]
                + ScaledCanvas.identityAlt(((ScaledCanvas) Actor2.game).scaleHalfAlt(4096));
    }

    public final void refresh() {
        this.checkPlayerContact(this.vars[87] == 1);
    }

    public final void hit(int amount) {
        this.vars[18] -= amount;
        if (this.vars[18] <= 0) {
            // Tile 11's rectangle goes into the shared aimPoint, and its vertical centre offsets
            // the effect.
            this.getSprite().getTileRect(11, ((PlayerState) Actor2.game).aimPoint);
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

    public final void onSignal(int kind) {
        if (kind == 15) {
            // The stored angle comes from the current aim index, so the shot follows the turn
            // reached so far.
            this.vars[45] = Enemy3.aimAngles[this.vars[92]];
            this.setAttack(13, this.vars[45], 24576, 0xa);
        }
    }

    public final void render(Graphics g, int screenX, int screenY) {
        // Cycles overlay tiles 0 to 2, driven by the counter that advance increases.
        int renderFrame = 0 + FixedMath.fixedToInt(this.vars[47]) % 3;
        this.paint(g, screenX, screenY, 0);
        this.getSprite().paintTile(g, renderFrame, -1, screenX, screenY, 0);
        this.drawHealthBar(g, screenX, screenY);
    }
}
