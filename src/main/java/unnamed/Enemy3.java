/*
 * Drives one game actor per instance using a flat int array, vars, indexed by fixed slots, plus an
 * animation script of six shorts per frame held in object slot 2. Each update counts down timers,
 * lets the type's subclass act, averages current and previous speed, resolves movement against
 * objects and tiles, and removes actors that leave the view or fall too low. It then runs the
 * death countdown and animation step, fires any pending attack and rebuilds the cached hit
 * rectangle. Hits, attacks, resets and drawing branch on getType() to the matching subclass.
 * initTables must fill the static tables, including one scratch rectangle shared by every
 * instance, before any actor uses them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Common actor logic shared by the typed actor subclasses; per-type behaviour
 * is dispatched to the subclass selected by the actor's type id.
 */
public class Enemy3 extends Actor2 {

    // ── Static animation frame table ─────────────────────────────────────────
    // Animation sequences, six values per frame.
    public static short[][] frameTable;

    /**
     * One rectangle array shared by all actors: getRect copies into it and updateRect builds in
     * it, so a rect returned earlier is overwritten by the next such call on any actor.
     */
    public static int[]   scratchRect;

    // ── Inner data tables ────────────────────────────────────────────────────
    public static short[] aimAngles;
    public static short[] aimAnims;
    public static short[] indexTableB;

    /**
     * Must run before any actor uses frameTable or scratchRect. Each frameTable row holds 18
     * shorts, that is three frames of six values, matching the three-frame sequence started from
     * row 0 when a shield breaks.
     */
    public static final void initTables() {
        aimAnims = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        aimAngles = new short[]{804, 1608, 3216, 4825, 6433, 8041, 9650, 11258, 12062};
        indexTableB = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        scratchRect = Rect.newRect();
        frameTable = new short[][]{
            {0, 0, 0, 0,       0, 0, 5, 0, 0,    0,          0, 0, 6, 6,    0, 0, 60, 3},
            {0, 0, 0, 0,       0, 0, 5, 0, 0,    0,          0, 0, 7, 0,    0, 0, 20, 6},
        };
    }

    public Enemy3() {}

    public Enemy3(int image, int extraInts, int extraSlots) {
        // The int array gets 67 more than the subclass asks for, and the slot count gets one more
        // (extraSlots + 3 - 2); slot 2 later holds the animation script, and this class itself
        // reads vars up to index 85.
        super(image, extraInts + 67, extraSlots + 3 - 2);
        initDefaults();
    }

    // ── Initialisation ───────────────────────────────────────────────────────

    public final void initDefaults() {
        // vars[77] must start negative, or the first performAttack would treat it as a queued
        // attack; -1 in vars[56] means no death countdown is running.
        vars[77] = -1;
        vars[19] = 1;
        vars[24] = 0;
        vars[40] = 0;
        vars[41] = ScaledCanvas.scaleFixed(-16);
        vars[60] = 1;
        vars[56] = -1;
        vars[43] = -1;
    }

    /**
     * Ignores negative animation ids and dying actors (vars[55] == 1). The same animation is
     * replayed only when restart is nonzero; the requested id is kept in vars[67] so update can
     * request it again on landing.
     */
    public final void requestMove(int anim, int loop, int restart) {
        if (anim < 0) {
            return;
        }
        if (vars[55] == 1) {
            return;
        }
        boolean changed = anim != getAnimation();
        if (changed || restart != 0) {
            vars[67] = anim;
            play(anim, loop != 0 ? 1 : 0, 0, true);
        }
    }

    public final void configure(int type, int variant, int owner) {
        vars[0] = type;
        vars[22] = variant;
        // Health starts at the game's stat for this type; drawHealthBar divides current health by
        // the same stat to size its fill.
        vars[18] = game.getStat(type);
        vars[21] = owner;
    }

    public final void startPath(int x, int y, int side, short[] script, int frames) {
        vars[14] = x;
        vars[15] = y;
        // Side 0 shifts the start left by the sprite's right extent, and side 1 shifts it right by
        // its left extent plus 120 pixels; any other side keeps x as given.
        if (side == 0) {
            vars[14] -= FixedMath.intToFixed(spriteExtent(1));
        } else if (side == 1) {
            vars[14] += FixedMath.intToFixed(spriteExtent(0) + 120);
        }
        vars[29] = 0;
        // vars[29] is 1 when the actor is left of the game's getScreenX position, else 0, and
        // vars[30] keeps a copy.
        if (vars[14] < game.getScreenX()) {
            vars[29] = 1;
        }
        vars[30] = vars[29];
        startSequence(true, script, frames);
        aimAtPlayer(0, 0);
    }
    public final void setTarget(int action, int delay) {
        // The previous action is kept in vars[37] before the new one replaces it.
        vars[37] = vars[36];
        vars[36] = action;
        vars[38] = ScaledCanvas.identity(delay);
    }

    public final void setDirection(int facing) {
        vars[49] = vars[48];
        vars[48] = facing;
    }

    public final void updateDirection(int angle) {
        // Example: angle 0 or 20000 gives direction 1, and angle 12867 gives 0; both bounds are
        // exclusive, so exactly 6433 gives 0.
        int dir = (angle < 6433 || angle > 19299) ? 1 : 0;  // 6433 = 0x1921, 19299 = 0x4B63
        setDirection(dir);
    }

    public final int aimAtPlayer(int x, int y) {
        // Measures from the actor's position plus the (x, y) offset, adds Actor.getShiftOffset()
        // to the vertical difference, and caches the angle in vars[59].
        vars[59] = FixedMath.angleBetween(game.getScreenX() - (vars[14] + x), (game.getScreenY() - (vars[15] + y) + Actor.getShiftOffset()));
        return vars[59];
    }

    public final int[] getRect() {
        // Returns the rectangle cached in vars[82..85] by updateRect through the shared scratch
        // array, so callers must use it before any other actor's getRect or updateRect.
        System.arraycopy(vars, 82, scratchRect, 0, 4);
        return scratchRect;
    }

    public final void updateRect() {
        // Bounds come from the current frame, mirrored with flag 2 when facing is nonzero, then
        // move from sprite-relative to world pixels; storing them in vars keeps them apart from
        // the shared scratch array.
        getBounds(scratchRect, vars[48] != 0 ? 2 : 0);
        scratchRect[0] += FixedMath.fixedToInt(vars[14]);
        scratchRect[1] += FixedMath.fixedToInt(vars[15]);
        vars[82] = scratchRect[0];
        vars[83] = scratchRect[1];
        vars[84] = scratchRect[2];
        vars[85] = scratchRect[3];
    }

    public final void adjustPoint(int[] point) {
        // When facing is nonzero, the point's right edge is subtracted from x so the point mirrors
        // around the actor; the vertical offset is added the same way in both cases.
        int dir = vars[48] != 0 ? 2 : 0;
        if (dir == 0) {
            point[0] = FixedMath.fixedToInt(vars[14]) + Rect.left(point);
        } else {
            point[0] = FixedMath.fixedToInt(vars[14]) - Rect.right(point);
        }
        point[1] += FixedMath.fixedToInt(vars[15]);
    }

    public final int spriteExtent(int dir) {
        // Fills game.aimPoint with the unmirrored frame bounds, overwriting whatever it held.
        // Direction 1 gives the right edge; any other value gives the negated left edge.
        getBounds(game.aimPoint, 0);
        if (dir == 1) {
            return Rect.right(game.aimPoint);
        }
        return -Rect.left(game.aimPoint);
    }

    public final boolean takeShot(EnemyActor shot, int dt, int index) {
        int type = shot.getType();
        // moveIfClear gets this actor's rect. Its last argument is true when vars[24] is 1 or the
        // type is 12, 13 or 14, the bits set in mask 0x7000; for example, type 13 gives 1 << 13 =
        // 0x2000, which lies inside the mask.
        if (shot.moveIfClear(getRect(), dt, vars[24] == 1 || ((1 << getType()) & 0x7000) != 0)) {
            int damage = shot.getDamage();
            if (type == 4) {
                // markHit(index, false) must succeed before damage applies; if the damage leaves
                // the actor dying (vars[55] == 1), the shot is marked again with true.
                if (shot.markHit(index, false)) {
                    if (game.actionType == 0) {
                        game.addScoreBonus(100, type);
                    }
                    applyDamage(damage, 1);
                    if (vars[55] == 1) {
                        shot.markHit(index, true);
                    }
                }
            } else if (type == 6 || type == 7) {
                // Same pattern as type 4, but with damage kind 0.
                if (shot.markHit(index, false)) {
                    if (game.actionType == 0) {
                        game.addScoreBonus(100, type);
                    }
                    applyDamage(damage, 0);
                    if (vars[55] == 1) {
                        shot.markHit(index, true);
                    }
                }
            } else if (type == 3) {
                // Kind 2 damage, and the shot's vars[26] is copied into vars[28], this actor's
                // horizontal speed for the frame.
                if (shot.markHit(index, false)) {
                    if (game.actionType == 0) {
                        game.addScoreBonus(100, type);
                    }
                    applyDamage(damage, 2);
                    if (vars[55] == 1) {
                        shot.markHit(index, true);
                    }
                    vars[28] = shot.vars[26];
                }
            } else if (type == 2) {
                // Type 2 shots skip markHit, so every overlapping call can deal damage again.
                if (game.actionType == 0) {
                    game.addScoreBonus(100, type);
                }
                applyDamage(damage, 2);
                vars[28] = shot.vars[26];
            } else if (vars[64] == 1 && vars[48] != shot.vars[28]) {
                if (game.actionType == 0) {
                    game.addScoreBonus(100, type);
                }
                vars[52] -= damage;
                if (vars[52] <= 0) {
                    vars[64] = 0;
                    loseShield();
                    game.addParticle(FixedMath.fixedToInt(vars[14]), FixedMath.fixedToInt(vars[15]), 10);
                    // frameTable[0] holds exactly three frames of six shorts, matching the count
                    // of 3 passed here.
                    startSequence(true, frameTable[0], 3);
                } else {
                    vars[53] = ScaledCanvas.identity(1);
                }
            } else {
                if (game.actionType == 0) {
                    game.addScoreBonus(100, type);
                }
                // All other shot types deal kind 2 damage and pass on their vars[26], as type 3
                // does.
                applyDamage(damage, 2);
                vars[28] = shot.vars[26];
            }
            // True whenever moveIfClear reported contact, even when markHit refused the hit.
            return true;
        }
        return false;
    }

    // ── Per-frame update ─────────────────────────────────────────────────────

    public final void update(int scrollX, int dt) {
        int x = vars[14];
        int y = vars[15];
        // Both timers count down by one scaled step per update and stop once they are no longer
        // positive.
        if (vars[35] > 0) {
            vars[35] -= ScaledCanvas.one();
        }
        if (vars[38] > 0) {
            vars[38] -= ScaledCanvas.one();
        }
        vars[29] = vars[30];
        // vars[29] ends as 1 when the actor is left of getScreenX, otherwise 0.
        vars[29] = 0;
        if (x < game.getScreenX()) {
            vars[29] = 1;
        }
        // Horizontal pixel distance to the getScreenX position.
        vars[31] = Math.abs(FixedMath.fixedToInt(x - game.getScreenX()));
        vars[32] = PlayerState.fixedFloor(game.getScreenY());
        vars[33] = game.charging ? 1 : 0;
        vars[39] = PlayerState.fixedFloor(vars[15]);
        // -1 remains when no pickup was spawned or the x positions are equal; 1 means the pickup
        // is to the right, 0 to the left. The pickup's stored x is converted to fixed point before
        // the comparison.
        vars[34] = -1;
        if (game.lastSpawnIndex >= 0) {
            int pickX = FixedMath.intToFixed(game.pickups[game.lastSpawnIndex].vars[14]);
            if (vars[14] < pickX) {
                vars[34] = 1;
            } else if (vars[14] > pickX) {
                vars[34] = 0;
            }
        }
        int fromX  = x;
        int fromY  = y;
        // Horizontal speed is cleared each update, so a type handler below has to set it again
        // every frame to keep the actor moving; the old value survives in vars[27] for averaging.
        vars[28] = 0;
        // Vertical speed is also cleared when vars[19] is 0.
        if (vars[19] == 0) {
            vars[16] = 0;
        }
        int cell = game.getRowCell(PlayerState.shiftFixedDown(fromX), PlayerState.fixedFloor(fromY));
        // Only the listed types act here; others, including 16, just move with their current
        // speeds. Type 13 ends the whole update when push returns -1, skipping movement, removal
        // checks and the rect refresh.
        switch (getType()) {
            case 0:  ((Player)   this).tick(cell, dt);              break;
            case 3:  ((Shooter)  this).shoot(dt);                             break;
            case 5:  ((Chaser) this).updateAction(cell, dt); break;
            case 6:
            case 7:  ((Enemy)  this).updateAction(cell, dt); break;
            case 8:  ((Sentry)   this).act(dt);                              break;
            case 9:  ((Spinner)  this).act(dt);                              break;
            case 10: ((WalkerSprite) this).advance(dt);                              break;
            case 11: ((FighterSprite) this).advance(dt);                              break;
            case 12: ((Bomber)   this).act(dt);                              break;
            case 13:  if (-1 == (((Pusher) this).push(dt)))return;          break;
            case 14: ((Boss)     this).updateAction(scrollX, dt); break;
        }
        int onObject     = -1;
        // Speeds are the average of this update and the previous one. Example: vars[28] = 6 and
        // vars[27] = 2 give 4 before identityAlt.
        int vx   = ScaledCanvas.identityAlt((vars[28] + vars[27]) / 2);
        int vy   = ScaledCanvas.identityAlt((vars[16] + vars[17]) / 2);
        // On an object hit the actor is placed on the object's top, vertical motion stops, and
        // onObject 0 goes to resolveMove; otherwise onObject is -1.
        int objectTop = game.checkObjectHit(fromX, fromY, vx, vy);
        if (objectTop != -858993460) {   // -858993460 == sentinel for "no hit"
            fromY  = objectTop;
            vy      = 0;
            vars[16]  = 0;
            vars[17]  = 0;
            onObject        = 0;
            vars[61]  = 0;
        }
        // vars[43] is cleared before resolveMove so a wall state written earlier by measureWall
        // does not carry over.
        vars[43]  = -1;
        int moveResult = resolveMove(true, fromX, fromY, onObject, vx, vy, dt);
        // The current speeds become the previous ones for the next average.
        vars[27]  = vars[28];
        vars[17]  = vars[16];
        // Result 1 with vars[61] set is a landing: the player gets onLanding, and others replay
        // their remembered animation in a loop. Result 0 marks the actor airborne and starts the
        // type's fall, though types without a handler clear the flag again.
        if (moveResult == 1) {
            if (vars[61] == 1) {
                if (getType() == 0) {
                    ((Player) this).onLanding();
                } else {
                    requestMove(vars[67], 1, 0);
                }
                vars[61] = 0;
            }
        } else if (moveResult == 0) {
            vars[61] = 1;
            vars[43] = -1;
            switch (getType()) {
                case 0:  ((Player) this).startFall();  break;
                case 3:
                case 13: break;
                case 5:  ((Chaser)   this).onEnd(); break;
                case 6:
                case 7:  ((Enemy)    this).startShieldFall(); break;
                default: vars[61] = 0; break;
            }
        }
        // Actors in script state 7, with a finished script (vars[42]) or with vars[0] == 16 die
        // once they reach x <= 0 or leave the view by more than their extent plus a scaled margin
        // on either side.
        if (vars[68] == 7 || vars[42] == 1 || vars[0] == 16) {
            int offX         = vars[14] - scrollX;
            // spriteExtent treats any argument except 1 as the left side, so 48 yields the negated
            // left edge.
            int extent  = FixedMath.intToFixed(spriteExtent(48));
            if (vars[14] <= 0
                    || offX <= 0 - extent - ScaledCanvas.scale120(32768)
                    || offX >= FixedMath.intToFixed(120) + extent + ScaledCanvas.scale120(32768)) {
                die(0);
                return;
            }
        }
        // Falling below 112 plus a scaled 60 pixels removes any actor.
        if (vars[15] >= FixedMath.intToFixed(112 + ScaledCanvas.scale120(60))) {
            die(0);
            return;
        }
        // Order matters: the death countdown and animation step come first, then a queued attack
        // can fire on the new frame, and the rectangle is rebuilt last from the final position.
        updateTimer();
        performAttack();
        updateRect();
        // Post-update hooks run only for live actors (vars[0] >= 0) that are not dying.
        if (vars[0] >= 0 && vars[55] == 0) {
            switch (getType()) {
                case 6:
                case 7:  ((Enemy) this).afterUpdate(); break;
                case 9:  ((Spinner) this).updateHitbox(); break;
                case 10: ((WalkerSprite) this).refresh();                break;
            }
        }
    }

    public final void measureWall(int x, int y, boolean right) {
        // Counts filled cells upward in the neighbouring column, starting at 1 for the row itself,
        // until it meets an empty cell or passes row 0. Example: rows y-1 down to y-15 filled and
        // y-16 empty give 16, a tall wall (3 or 2) with vars[44] set; shorter walls give 1 or 0.
        int dx  = right ? 1 : -1;
        int height = 1;
        for (int row = y - 1; row >= 0; row--) {
            int cell = game.getRowCell(x + dx, row);
            if (cell == 0) {
                break;
            }
            height++;
        }
        vars[43] = right ? 1 : 0;
        if (height >= 15) {
            vars[43] = right ? 3 : 2;
            vars[44] = 1;
        }
    }

    private final void updateTimer() {
        // While the death countdown runs, nothing else advances; when it reaches 0 the actor dies
        // with cause 1, which can leave a decal.
        if (vars[56] > 0) {
            vars[56]--;
            if (vars[56] <= 0) {
                die(1);
            }
            return;
        }
        // The remaining checks run only on updates where step() returns true.
        if (!step()) {
            return;
        }
        vars[57] = 0;
        if (getSequenceMode() == 1) {
            return;
        }
        // A dying actor starts the 12-update death countdown, except a type 8 in animation 1,
        // which dies at once.
        if (vars[55] == 1) {
            if (getType() == 8 && getAnimation() == 1) {
                die(1);
                return;
            }
            vars[56] = 12;
            return;
        }
        // vars[63], set by activate, is cleared here; an actor whose vars[0] is 9 also gets the
        // Spinner reset.
        if (vars[63] != 1) {
            return;
        }
        vars[63] = 0;
        if (vars[0] == 9) {
            ((Spinner) this).reset();
        }
    }

    public final void die(int cause) {
        // vars[0] = -1 is the dead marker that update checks before its post-update hooks, and
        // each call lowers the game's spawned count by one.
        vars[0] = -1;
        game.spawnedCount--;
        // Cause 1 with a positive variant leaves decal number variant - 1; a variant of 0 leaves
        // none.
        if (cause == 1 && vars[22] > 0) {
            game.addDecal(vars[14], vars[15], vars[22] - 1);
        }
        // A negative owner means no spawner; otherwise the owning spawner gets vars[10] set when
        // its vars[0] is 1.
        if (vars[21] >= 0
                && game.spawners[vars[21]].vars[0] == 1) {
            game.spawners[vars[21]].vars[10] = 1;
        }
    }

    public final void applyDamage(int amount, int type) {
        // Dying actors take no further damage.
        if (vars[55] == 1) {
            return;
        }
        boolean countsKill = true;
        // Damage kind 3 never counts a kill. The switch then reuses the parameter for the actor's
        // type, so countHit receives the type, not the damage kind.
        if (type == 3) {
            countsKill = false;
        }
        switch (type = getType()) {
            case 0:  ((Player) this).takeDamage(amount);  break;
            case 3:  ((Shooter) this).applyDamage(amount);                   break;
            case 5:  ((Chaser) this).applyDamage(amount);  break;
            case 6:
            case 7:  ((Enemy)  this).applyDamage(amount);  break;
            case 8:  ((Sentry)   this).applyDamage(amount);                  break;
            case 9:  ((Spinner)  this).applyDamage(amount);                  break;
            case 10: ((WalkerSprite) this).hit(amount);                  break;
            case 11: ((FighterSprite) this).hit(amount);                  break;
            case 12: ((Bomber)   this).applyDamage(amount);                  break;
            case 13:  ((Pusher) this).applyDamage(amount);   break;
            case 14: ((Boss)     this).applyDamage(amount);                  break;
        }
        // A kill counts only when the type handler has just made the actor dying.
        if (countsKill && vars[55] == 1) {
            game.countHit(type);
        }
    }

    public final void activate(int kind) {
        // The flag is left for updateTimer, which clears it after a completed step.
        vars[63] = 1;
        switch (getType()) {
            case 0:  ((Player) this).useItem(kind); break;
            case 3:  break;
            case 5:  ((Chaser) this).strike(kind);  break;
            case 6:
            case 7:  ((Enemy)  this).shieldAttack(); break;
            case 8:  ((Sentry)   this).throwGrenade();                      break;
            case 9:  ((Spinner)  this).fireShell(kind);               break;
            case 10: ((WalkerSprite) this).onSignal(kind);               break;
            case 11: ((FighterSprite) this).openFire();                      break;
            case 12: ((Bomber)   this).dropBombs();                    break;
            case 13: break;
            case 14: ((Boss)     this).launchMissile();                      break;
            case 16: break;
        }
    }

    public final void reset() {
        // The airborne flag doubles as a guard, so the type's reset hook runs once and does not
        // run again until vars[61] is cleared.
        if (vars[61] == 1) {
            return;
        }
        vars[61] = 1;
        vars[62] = 0;
        switch (getType()) {
            case 0:  ((Player) this).resetPosition(); break;
            case 5:  ((Chaser)   this).onIdle();    break;
            case 6:
            case 7:  ((Enemy)    this).onIdle();    break;
            case 13:  ((Pusher)  this).onIdle();    break;
        }
    }

    public final void paint(Graphics g, int scrollX) {
        // The actor blinks during the last countdown values: 6, 4 and 2 are skipped, 7, 5, 3 and 1
        // are drawn, and 8 to 12 are all drawn.
        if (vars[56] > 0 && vars[56] < 8 && vars[56] % 2 < 1) {
            return;
        }
        // Screen x subtracts the scroll position; y is not scrolled.
        int x = FixedMath.fixedToInt(vars[14]) - FixedMath.fixedToInt(scrollX);
        int y = FixedMath.fixedToInt(vars[15]);
        switch (getType()) {
            case 8:  ((Sentry) this).render(g, x, y);            break;
            case 9:  ((Spinner) this).render(g, x, y);            break;
            case 10: ((WalkerSprite) this).render(g, x, y);            break;
            case 11: ((FighterSprite) this).render(g, x, y);            break;
            case 12: ((Bomber)  this).render(g, x, y);            break;
            case 14: ((Boss)    this).render(g, x, y); break;
            case 16: break;
            // Types without their own renderer draw the current frame, mirrored with flag 2 when
            // facing is nonzero.
            default: paint(g, x, y, vars[48] != 0 ? 2 : 0); break;
        }
    }

    // ── Projectile / attack system ────────────────────────────────────────────

    public final void setAttack(int projType, int angle, int speed, int marker) {
        // Queues one attack; performAttack fires it when the animation reaches the marker cell,
        // then sets vars[77] back to -1.
        vars[77] = projType;
        vars[78] = angle;
        vars[79] = ScaledCanvas.scale120(speed);
        vars[80] = marker;
    }

    public final void performAttack() {
        if (vars[77] < 0) {
            return;
        }
        int frame    = getFrame();
        // matchTileCells fills game.aimPoint with the spawn offset when the current frame holds
        // the marker; otherwise the attack stays queued for later frames.
        if (getSprite().matchTileCells(game.aimPoint, frame, vars[80]) != null) {
            // Projectile types not listed below use damage entry 1.
            int dmg = game.damageFor(1);
            if (vars[77] == 12) {
                dmg = game.damageFor(11);
            } else if (vars[77] == 15) {
                dmg = game.damageFor(12);
            } else if (vars[77] == 11) {
                dmg = game.damageFor(2);
            } else if (vars[77] == 9) {
                dmg = game.damageFor(3);
            } else if (vars[77] == 18) {
                dmg = game.damageFor(5);
            } else if (vars[77] == 17) {
                dmg = game.damageFor(7);
            } else if (vars[77] == 13) {
                dmg = game.damageFor(8);
            } else if (vars[77] == 14) {
                dmg = game.damageFor(9);
            } else if (vars[77] == 19) {
                dmg = game.damageFor(10);
            }
            // The offset is mirrored for actors facing direction 1, except types 9 and 10.
            boolean mirror = vars[48] != 0 && getType() != 10 && getType() != 9;
            int spawnX = FixedMath.intToFixed(mirror ? -game.aimPoint[0] : game.aimPoint[0]);
            int spawnY = FixedMath.intToFixed(game.aimPoint[1]);
            int worldX = vars[14] + spawnX;
            int worldY = vars[15] + spawnY;
            if (getType() == 12) {
                // Type 12 scatters its projectiles by up to 12 scaled pixels either way.
                worldX += ScaledCanvas.scaleFixed(RandomUtil.randomRange(-12, 12));
            }
            // Type 3 uses damage entry 4 and speeds vars[25] and vars[26] and adds a particle;
            // type 5 aims with vars[45] and uses damage entry 6; only the other types use the
            // damage chosen above.
            if (getType() == 3) {
                game.spawnProjectile(vars[77], worldX, worldY, vars[78], vars[79], vars[25], vars[26], game.damageFor(4));
                game.addParticle(FixedMath.fixedToInt(vars[14]), FixedMath.fixedToInt(vars[15]), 4);
            } else if (getType() == 5) {
                game.spawnProjectile(vars[77], worldX, worldY, vars[45], vars[79], 0, 0, game.damageFor(6));
            } else {
                game.spawnProjectile(vars[77], worldX, worldY, vars[78], vars[79], 0, 0, dmg);
            }
            vars[77] = -1;
        }
    }

    // ── Animation player ─────────────────────────────────────────────────────

    public final short scriptValue(int frameIdx, int field) {
        // Each script frame holds six shorts: state, timer, angle, repeat count, duration and
        // speed. Reads past the end return 0, so a missing field acts as zero.
        int index = frameIdx * 6 + field;
        short[] script = (short[]) getSlot(2);
        return index < script.length ? script[index] : (short) 0;
    }

    public final void resetAnim(int numFrames) {
        // Clears the frame index, frame count, state and every field loaded from the script, then
        // puts a fresh script buffer in slot 2.
        vars[75] = 0;
        vars[76] = 0;
        vars[68] = 0;
        vars[69] = 0;
        vars[70]  = 0;
        vars[71]  = 0;
        vars[72]  = 0;
        vars[73] = 0;
        vars[74] = 0;
        setSlot(2, new short[numFrames * 6]);
    }

    public final void startSequence(boolean reset, short[] script, int numFrames) {
        resetAnim(numFrames);
        vars[76] = numFrames;
        // The source must hold at least numFrames * 6 shorts, or arraycopy throws.
        System.arraycopy(script, 0, (short[]) getSlot(2), 0, numFrames * 6);
        // A nonzero first state keeps frame 0 as the current frame. State 0 is applied once, for
        // direction and the stored angle and speed (vars[51] and vars[50]), and then the sequence
        // moves straight on to the next frame.
        int firstState = loadFrame(vars[75], 1);
        if (firstState != 0) {
            if (reset) {
                vars[72] = ScaledCanvas.identity(vars[72]);
            }
            return;
        }
        updateDirection(vars[71]);
        vars[51] = vars[71];
        vars[50] = vars[74];
        if (getType() == 9) {
            ((Spinner) this).onSequenceStart();
        }
        if (getType() == 10) {
            ((WalkerSprite) this).updateTimer();
        }
        nextFrame();
    }

    public final int loadFrame(int frameIdx, int withTimer) {
        // The previous state is kept in vars[69].
        vars[69] = vars[68];
        vars[68] = scriptValue(frameIdx, 0);
        if (withTimer == 1) {
            // With withTimer 0, the running timer in vars[70] is left as it is.
            vars[70] = ScaledCanvas.identity(scriptValue(frameIdx, 1));
        }
        // Script angles are scaled by 12867 / 128, so a value of 128 becomes exactly 12867, the
        // angle that tickAnim reverses speed for and updateDirection maps to direction 0.
        vars[71] = scriptValue(frameIdx, 2) * 12867 / 128;
        vars[73] = scriptValue(frameIdx, 3);
        vars[72]  = scriptValue(frameIdx, 4);
        vars[74]  = scriptValue(frameIdx, 5);
        return vars[68];
    }

    public final void nextFrame() {
        // At the last frame the index stays put, and the script is marked finished (vars[42])
        // unless vars[24] is 1; types 9, 10 and 11 jump back to frame 2 instead. Example: with 5
        // frames, index 4 returns to 2 for type 10 and stays at 4 for others.
        if (vars[75] + 1 < vars[76]) {
            vars[75]++;
        } else {
            if (vars[24] == 0) {
                vars[42] = 1;
            }
            if (getType() == 9 || getType() == 10 || getType() == 11) {
                vars[75] = 2;
            }
        }
        loadFrame(vars[75], 1);
        switch (getType()) {
            case 0:  ((Player) this).updateState(); break;
            case 3:  ((Shooter) this).updateTimer();       break;
            case 5:  ((Chaser) this).updateTimer();  break;
            case 6:
            case 7:  ((Enemy)  this).updateTimer();  break;
            case 9:  ((Spinner) this).onStep();              break;
            case 10: ((WalkerSprite) this).updateState();              break;
            case 12: ((Bomber)  this).onStep();              break;
            case 13:  ((Pusher) this).onStep();                break;
        }
        vars[72] = ScaledCanvas.identity(vars[72]);
    }

    public final void loseShield() {
        vars[0] = 0;
        setSlot(1, game.images[0]);
    }

    /** Hurts the player when touching it, or recoils the player if it is charging. */
    public final void checkPlayerContact(boolean damageOnCharge) {
        // Contact has no effect while game.phaseTimer is positive or the player is dead.
        if (game.phaseTimer <= 0 && !game.dead) {
            if (Rect.intersects(game.spritePos, getRect())) {
                int damage;
                if (game.charging) {
                    // A charging player with dragDelta <= 0 passes through; otherwise the player
                    // is pushed back, and the 64 damage applies only when damageOnCharge is set.
                    if (game.dragDelta <= 0) {
                        return;
                    }
                    game.startDrag(true, ScaledCanvas.scale120(-65536));
                    if (!damageOnCharge) {
                        return;
                    }
                    damage = 64;
                } else {
                    // Without a charge, harm needs horizontal motion: a positive speed always
                    // hurts, a negative one hurts only when the actor is right of getScreenX, and
                    // zero speed never hurts.
                    if ((game.getScreenX() >= vars[14] || vars[28] >= 0) && vars[28] <= 0) {
                        return;
                    }
                    damage = game.damageFor(0);
                }
                game.onHurt(damage);
            }
        }
    }

    /** Counts down the frame timer; returns true if the next frame was entered and {@code reportStep} is set. */
    public final boolean tickFrame(boolean running, boolean reportStep, int dt) {
        if (running) {
            // The duration drops only while running. When it runs out, the repeat count decides
            // whether the same frame starts again or nextFrame moves on. Example: repeat 3 plays
            // the frame's duration three times, and 1 or 0 plays it once.
            vars[72] -= ScaledCanvas.one();
        }
        if (vars[72] > 0) {
            return false;
        }
        vars[73]--;
        if (vars[73] > 0) {
            vars[72] = ScaledCanvas.identity(scriptValue(vars[75], 4));
            // State 4 frames also restart their timer on each repeat.
            if (vars[68] == 4) {
                vars[70] = ScaledCanvas.identity(scriptValue(vars[75], 1));
            }
            return false;
        }
        nextFrame();
        return reportStep;
    }

    /**
     * Advances the animation and, for state 2 or {@code moveState}, sets the
     * horizontal speed from the current frame. Returns true when a frame of
     * state 2 ends.
     */
    public final boolean tickAnim(boolean running, boolean stopVertical, int moveState, int dt) {
        if (tickFrame(running, vars[68] == 2, dt)) {
            return true;
        }
        // State 1 never sets speed. Otherwise speed comes from the frame's speed field and is set
        // on every tick, because update clears vars[28] each frame.
        if (vars[68] != 1 && (vars[68] == 2 || vars[68] == moveState)) {
            vars[28] = ScaledCanvas.scale120(FixedMath.intToFixed(vars[74]));
            if (vars[71] == 12867) {
                vars[28] *= -1;
            }
            if (stopVertical) {
                vars[16] = 0;
            }
        }
        return false;
    }

    public static final boolean chance(int tenths) {
        // Passes when the value from randomRange(0, 9) is below tenths, so larger arguments pass
        // more often.
        return RandomUtil.randomRange(0, 9) < tenths;
    }

    public final void drawHealthBar(Graphics g, int ox, int oy) {
        // getRect returns the shared scratch array, which is then shifted in place into drawing
        // coordinates; the cached vars[82..85] stay unchanged.
        int[] r     = getRect();
        int barW    = ScaledCanvas.scale120(25);
        int barH    = ScaledCanvas.scale120(3);
        int padding = ScaledCanvas.scale120(6);
        int margin  = ScaledCanvas.scale120(1);
        // translate rect relative to drawing origin
        r[0] = r[0] - FixedMath.fixedToInt(vars[14]) + ox;
        r[1] = r[1] - FixedMath.fixedToInt(vars[15]) + oy;
        int barX = Rect.centerX(r) - barW / 2;
        int barY = Rect.top(r) - padding - barH;
        if (barY < ScaledCanvas.scale120(24)) {   // too high: place below instead
            barY = Rect.bottom(r) + padding;
        }
        if (margin > 0) {   // black border
            g.setColor(0);
            g.fillRect(barX - margin, barY - margin, barW + 2 * margin, barH + 2 * margin);
        }
        g.setColor(0x800000);   // dark-red back
        g.fillRect(barX, barY, barW, barH);
        g.setColor(0xFF0000);   // red fill
        // Fill width is health as a share of the type's starting stat. Example: barW 25, health 30
        // and stat 60 give 12 pixels, since integer division rounds down.
        g.fillRect(barX, barY, barW * vars[18] / game.getStat(getType()), barH);
    }

    // Script step of the walking kinds: walk along the script's angle, jump (state 3), otherwise face the player.
    final void followScript() {
        // States 2, 7 and 3 face along the frame's angle; state 3 also calls reset, which acts
        // only when vars[61] is not already 1. Any other state faces the side stored in vars[29].
        switch (this.vars[68]) {
            case 2:
            case 7:
                this.updateDirection(this.vars[71]);
                break;
            case 3:
                this.updateDirection(this.vars[71]);
                this.reset();
                break;
            default:
                this.setDirection(this.vars[29]);
                break;
        }
    }

    // A hit on a kind that dies like the soldier: out of health, the soldier's death (animation 10) starts.
    final void woundSoldier(int amount) {
        this.vars[18] -= amount;
        if (this.vars[18] <= 0) {
            this.vars[57] = 1;
            // The death animation is requested before vars[55] is set, because requestMove ignores
            // requests from dying actors.
            this.requestMove(10, 0, 0);
            this.vars[55] = 1;
            this.vars[19] = 1;
        }
    }
}
