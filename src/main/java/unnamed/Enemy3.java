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

    public static int[]   scratchInts;

    // ── Inner data tables ────────────────────────────────────────────────────
    public static short[] stepLengths;
    public static short[] indexTableA;
    public static short[] indexTableB;

    public static final void initTables() {
        indexTableA = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        stepLengths = new short[]{804, 1608, 3216, 4825, 6433, 8041, 9650, 11258, 12062};
        indexTableB = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        scratchInts = Rect.newRect();
        frameTable = new short[][]{
            {0, 0, 0, 0,       0, 0, 5, 0, 0,    0,          0, 0, 6, 6,    0, 0, 60, 3},
            {0, 0, 0, 0,       0, 0, 5, 0, 0,    0,          0, 0, 7, 0,    0, 0, 20, 6},
        };
    }

    public Enemy3() {}

    public Enemy3(int x, int y, int type) {
        super(x, y + 67, type + 3 - 2);
        initDefaults();
    }

    // ── Initialisation ───────────────────────────────────────────────────────

    public final void initDefaults() {
        vars[77] = -1;
        vars[19] = 1;
        vars[24] = 0;
        vars[40] = 0;
        vars[41] = ScaledCanvas.scaleFixed(-16);
        vars[60] = 1;
        vars[56] = -1;
        vars[43] = -1;
    }

    public final void requestMove(int x, int force, int fromBack) {
        if (x < 0) {
            return;
        }
        if (vars[55] == 1) {
            return;
        }
        boolean t = x != getFacing();
        if (t || fromBack != 0) {
            vars[67] = x;
            playSequence(x, force != 0 ? 1 : 0, 0, true);
        }
    }

    public final void configure(int id, int slot, int extra) {
        vars[0] = id;
        vars[22] = slot;
        vars[18] = game.getStat(id);
        vars[21] = extra;
    }

    public final void startPath(int x, int y, int side, short[] animData, int frameCount) {
        vars[14] = x;
        vars[15] = y;
        if (side == 0) {
            vars[14] -= FixedMath.intToFixed(getStepOffset(1));
        } else if (side == 1) {
            vars[14] += FixedMath.intToFixed(getStepOffset(0) + 120);
        }
        vars[29] = 0;
        if (vars[14] < game.getScreenX()) {
            vars[29] = 1;
        }
        vars[30] = vars[29];
        startSequence(true, animData, frameCount);
        distanceTo(0, 0);
    }
    public final void setTarget(int x, int y) {
        vars[37] = vars[36];
        vars[36] = x;
        vars[38] = ScaledCanvas.identity(y);
    }

    public final void setDirection(int x) {
        vars[49] = vars[48];
        vars[48] = x;
    }

    public final void updateDirection(int x) {
        int dir = (x < 6433 || x > 19299) ? 1 : 0;  // 6433 = 0x1921, 19299 = 0x4B63
        setDirection(dir);
    }

    public final int distanceTo(int x, int y) {
        vars[59] = FixedMath.angleBetween(game.getScreenX() - (vars[14] + x), (game.getScreenY() - (vars[15] + y) + Actor.getShiftOffset()));
        return vars[59];
    }

    public final int[] getRect() {
        System.arraycopy(vars, 82, scratchInts, 0, 4);
        return scratchInts;
    }

    public final void updateRect() {
        adjustRect(scratchInts, vars[48] != 0 ? 2 : 0);
        scratchInts[0] += FixedMath.fixedToInt(vars[14]);
        scratchInts[1] += FixedMath.fixedToInt(vars[15]);
        vars[82] = scratchInts[0];
        vars[83] = scratchInts[1];
        vars[84] = scratchInts[2];
        vars[85] = scratchInts[3];
    }

    public final void adjustPoint(int[] point) {
        int dir = vars[48] != 0 ? 2 : 0;
        if (dir == 0) {
            point[0] = FixedMath.fixedToInt(vars[14]) + Rect.left(point);
        } else {
            point[0] = FixedMath.fixedToInt(vars[14]) - Rect.right(point);
        }
        point[1] += FixedMath.fixedToInt(vars[15]);
    }

    public final int getStepOffset(int dir) {
        adjustRect(((PlayerState)game).aimPoint, 0);
        if (dir == 1) {
            return Rect.right(((PlayerState)game).aimPoint);
        }
        return -Rect.left(((PlayerState)game).aimPoint);
    }

    public final boolean tryAttack(EnemyActor entity, int pos, int idx) {
        int type = entity.getType();
        if (entity.moveIfClear(getRect(), pos, vars[24] == 1 || ((1 << getType()) & 0x7000) != 0)) {
            int damage = entity.getCounter();
            if (type == 4) {
                if (entity.setBitFlag(idx, false)) {
                    if (((Level)game).actionType == 0) {
                        ((PlayerState)game).addScoreBonus(100, type);
                    }
                    applyDamage(damage, 1);
                    if (vars[55] == 1) {
                        entity.setBitFlag(idx, true);
                    }
                }
            } else if (type == 6 || type == 7) {
                if (entity.setBitFlag(idx, false)) {
                    if (((Level)game).actionType == 0) {
                        ((PlayerState)game).addScoreBonus(100, type);
                    }
                    applyDamage(damage, 0);
                    if (vars[55] == 1) {
                        entity.setBitFlag(idx, true);
                    }
                }
            } else if (type == 3) {
                if (entity.setBitFlag(idx, false)) {
                    if (((Level)game).actionType == 0) {
                        ((PlayerState)game).addScoreBonus(100, type);
                    }
                    applyDamage(damage, 2);
                    if (vars[55] == 1) {
                        entity.setBitFlag(idx, true);
                    }
                    vars[28] = entity.vars[26];
                }
            } else if (type == 2) {
                if (((Level)game).actionType == 0) {
                    ((PlayerState)game).addScoreBonus(100, type);
                }
                applyDamage(damage, 2);
                vars[28] = entity.vars[26];
            } else if (vars[64] == 1 && vars[48] != entity.vars[28]) {
                if (((Level)game).actionType == 0) {
                    ((PlayerState)game).addScoreBonus(100, type);
                }
                vars[52] -= damage;
                if (vars[52] <= 0) {
                    vars[64] = 0;
                    resetToIdle();
                    ((Battlefield)game).addParticle(FixedMath.fixedToInt(vars[14]), FixedMath.fixedToInt(vars[15]), 10);
                    startSequence(true, frameTable[0], 3);
                } else {
                    vars[53] = ScaledCanvas.identity(1);
                }
            } else {
                if (((Level)game).actionType == 0) {
                    ((PlayerState)game).addScoreBonus(100, type);
                }
                applyDamage(damage, 2);
                vars[28] = entity.vars[26];
            }
            return true;
        }
        return false;
    }

    // ── Per-frame update ─────────────────────────────────────────────────────

    public final void update(int screenX, int worldY) {
        int x = vars[14];
        int y = vars[15];
        if (vars[35] > 0) {
            vars[35] -= ScaledCanvas.one();
        }
        if (vars[38] > 0) {
            vars[38] -= ScaledCanvas.one();
        }
        vars[29] = vars[30];
        vars[29] = 0;
        if (x < game.getScreenX()) {
            vars[29] = 1;
        }
        vars[31] = Math.abs(FixedMath.fixedToInt(x - game.getScreenX()));
        vars[32] = PlayerState.fixedFloor(game.getScreenY());
        vars[33] = game.charging ? 1 : 0;
        vars[39] = PlayerState.fixedFloor(vars[15]);
        vars[34] = -1;
        if (game.lastSpawnIndex >= 0) {
            int pickX = FixedMath.intToFixed(game.pickups[game.lastSpawnIndex].vars[14]);
            if (vars[14] < pickX) {
                vars[34] = 1;
            } else if (vars[14] > pickX) {
                vars[34] = 0;
            }
        }
        int worldCol  = x;
        int worldRow  = y;
        vars[28] = 0;
        if (vars[19] == 0) {
            vars[16] = 0;
        }
        int row = game.getRowCell(PlayerState.shiftFixedDown(worldCol), PlayerState.fixedFloor(worldRow));
        switch (getType()) {
            case 0:  ((Player)   this).tick(row, worldY);              break;
            case 3:  ((Shooter)  this).shoot(worldY);                             break;
            case 5:  ((Chaser) this).updateAction(row, worldY); break;
            case 6:
            case 7:  ((Enemy)  this).updateAction(row, worldY); break;
            case 8:  ((Sentry)   this).act(worldY);                              break;
            case 9:  ((Spinner)  this).act(worldY);                              break;
            case 10: ((WalkerSprite) this).advance(worldY);                              break;
            case 11: ((FighterSprite) this).advance(worldY);                              break;
            case 12: ((Bomber)   this).act(worldY);                              break;
            case 13:  if (-1 == (((Pusher) this).push(worldY)))return;          break;
            case 14: ((Boss)     this).updateAction(screenX, worldY); break;
        }
        int dx     = -1;
        int hitX   = ScaledCanvas.identityAlt((vars[28] + vars[27]) / 2);
        int hitY   = ScaledCanvas.identityAlt((vars[16] + vars[17]) / 2);
        int hitResult = game.checkObjectHit(worldCol, worldRow, hitX, hitY);
        if (hitResult != -858993460) {   // -858993460 == sentinel for "no hit"
            worldRow  = hitResult;
            hitY      = 0;
            vars[16]  = 0;
            vars[17]  = 0;
            dx        = 0;
            vars[61]  = 0;
        }
        vars[43]  = -1;
        int moveResult = resolveMove(true, worldCol, worldRow, dx, hitX, hitY, worldY);
        vars[27]  = vars[28];
        vars[17]  = vars[16];
        if (moveResult == 1) {
            if (vars[61] == 1) {
                if (getType() == 0) {
                    ((Player) this).startJump();
                } else {
                    requestMove(vars[67], 1, 0);
                }
                vars[61] = 0;
            }
        } else if (moveResult == 0) {
            vars[61] = 1;
            vars[43] = -1;
            switch (getType()) {
                case 0:  ((Player) this).startGuard();  break;
                case 3:
                case 13: break;
                case 5:  ((Chaser)   this).onEnd(); break;
                case 6:
                case 7:  ((Enemy)    this).startGuard2(); break;
                default: vars[61] = 0; break;
            }
        }
        if (vars[68] == 7 || vars[42] == 1 || vars[0] == 16) {
            int offX         = vars[14] - screenX;
            int pickupOffset  = FixedMath.intToFixed(getStepOffset(48));
            if (vars[14] <= 0
                    || offX <= 0 - pickupOffset - ScaledCanvas.scale120(32768)
                    || offX >= FixedMath.intToFixed(120) + pickupOffset + ScaledCanvas.scale120(32768)) {
                die(0);
                return;
            }
        }
        if (vars[15] >= FixedMath.intToFixed(112 + ScaledCanvas.scale120(60))) {
            die(0);
            return;
        }
        updateTimer();
        performAttack();
        updateRect();
        if (vars[0] >= 0 && vars[55] == 0) {
            switch (getType()) {
                case 6:
                case 7:  ((Enemy) this).afterUpdate(); break;
                case 9:  ((Spinner) this).updateHitbox(); break;
                case 10: ((WalkerSprite) this).refresh();                break;
            }
        }
    }

    public final void checkLine(int x, int y, boolean dir) {
        int dx  = dir ? 1 : -1;
        int clr = 1;
        for (int iy = y - 1; iy >= 0; iy--) {
            int cell = game.getRowCell(x + dx, iy);
            if (cell == 0) {
                break;
            }
            clr++;
        }
        vars[43] = dir ? 1 : 0;
        if (clr >= 15) {
            vars[43] = dir ? 3 : 2;
            vars[44] = 1;
        }
    }

    private final void updateTimer() {
        if (vars[56] > 0) {
            vars[56]--;
            if (vars[56] <= 0) {
                die(1);
            }
            return;
        }
        if (!isReady()) {
            return;
        }
        vars[57] = 0;
        if (getPhase() == 1) {
            return;
        }
        if (vars[55] == 1) {
            if (getType() == 8 && getFacing() == 1) {
                die(1);
                return;
            }
            vars[56] = 12;
            return;
        }
        if (vars[63] != 1) {
            return;
        }
        vars[63] = 0;
        if (vars[0] == 9) {
            ((Spinner) this).reset();
        }
    }

    public final void die(int cause) {
        vars[0] = -1;
        game.spawnedCount--;
        if (cause == 1 && vars[22] > 0) {
            game.addDecal(vars[14], vars[15], vars[22] - 1);
        }
        if (vars[21] >= 0
                && game.spawners[vars[21]].vars[0] == 1) {
            game.spawners[vars[21]].vars[10] = 1;
        }
    }

    public final void applyDamage(int amt, int type) {
        if (vars[55] == 1) {
            return;
        }
        boolean flag = true;
        if (type == 3) {
            flag = false;
        }
        switch (type = getType()) {
            case 0:  ((Player) this).takeDamage(amt);  break;
            case 3:  ((Shooter) this).applyDamage(amt);                   break;
            case 5:  ((Chaser) this).applyDamage(amt);  break;
            case 6:
            case 7:  ((Enemy)  this).applyDamage(amt);  break;
            case 8:  ((Sentry)   this).applyDamage(amt);                  break;
            case 9:  ((Spinner)  this).applyDamage(amt);                  break;
            case 10: ((WalkerSprite) this).hit(amt);                  break;
            case 11: ((FighterSprite) this).hit(amt);                  break;
            case 12: ((Bomber)   this).applyDamage(amt);                  break;
            case 13:  ((Pusher) this).applyDamage(amt);   break;
            case 14: ((Boss)     this).applyDamage(amt);                  break;
        }
        if (flag && vars[55] == 1) {
            game.countHit(type);
        }
    }

    public final void activate(int amt) {
        vars[63] = 1;
        switch (getType()) {
            case 0:  ((Player) this).useItem(amt); break;
            case 3:  break;
            case 5:  ((Chaser) this).strike(amt);  break;
            case 6:
            case 7:  ((Enemy)  this).updateTarget(); break;
            case 8:  ((Sentry)   this).charge();                      break;
            case 9:  ((Spinner)  this).takeDamage(amt);               break;
            case 10: ((WalkerSprite) this).onSignal(amt);               break;
            case 11: ((FighterSprite) this).updateTimer();                      break;
            case 12: ((Bomber)   this).detonate();                    break;
            case 13: break;
            case 14: ((Boss)     this).charge();                      break;
            case 16: break;
        }
    }

    public final void reset() {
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

    public final void paint(Graphics g, int screenX) {
        if (vars[56] > 0 && vars[56] < 8 && vars[56] % 2 < 1) {
            return;
        }
        int dx = FixedMath.fixedToInt(vars[14]) - FixedMath.fixedToInt(screenX);
        int dy = FixedMath.fixedToInt(vars[15]);
        switch (getType()) {
            case 8:  ((Sentry) this).render(g, dx, dy);            break;
            case 9:  ((Spinner) this).render(g, dx, dy);            break;
            case 10: ((WalkerSprite) this).render(g, dx, dy);            break;
            case 11: ((FighterSprite) this).render(g, dx, dy);            break;
            case 12: ((Bomber)  this).render(g, dx, dy);            break;
            case 14: ((Boss)    this).render(g, dx, dy); break;
            case 16: break;
            default: drawFrame(g, dx, dy, vars[48] != 0 ? 2 : 0); break;
        }
    }

    // ── Projectile / attack system ────────────────────────────────────────────

    public final void setAttack(int projType, int speed, int range, int initDelay) {
        vars[77] = projType;
        vars[78] = speed;
        vars[79] = ScaledCanvas.scale120(range);
        vars[80] = initDelay;
    }

    public final void performAttack() {
        if (vars[77] < 0) {
            return;
        }
        int angle    = getAimAngle();
        if (getCollider().matchTileCells(((PlayerState)game).aimPoint, angle, vars[80]) != null) {
            int dmg = ((PlayerState)game).damageFor(1);
            if (vars[77] == 12) {
                dmg = ((PlayerState)game).damageFor(11);
            } else if (vars[77] == 15) {
                dmg = ((PlayerState)game).damageFor(12);
            } else if (vars[77] == 11) {
                dmg = ((PlayerState)game).damageFor(2);
            } else if (vars[77] == 9) {
                dmg = ((PlayerState)game).damageFor(3);
            } else if (vars[77] == 18) {
                dmg = ((PlayerState)game).damageFor(5);
            } else if (vars[77] == 17) {
                dmg = ((PlayerState)game).damageFor(7);
            } else if (vars[77] == 13) {
                dmg = ((PlayerState)game).damageFor(8);
            } else if (vars[77] == 14) {
                dmg = ((PlayerState)game).damageFor(9);
            } else if (vars[77] == 19) {
                dmg = ((PlayerState)game).damageFor(10);
            }
            boolean mirror = vars[48] != 0 && getType() != 10 && getType() != 9;
            int spawnX = FixedMath.intToFixed(mirror ? -((PlayerState)game).aimPoint[0] : ((PlayerState)game).aimPoint[0]);
            int spawnY = FixedMath.intToFixed(((PlayerState)game).aimPoint[1]);
            int worldX = vars[14] + spawnX;
            int worldY = vars[15] + spawnY;
            if (getType() == 12) {
                worldX += ScaledCanvas.scaleFixed(RandomUtil.randomRange(-12, 12));
            }
            if (getType() == 3) {
                game.spawnProjectile(vars[77], worldX, worldY, vars[78], vars[79], vars[25], vars[26], ((PlayerState)game).damageFor(4));
                game.addParticle(FixedMath.fixedToInt(vars[14]), FixedMath.fixedToInt(vars[15]), 4);
            } else if (getType() == 5) {
                game.spawnProjectile(vars[77], worldX, worldY, vars[45], vars[79], 0, 0, ((PlayerState)game).damageFor(6));
            } else {
                game.spawnProjectile(vars[77], worldX, worldY, vars[78], vars[79], 0, 0, dmg);
            }
            vars[77] = -1;
        }
    }

    // ── Animation player ─────────────────────────────────────────────────────

    public final short getTableValue(int frameIdx, int sub) {
        int fi = frameIdx * 6 + sub;
        short[] buf = (short[]) getSlot(2);
        return fi < buf.length ? buf[fi] : (short) 0;
    }

    public final void resetAnim(int numFrames) {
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

    public final void startSequence(boolean reset, short[] data, int numFrames) {
        resetAnim(numFrames);
        vars[76] = numFrames;
        System.arraycopy(data, 0, (short[]) getSlot(2), 0, numFrames * 6);
        int frame0 = loadFrame(vars[75], 1);
        if (frame0 != 0) {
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

    public final int loadFrame(int frameIdx, int updateTimer) {
        vars[69] = vars[68];
        vars[68] = getTableValue(frameIdx, 0);
        if (updateTimer == 1) {
            vars[70] = ScaledCanvas.identity(getTableValue(frameIdx, 1));
        }
        vars[71] = getTableValue(frameIdx, 2) * 12867 / 128;
        vars[73] = getTableValue(frameIdx, 3);
        vars[72]  = getTableValue(frameIdx, 4);
        vars[74]  = getTableValue(frameIdx, 5);
        return vars[68];
    }

    public final void nextFrame() {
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

    public final void resetToIdle() {
        vars[0] = 0;
        setSlot(1, game.images[0]);
    }

    /** Hurts the player when touching it, or recoils the player if it is charging. */
    public final void checkPlayerContact(boolean damageOnCharge) {
        if (game.phaseTimer <= 0 && !game.dead) {
            if (Rect.intersects(game.spritePos, getRect())) {
                int damage;
                if (game.charging) {
                    if (game.dragDelta <= 0) {
                        return;
                    }
                    game.startDrag(true, ScaledCanvas.scale120(-65536));
                    if (!damageOnCharge) {
                        return;
                    }
                    damage = 64;
                } else {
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
    public final boolean tickFrame(boolean running, boolean reportStep, int cur) {
        if (running) {
            vars[72] -= ScaledCanvas.one();
        }
        if (vars[72] > 0) {
            return false;
        }
        vars[73]--;
        if (vars[73] > 0) {
            vars[72] = ScaledCanvas.identity(getTableValue(vars[75], 4));
            if (vars[68] == 4) {
                vars[70] = ScaledCanvas.identity(getTableValue(vars[75], 1));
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
    public final boolean tickAnim(boolean running, boolean stopVertical, int moveState, int frameArg) {
        if (tickFrame(running, vars[68] == 2, frameArg)) {
            return true;
        }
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

    public static final boolean chance(int pct) {
        return RandomUtil.randomRange(0, 9) < pct;
    }

    public final void drawHealthBar(Graphics g, int ox, int oy) {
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
        g.fillRect(barX, barY, barW * vars[18] / game.getStat(getType()), barH);
    }

    // Script step of the walking kinds: walk along the script's angle, jump (state 3), otherwise face the player.
    final void followScript() {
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
            this.requestMove(10, 0, 0);
            this.vars[55] = 1;
            this.vars[19] = 1;
        }
    }
}
