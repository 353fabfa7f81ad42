/*
 * Tracks a stage's encounter state and passes boss painting, updating, hit tests and damage to the
 * shared world object, but only when that state is 2; state -1 turns the encounter off. load has
 * to run first. It clears busy and countdown, picks the tile images, takes the progress total from
 * world.powerCost and then calls setAction. setAction stores an action type and parameter; type 2
 * also marks the level busy, and from then on damageBoss refuses damage. healthEighths turns the
 * remaining progress into a value out of eight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Level extends PlayerState {
    /**
     * Set by load. -1 turns the encounter off, and only 2 sends calls on to the world's boss
     * methods.
     */
    private int state;
    /**
     * Set by action type 2 and cleared by load. While it is true, damageBoss rejects every hit.
     */
    public boolean busy;
    public Animator tileLayer;
    public int progressCurrent;
    public int progressTotal;
    public TileMap tilesetAlt;
    public TileMap tileset;
    public Animator[] tileLayers;
    public int actionType;
    public int actionParam;
    public int countdown;
    public int timer;
    public int flashTimer;
    public int mode;
    public int count;
    public int offsetX;
    public int offsetY;
    public int frameCounter;
    public int attackPattern;
    public int goalWidth;
    public int bossStage;
    public int goalX;
    public int goalY;
    public int interval;
    public int limit;
    public int attackTimer;
    public boolean visible;
    public boolean enabled;

    public final void setOffset(int x, int y) {
        this.offsetX = FixedMath.intToFixed(x);
        this.offsetY = FixedMath.intToFixed(y);
    }

    public final void startBoss() {
        if (this.state == 2) {
            this.world.startIdle();
        }

    }

    public final void load(int state) {
        this.busy = false;
        this.countdown = 0;
        int nextType;
        int nextParam;
        this.state = state;
        if (this.state != -1) {
            this.tileLayer = new Animator(this.world.images[33], 0, true);
            this.tilesetAlt = this.world.images[33];
            this.tileset = this.world.images[29];
            if (this.state == 2) {
                this.world.initEnemy();
            }

            // progressCurrent is copied from this total at the end of load, so a fresh load always
            // starts full.
            this.progressTotal = this.world.powerCost(this.state);
            nextType = 1;
            nextParam = 1;
        } else {
            this.progressTotal = 0;
            nextType = 0;
            nextParam = 0;
        }

        // With state -1 the action is type 0 with parameter 0, which also makes paintStageBoss
        // draw nothing.
        this.setAction(nextType, nextParam);
        this.progressCurrent = this.progressTotal;
    }

    public final void startDefeat() {
        this.setAction(2, 1);
    }

    public final void setAction(int type, int param) {
        this.actionType = type;
        switch (this.actionType) {
            case 0:
                this.actionParam = param;
                break;
            case 1:
                this.actionParam = param;
                break;
            // Type 2, which startDefeat uses, marks the level busy and stuns projectiles for the
            // world's delay. Inside a vehicle it also queues a jump, and pauses as well unless the
            // world is already dropping. In every case it releases the hold.
            case 2:
                this.busy = true;
                this.world.stunProjectiles(this.world.getDelay());
                if (this.world.isInVehicle()) {
                    if (!this.world.dropping) {
                        this.world.paused = true;
                    }

                    this.world.jumpQueued = true;
                }

                this.world.setHeld(false);
                this.actionParam = param;
                break;
            // In campaign mode 1, only the first type-3 action sets flying, stops the hint and
            // starts typing a text. Other modes just set landed.
            case 3:
                this.actionParam = param;
                if (this.world.campaignMode == 1) {
                    if (!this.world.flying) {
                        this.world.flying = true;
                        this.world.stopHint();
                        this.world.startTyping(GameUtils.readText(131244), true);
                    }
                } else {
                    this.world.landed = true;
                }
        }

    }

    public final boolean bossHitBy(EnemyActor actor, int value) {
        boolean result;
        if (this.state == -1) {
            result = false;
        } else if (this.state == 2) {
            result = this.world.checkAttackHit(actor, value);
        } else {
            result = false;
        }

        return result;
    }

    public final boolean damageBoss(int damage, EnemyActor actor) {
        boolean result;
        if (!this.world.dead && !this.busy) {
            // Actor types 3, 4, 6 and 7 must accept markHit(63, false) before the hit counts. If
            // they refuse, the call returns false at once.
            if (actor != null && (actor.getType() == 3 || actor.getType() == 4 || actor.getType() == 6 || actor.getType() == 7) && !actor.markHit(63, false)) {
                return false;
            }

            if (this.state == 2) {
                this.world.takeDamage(damage);
            }

            // In states other than 2 the hit is still reported as taken, though the world takes no
            // damage.
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public final boolean checkBossTouch(int[] points) {
        boolean result;
        if (this.state == -1) {
            result = false;
        } else if (this.state == 2) {
            result = this.world.checkTouch(points);
        } else {
            result = false;
        }

        return result;
    }

    public final void paintStageBoss(Graphics g) {
        // An action parameter of 0 hides the boss whatever the state.
        if (this.actionParam == 0) {
            return;
        }

        if (this.state == 2) {
            this.world.paintBoss(g);
            return;
        }
    }

    public final void updateStageBoss(int delta) {
        if (this.state == -1) {
            return;
        }

        if (this.state == 2) {
            this.world.updateBoss(delta);
            return;
        }
    }

    public final int healthEighths() {
        // Integer-scales the remaining progress to eighths, so 30 of 120 gives 30*8/120 = 2. This
        // needs a nonzero progressTotal.
        return this.progressCurrent * 8 / this.progressTotal;
    }
}
