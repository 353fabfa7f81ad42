/*
 * Runs one enemy projectile or effect whose kind is held in vars[0], where -1 marks a free actor.
 * launchShot or launchShotAt resets the actor and then sets its start position, velocity,
 * acceleration and animation for that kind. Each update, updateFlight steers the actor, saves the
 * previous position in vars[22]/vars[23] and moves it; updatePhysics then rewinds to that saved
 * position and redoes the move in small steps against the tile grid. render sets vars[27], and
 * neither update moves the actor until that has happened. impact plays the hit sequence and
 * finally sets vars[0] to -1 and game.needsCompact.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyActor extends Actor2 {
    /**
     * Holds three values per kind, indexed by game.difficulty: entries 0–2 for kind 12, 3–5 for
     * kind 15, 6–8 for kind 19 and 9–11 for kind 25; the chosen value goes into vars[18].
     */
    public static short[] shotHealth = {256, 768, 1280, 256, 768, 1280, 256, 512, 768, 512, 768, 1024};
    /**
     * Holds four columns per kind, read through getTableEntry at vars[0] * 4 + column. Column 2
     * equal to 1 turns on stepped tile collision in updatePhysics, and column 3 is the game.images
     * index that startAnimation shows.
     */
    public static final short[] stateTable = {0, 1, 1, 24, 0, 1, 1, 24, 0, 1, 1, 24, 0, 1, 0, 24, 0, 1, 1, 24, 0, 0, 1, 24, 0,
            1, 1, 24, 0, 0, 1, 20, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 5, 0, 0, 1, 0, 1, 0, 1, 12, 0, 0, 1, 10, 0, 0, 1, 9,
            1, 0, 1, 14, 0, 0, 1, 3, 0, 0, 1, 8, 0, 0, 1, 0, 1, 0, 1, 11, 0, 1, 1, 20, 0, 0, 1, 33, 1, 0, 1, 33, 0, 0,
            0, 33, 1, 0, 1, 33, 1, 0, 1, 33, 0, 0, 0, 33, 0, 0, 1, 16, 0, 0, 1, 33, 0, 0, 1, 33, 0, 0, 0, 33};
    /**
     * Holds the four compass angles 0, 6433, 12867 and 19300, which are quarter steps of the 25735
     * full circle. It stays null until initAngles runs, so kinds 2 and 4 need that call before
     * they are launched.
     */
    private static short[] quadrantAngles;

    public static final void initAngles() {
        quadrantAngles = new short[]{
                0, 6433, 12867, 19300
        };
    }

    /**
     * Slot 2 holds the hit-box array that getHitBox and getScreenBox both fill in place, so later
     * writes overwrite earlier results.
     */
    public EnemyActor() {
        super(24, 15, 2);
        setSlot(2, Rect.newRect());
        resetState();
    }

    /**
     * Frees the actor by setting vars[0] to -1, zeroes its motion, counters and hit box, sets the
     * default damage in vars[30] to 256 and shows image 24. Both launch methods call this first.
     */
    private void resetState() {
        vars[0] = -1;
        vars[20] = 0;
        vars[21] = 0;
        vars[34] = ScaledCanvas.identity(32);
        vars[33] = 0;
        vars[34] = 0;
        vars[33] = 0;
        vars[31] = 0;
        vars[32] = 0;
        vars[14] = 0;
        vars[15] = 0;
        vars[22] = 0;
        vars[23] = 0;
        vars[26] = 0;
        vars[16] = 0;
        vars[17] = 0;
        vars[27] = 0;
        vars[28] = 0;
        vars[29] = 0;
        vars[18] = 0;
        vars[19] = 0;
        vars[30] = 256;
        vars[33] = 0;
        vars[24] = 0;
        vars[25] = 0;
        getHitBox()[0] = 0;
        getHitBox()[1] = 0;
        getHitBox()[2] = 0;
        getHitBox()[3] = 0;
        // Any kind-specific image is set afterwards by startAnimation.
        setSlot(1, game.images[24]);
    }

    /**
     * Reads a stateTable column for the current kind. vars[0] must be 0 or more; at -1 the row
     * offset is negative.
     */
    public final int getTableEntry(int column) {
        return stateTable[vars[0] * 4 + column];
    }

    /**
     * Lowers vars[16] by a scaled step and floors it at the scaled -40960. The parameter is not
     * read.
     */
    public final void applyGravity(int unused) {
        int vy = vars[16];
        int newVy = vy - ScaledCanvas.identityAlt(game.scaleHalf(32768));
        if (newVy < game.scaleHalfAlt(-40960)) {
            newVy = game.scaleHalfAlt(-40960);
        }
        vars[16] = newVy;
    }

    /**
     * Takes the image from stateTable column 3 for the current kind; loop picks mode 1 over mode 0
     * for play.
     */
    private final void startAnimation(int anim, boolean loop) {
        int image = getTableEntry(3);
        setSlot(1, game.images[image]);
        play(anim, !loop ? 0 : 1, 0, true);
    }

    /**
     * Works like startAnimation, but with an image the caller names instead of one from the table.
     */
    private final void playAnimation(int image, int anim, boolean loop) {
        setSlot(1, game.images[image]);
        play(anim, !loop ? 0 : 1, 0, true);
    }

    /**
     * With hit false the actor is dropped at once, and kinds 6 and 7 still in flight give back
     * game.chargeTime or game.hasShot. With hit true the first call starts the kind's hit
     * sequence. A later call frees the actor only once that sequence is done; kinds without a
     * sequence are freed on the first call after a particle is spawned.
     */
    public final void impact(boolean hit, int cause, int dx, int dy, int dt) {
        if (!hit) {
            if (vars[0] == 6 && vars[20] == 0) {
                game.chargeTime--;
            } else if (vars[0] == 7 && vars[20] == 0) {
                game.hasShot = 0;
            }
            vars[0] = -1;
            game.needsCompact = true;
            return;
        }

        // Picks the hit-box corner on the leading side of motion: the right edge when moving right
        // and the bottom edge when vars[16] is positive. For example, vx 0 and vy -5 give the
        // left-top corner.
        int[] rect = getHitBox();
        int px;
        int py;
        if (vars[26] > 0) {
            if (vars[16] > 0) {
                px = Rect.right(rect);
                py = Rect.bottom(rect);
            } else {
                px = Rect.right(rect);
                py = Rect.top(rect);
            }
        } else if (vars[16] > 0) {
            px = Rect.left(rect);
            py = Rect.bottom(rect);
        } else {
            px = Rect.left(rect);
            py = Rect.top(rect);
        }

        // Kinds 6 and 7 use the else branch below; every other kind is handled here.
        if (vars[0] != 6 && vars[0] != 7) {
            if (vars[0] == 2) {
                // On the first hit, vars[30] is switched to game.costFor(7), the actor is moved
                // one step further along its velocity and then stopped, and phase 2 is entered so
                // that later calls only wait for the sequence.
                if (vars[20] == 0) {
                    vars[30] = game.costFor(7);
                    vars[14] += ScaledCanvas.identityAlt(vars[26]);
                    vars[15] += ScaledCanvas.identityAlt(vars[16]);
                    vars[26] = 0;
                    vars[16] = 0;
                    vars[20] = 2;
                    startAnimation(8, false);
                    game.spawnFromFlags(2, FixedMath.fixedToInt(vars[14]), FixedMath.fixedToInt(vars[15]),
                            ScaledCanvas.scale120(24), ScaledCanvas.scale120(24), 2);
                    return;
                }

                if (vars[20] != 2 || !isSequenceDone()) {
                    return;
                }
            } else if (vars[0] == 3) {
                if (!isSequenceDone()) {
                    return;
                }
            } else if (vars[0] == 4) {
                if (!isSequenceDone()) {
                    // While kind 4 is still animating, only cause 5 (a wall or floor in
                    // updatePhysics) and cause 7 (moveIfClear with flag set) move it on to its
                    // landing frame.
                    if (cause != 5 && cause != 7) {
                        return;
                    }
                    if (getAnimation() != 13 && getAnimation() != 15 && getAnimation() != 16 && getAnimation() != 14) {
                        step();
                        return;
                    }

                    if (cause == 7) {
                        vars[14] += ScaledCanvas.identityAlt(vars[26]);
                        vars[15] += ScaledCanvas.identityAlt(vars[16]);
                    }

                    vars[26] = 0;
                    vars[16] = 0;
                    vars[19] = 0;
                    // Maps flying animations 13–16 to landing animations 17–20, so 13 becomes 17
                    // and 16 becomes 20.
                    startAnimation(17 + (getAnimation() - 13), false);
                    return;
                }
            } else if (vars[0] == 18) {
                // Kind 18 runs in phases: phase 0 starts animation 24 and moves to 4, phase 4
                // starts looping animation 25 and moves to 5, and the call in phase 5 does the
                // damage and frees the actor.
                if (vars[20] == 0) {
                    vars[26] = 0;
                    vars[16] = 0;
                    vars[19] = 0;
                    startAnimation(24, false);
                    vars[20] = 4;
                    return;
                }

                if (vars[20] == 4) {
                    startAnimation(25, true);
                    vars[20] = 5;
                    return;
                }

                // Rebuilds the hit box from tile 82 at the actor's integer position before testing
                // overlap.
                getSprite().getTileRect(82, getHitBox());
                getHitBox()[0] += FixedMath.fixedToInt(vars[14]);
                getHitBox()[1] += FixedMath.fixedToInt(vars[15]);
                // Outside a vehicle the player takes vars[30] damage through onHurt; inside one,
                // takeHit is called with no damage value.
                if (!game.isInVehicle()) {
                    if (Rect.intersects(game.spritePos, getHitBox())) {
                        game.onHurt(vars[30]);
                    }
                } else if (Rect.intersects(game.screenPos, getHitBox())) {
                    game.takeHit();
                }

                game.addParticle(px, py, 1);
            } else {
                int type = vars[0];
                if (type == 0 || type == 1 || type == 20 || type == 8) {
                    game.addJitteredParticle(px, py);
                } else if (type == 10 || type == 9 || type == 11 || type == 12 || type == 13 || type == 15 || type == 16
                        || type == 17 || type == 19 || type == 24 || type == 25) {
                    game.addParticle(px, py, 1);
                }
            }
        } else {
            // The first hit switches to the costFor(8) damage and freezes the actor, moved by the
            // caller's dx/dy. It plays image 25, animation 7 and hands back the charge or shot
            // counter. Phase 1 then waits for the sequence.
            if (vars[20] == 0) {
                vars[30] = game.costFor(8);
                vars[19] = 0;
                vars[28] = 0;
                vars[26] = 0;
                vars[16] = 0;
                vars[14] += dx;
                vars[15] += dy;
                vars[20] = 1;
                playAnimation(25, 7, false);
                if (vars[0] == 6) {
                    game.chargeTime--;
                    return;
                }

                game.hasShot = 0;
                return;
            }

            if (vars[20] != 1 || !isSequenceDone()) {
                return;
            }
        }

        // Reached when the sequence has finished, or at once for kinds that only spawn a particle.
        vars[0] = -1;
        game.needsCompact = true;
    }

    /**
     * Does not move the actor. On overlap with rect it calls impact with cause 7 when flag is set
     * and 0 otherwise, and passes half the reversed velocity as the push. For example, vx 10 and
     * vy -6 give dx -5 and dy 3.
     */
    public final boolean moveIfClear(int[] rect, int dt, boolean flag) {
        if (Rect.intersects(getHitBox(), rect)) {
            int cause = 0;
            if (flag) {
                cause = 7;
            }
            int dx = -vars[26] / 2;
            int dy = -vars[16] / 2;
            impact(true, cause, dx, dy, dt);
            return true;
        } else {
            return false;
        }
    }

    public final int[] getHitBox() {
        return (int[]) getSlot(2);
    }

    /**
     * Fills the shared hit-box array with the current frame's bounds, offset by the integer
     * position, and returns that same array.
     */
    private int[] getScreenBox() {
        int[] box = getHitBox();
        getBounds(box, 0);
        box[0] += FixedMath.fixedToInt(vars[14]);
        box[1] += FixedMath.fixedToInt(vars[15]);
        return box;
    }

    /**
     * Depends on updateFlight having run first: it restores the position saved in
     * vars[22]/vars[23] and applies the move again, so the actor advances once per update, not
     * twice. It then adds vars[19] to vars[16], limits fall speed and drops the actor once it
     * leaves the visible band.
     */
    public final void updatePhysics(int dt, int altDt) {
        if (vars[27] == 0) return;

        // Actors from launchShot (vars[29] 0) use altDt; actors from launchShotAt use dt.
        if (vars[29] == 0) {
            dt = altDt;
        }

        vars[14] = vars[22];
        vars[15] = vars[23];
        int nextX = vars[14];
        int nextY = vars[15];

        // Stepped collision runs only for kinds whose table column 2 is 1, and only while no hit
        // sequence has started.
        if (getTableEntry(2) == 1 && vars[20] == 0) {
            int totalVX = ScaledCanvas.identityAlt(vars[26]);
            int totalVY = ScaledCanvas.identityAlt((vars[16] + vars[17]) / 2);
            int nsteps = PlayerState.levelNumber(totalVX, totalVY);
            // Splits the move into nsteps equal parts. Remainders from the integer division are
            // dropped.
            int stepVX = totalVX / nsteps;
            int stepVY = totalVY / nsteps;
            int prevTX = PlayerState.shiftFixedDown(nextX);
            boolean stoppedByFloor = false;

            // Move in small steps so that walls and floors are not skipped.
            for (int i = 0; i < nsteps; ++i) {
                int tx = PlayerState.shiftFixedDown(nextX += stepVX);
                int ty = PlayerState.fixedFloor(nextY += stepVY);
                int cell;
                // Cells 26–39 count as floor. The actor is placed one unit above the top of the
                // cell row.
                if ((cell = game.getRowCell(tx, ty)) >= 26 && cell < 40) {
                    vars[14] = nextX;
                    vars[15] = PlayerState.floorToFixed(ty) - 1;
                    // Kind 6 bounces while vars[33] is above 0. It takes the stored launch speed
                    // from vars[34] as its new vertical speed and spends one bounce. Any other
                    // floor contact ends the move.
                    if (vars[0] == 6 && vars[33] > 0) {
                        ty = PlayerState.shiftFixedDown(nextY = vars[15]);
                        vars[16] = vars[34];
                        stepVY = vars[16] / nsteps;
                        --vars[33];
                    } else {
                        stoppedByFloor = true;
                    }
                }

                // Walls are tested only when the step crosses into a new tile column. Only cells
                // 26 and 27 block sideways motion.
                if (prevTX != tx) {
                    int wall = game.getRowCell(tx, ty);
                    if (tx - prevTX > 0) {
                        if (wall == 26 || wall == 27) {
                            // When moving right the actor is clamped just left of the next
                            // column's start; when moving left it is clamped just right of the
                            // column it left.
                            vars[14] = PlayerState.floorToFixed(prevTX + 1) - 1;
                            vars[15] = nextY;
                            impact(true, 5, 0, 0, dt);
                            return;
                        }
                    } else if (wall == 26 || wall == 27) {
                        vars[14] = PlayerState.floorToFixed(prevTX) + 1;
                        vars[15] = nextY;
                        impact(true, 5, 0, 0, dt);
                        return;
                    }
                }

                prevTX = tx;
                // A floor stop is handled after the wall test, so a wall hit in the same step
                // takes priority.
                if (stoppedByFloor) {
                    impact(true, 5, 0, 0, dt);
                    return;
                }
            }
        } else {
            nextX = vars[14] + ScaledCanvas.identityAlt(vars[26]);
            nextY = vars[15] + ScaledCanvas.identityAlt((vars[16] + vars[17]) / 2);
        }

        // vars[17] keeps the old vertical speed, so the next move uses the average of the old and
        // new speeds.
        vars[14] = nextX;
        vars[15] = nextY;
        vars[17] = vars[16];
        vars[16] += ScaledCanvas.identityAlt(vars[19]);
        int maxFall;
        // Kind 9 has its downward speed capped at the scaled 3072; all other kinds are capped at
        // the scaled 73728.
        if (vars[0] == 9) {
            maxFall = game.scaleHalfAlt(3072);
            if (vars[16] > maxFall) {
                vars[16] = game.scaleHalfAlt(3072);
            }
        } else {
            maxFall = game.scaleHalfAlt(73728);
            if (vars[16] > maxFall) {
                vars[16] = game.scaleHalfAlt(73728);
            }
        }

        int spriteX = FixedMath.fixedToInt(vars[14] - ((Battlefield) game).scrollX);
        int spriteY = FixedMath.fixedToInt(vars[15]);
        int[] box = getScreenBox();
        // The actor stays alive while any of these holds: it is kind 15 moving right, vars[21] is
        // still counting, or it is inside the band. The band ends at width to the left when moving
        // left, at width + 120 to the right when moving right, above height only when vars[19] is
        // 0, and at y 112 below.
        if (vars[0] == 15 && vars[26] > 0 || vars[21] > 0 || (vars[26] >= 0 || spriteX >= -box[2])
                && (vars[26] <= 0 || spriteX <= box[2] + 120) && (vars[19] != 0 || spriteY >= -box[3]) && spriteY <= 112) {
            stepAnimation(dt);
            return;
        }

        // Falling through removes the actor without any hit sequence or particle.
        impact(false, 6, 0, 0, dt);
    }

    /**
     * When step() returns true in a mode other than 1, kind 4 moves from flying animations 13–16
     * to landing animations 17–20. Anything else ends with impact cause 6.
     */
    private void stepAnimation(int dt) {
        if (step()) {
            if (getSequenceMode() == 1) {
                return;
            }
            if (vars[0] == 4) {
                if (getAnimation() == 14) {
                    startAnimation(18, false);
                    return;
                }

                if (getAnimation() == 16) {
                    startAnimation(20, false);
                    return;
                }

                if (getAnimation() == 15) {
                    startAnimation(19, false);
                    return;
                }

                if (getAnimation() == 13) {
                    startAnimation(17, false);
                    return;
                }
            }

            impact(true, 6, 0, 0, dt);
        }
    }

    /**
     * Setting vars[27] here is what lets updateFlight and updatePhysics begin moving this actor.
     */
    public final void render(Graphics graphics) {
        vars[27] = 1;
        int x = FixedMath.fixedToInt(vars[14]) - FixedMath.fixedToInt(((Battlefield) game).scrollX);
        int y = FixedMath.fixedToInt(vars[15]);
        // Only kind 24 gets the extra tile, drawn at the frame's cell-61 point and switching
        // between tiles 61 and 62 as vars[33] changes between odd and even.
        if ((vars[0] != 19 || vars[33] != 0) && vars[0] == 24) {
            if (getSprite().matchTileCells(game.aimPoint, getFrame(), 61) != null) {
                getSprite().paintTile(graphics, 61 + vars[33] % 2, -1, game.aimPoint[0] + x,
                        game.aimPoint[1] + y, 0);
            }
        }

        paint(graphics, x, y, 0);
    }

    // Maps a fixed-point angle (full circle = 25735) to one of the given number of sectors.
    private static int wrapAngle(int angle, int sectors) {
        // For example, with 4 sectors the half-sector is 3216. Angle 6433 gives (6433 + 3216 +
        // 25735) % 25735 = 9649, and 9649 * 4 / 25735 = 1. Angle 24000 wraps round to sector 0.
        return (angle + 25735 / sectors / 2 + 25735) % 25735 * sectors / 25735;
    }

    /**
     * Uses the fixed speeds built in for each kind. vars[29] 0 makes updatePhysics use its altDt
     * argument.
     */
    public final void launchShot(int type, int x, int y, int angle, int damage) {
        resetState();
        vars[0] = type;
        vars[20] = 0;
        vars[29] = 0;
        vars[25] = angle;
        vars[30] = damage;
        vars[14] = x;
        vars[15] = y;
        // vars[28] records game.getStateCode() at launch time.
        vars[28] = game.getStateCode();

        switch (type) {
            case 0:
                startAnimation(0 + wrapAngle(angle, 8) % 4, true);
                vars[26] = FixedMath.fixedMulLong(FixedMath.cos(vars[25]), game.scaleHalfAlt(81920));
                vars[16] = FixedMath.fixedMulLong(FixedMath.sin(vars[25]), game.scaleHalfAlt(-81920));
                break;
            case 1:
                startAnimation(22 + wrapAngle(vars[25], 16), true);
                vars[26] = FixedMath.fixedMulLong(FixedMath.cos(vars[25]), game.scaleHalfAlt(98304));
                vars[16] = FixedMath.fixedMulLong(FixedMath.sin(vars[25]), game.scaleHalfAlt(-98304));
                break;
            case 2: {
                // Kind 2 snaps its angle to the nearest quarter and starts slowly; updateFlight
                // then speeds it up along that angle.
                int quadrant = wrapAngle(angle, 4);
                startAnimation(4 + quadrant, true);
                vars[25] = quadrantAngles[quadrant];
                vars[26] = FixedMath.fixedMulLong(FixedMath.cos(vars[25]), game.scaleHalfAlt(12288));
                vars[16] = FixedMath.fixedMulLong(FixedMath.sin(vars[25]), -game.scaleHalfAlt(12288));
                break;
            }
            case 3:
                if (type == 3) {
                    startAnimation(9 + wrapAngle(angle, 4), false);
                }
                break;
            case 4: {
                // A negative vars[19] makes vars[16] drop each update, which curves kind 4 upward
                // while it flies.
                vars[19] = game.scaleHalf(-2048);
                int quadrant = wrapAngle(angle, 4);
                startAnimation(13 + quadrant, true);
                vars[25] = quadrantAngles[quadrant];
                vars[26] = FixedMath.fixedMulLong(FixedMath.cos(vars[25]), game.scaleHalfAlt(57344));
                vars[16] = FixedMath.fixedMulLong(FixedMath.sin(vars[25]), -game.scaleHalfAlt(57344));
                break;
            }
            // Kind 6 is thrown along the facing direction, with one bounce stored in vars[33]. Its
            // launch vertical speed is kept in vars[34] so updatePhysics can reuse it on the
            // bounce.
            case 6:
                vars[0] = 6;
                startAnimation(21, true);
                vars[19] = game.scaleHalf(16384);
                vars[26] = game.scaleHalfAlt(36864);
                if (!game.facingRight) {
                    vars[26] *= -1;
                }
                vars[15] = y;
                vars[16] = game.scaleHalfAlt(-49152);
                vars[33] = 1;
                vars[34] = game.scaleHalfAlt(-49152);
                break;
            case 7:
                // Kind 7 ignores the angle argument and uses 1608, about 1/16 of the circle.
                // Horizontal and vertical speeds use different magnitudes.
                vars[25] = 1608;
                vars[19] = game.scaleHalf(11264);
                startAnimation(24, true);
                vars[26] = FixedMath.fixedMulLong(FixedMath.cos(vars[25]), game.scaleHalfAlt(53248));
                vars[16] = FixedMath.fixedMulLong(FixedMath.sin(vars[25]), game.scaleHalfAlt(-40960));
                break;
            case 20:
                startAnimation(40 + wrapAngle(vars[25], 16), true);
                vars[26] = FixedMath.fixedMulLong(FixedMath.cos(vars[25]), game.scaleHalfAlt(81920));
                vars[16] = FixedMath.fixedMulLong(FixedMath.sin(vars[25]), game.scaleHalfAlt(-81920));
                break;
            default:
                break;
        }

        // vars[17] starts equal to vars[16] so the first averaged move uses the launch speed, and
        // getScreenBox sets the hit box right away.
        vars[17] = vars[16];
        getScreenBox();
    }

    /**
     * Gives every kind an angle/speed velocity first; the switch then overrides it for particular
     * kinds. vars[29] 1 makes updatePhysics use its dt argument.
     */
    public final void launchShotAt(int type, int x, int y, int angle, int speed, int targetX, int targetY, int damage) {
        resetState();
        vars[0] = type;
        vars[29] = 1;
        vars[14] = x;
        vars[15] = y;
        vars[25] = angle;
        vars[24] = speed;
        vars[19] = 0;
        vars[28] = 0;
        vars[26] = FixedMath.fixedMulLong(FixedMath.cos(vars[25]), vars[24]);
        vars[16] = FixedMath.fixedMulLong(FixedMath.sin(vars[25]), -vars[24]);
        vars[17] = vars[16];
        vars[30] = damage;
        switch (type) {
            case 8:
                vars[24] = speed;
                // Angles of 12867 (half the circle) or more send the shot left with vars[28] 0;
                // smaller angles send it right with vars[28] 1.
                if (vars[25] >= 12867) {
                    vars[28] = 0;
                    vars[26] = -vars[24];
                } else {
                    vars[28] = 1;
                    vars[26] = vars[24];
                }

                vars[16] = 0;
                startAnimation(28, true);
                break;
            case 9:
                vars[19] = game.scaleHalf(7168);
                if (vars[25] >= 12867) {
                    vars[28] = 0;
                    startAnimation(29, true);
                    break;
                }

                vars[28] = 1;
                startAnimation(30, true);
                break;
            case 10:
                startAnimation(12, true);
                break;
            case 11:
                vars[19] = game.scaleHalf(5120);
                startAnimation(27, true);
                break;
            case 12:
                vars[18] = shotHealth[0 + game.difficulty];
                vars[19] = game.scaleHalf(3072);
                vars[26] = 0;
                vars[16] = game.scaleHalfAlt(1024);
                startAnimation(3, true);
                break;
            case 13:
                vars[19] = game.scaleHalf(2048);
                startAnimation(11, true);
                break;
            case 14: {
                vars[24] = speed;
                int animation;
                if (vars[25] >= 12867) {
                    vars[28] = 0;
                    vars[26] = -vars[24];
                    animation = 11;
                } else {
                    vars[28] = 1;
                    vars[26] = vars[24];
                    animation = 12;
                }

                startAnimation(animation, true);
                vars[16] = 0;
                break;
            }
            case 15:
                vars[18] = shotHealth[3 + game.difficulty];
                vars[33] = 0;
                startAnimation(4, true);
                break;
            case 16: {
                vars[19] = game.scaleHalf(6144);
                int dx;
                // Aims at the target with up to 4 pixels of random horizontal jitter. The
                // horizontal distance is capped at scaleFixed(-30), so the shot never sets off
                // with less leftward reach than that.
                if ((dx = targetX - vars[14] + FixedMath.intToFixed(RandomUtil.randomRange(-4, 4))) > ScaledCanvas.scaleFixed(-30)) {
                    dx = ScaledCanvas.scaleFixed(-30);
                }

                vars[26] = dx / 24;
                int dy = targetY - vars[15];
                // Solves dy = v*24 + a*24*24/2 for v, so the shot reaches the target row after 24
                // updates under the acceleration in vars[19]. For example, dy 0 and a 100 give v =
                // -28800 / 24 = -1200.
                vars[16] = (dy - (vars[19] * 24 * 24 >> 1)) / 24;
                startAnimation(5, true);
                break;
            }
            case 17:
                vars[19] = game.scaleHalf(6144);
                vars[26] = 0;
                vars[16] = 0;
                startAnimation(2, true);
                break;
            case 18:
                vars[20] = 0;
                vars[19] = game.scaleHalf(12288);
                vars[26] = 0;
                vars[16] = 0;
                startAnimation(23, true);
                break;
            case 19:
                vars[18] = shotHealth[6 + game.difficulty];
                // vars[21] counts the homing time and vars[34] counts down to the next steer;
                // updateFlight lowers both.
                vars[21] = ScaledCanvas.identity(40);
                vars[34] = ScaledCanvas.identity(8);
                startAnimation(1 + wrapAngle(vars[25], 16), true);
                break;
            case 24:
                vars[18] = 256;
                vars[21] = ScaledCanvas.identity(28);
                vars[34] = ScaledCanvas.identity(6);
                startAnimation(15 + wrapAngle(vars[25], 16), true);
                break;
            case 25:
                vars[18] = shotHealth[9 + game.difficulty];
                vars[19] = game.scaleHalf(7168);
                vars[26] = 0;
                vars[16] = game.scaleHalfAlt(2048);
                startAnimation(13, true);
                break;
            case 26:
                vars[26] = 0;
                vars[16] = 0;
                startAnimation(14, false);
                break;
            case 27:
                // Unlike kinds 8 and 14, kind 27 goes left only when the angle is exactly 12867.
                if (vars[25] == 12867) {
                    vars[28] = 0;
                    vars[26] = -speed;
                } else {
                    vars[28] = 1;
                    vars[26] = speed;
                }

                startAnimation(-1, true);
                vars[16] = 0;
                break;
            default:
                break;
        }

        vars[17] = vars[16];
    }

    /**
     * Applies each kind's steering or acceleration, saves the position in vars[22]/vars[23] for
     * updatePhysics and moves the actor. It then picks direction-dependent animations for kinds 7
     * and 16 and times kind 18's end phase.
     */
    public final void updateFlight(int dt) {
        if (vars[27] == 0) return;

        int type = vars[0];
        switch (type) {
            case 2:
                if (vars[20] == 2) {
                    break;
                }

                // Adds a scaled push along the fixed quadrant angle every update, so kind 2 keeps
                // speeding up until it hits something.
                vars[26] += FixedMath.fixedMulLong(FixedMath.cos(vars[25]), ScaledCanvas.identityAlt(game.scaleHalf(8192)));
                vars[16] += -FixedMath.fixedMulLong(FixedMath.sin(vars[25]), ScaledCanvas.identityAlt(game.scaleHalf(8192)));
                break;
            case 7:
                break;
            case 15: {
                // vars[33] grows each update and is taken from a fixed forward speed, so kind 15
                // slows down, stops and then reverses. Its vertical speed chases the target's
                // screen Y at no more than scale120(8192) per update.
                vars[33] += ScaledCanvas.identityAlt(game.scaleHalfAlt(2048));
                vars[26] = game.scaleHalfAlt(49152) - vars[33];
                int dy = game.getScreenY() - vars[15];
                int speedY = 0;
                if (dy != 0) {
                    speedY = ScaledCanvas.scale120(8192);
                    if (Math.abs(dy) < ScaledCanvas.scale120(8192)) {
                        speedY = Math.abs(dy);
                    }

                    if (dy < 0) {
                        speedY = -speedY;
                    }
                }

                vars[16] = speedY;
                break;
            }
            case 19:
                vars[33] = (vars[33] + 1) % 2;
                // After each steer the steer timer is reset to ScaledCanvas.identity(0), and
                // homing stops once vars[21] reaches 0.
                if (vars[21] > 0) {
                    vars[21] -= ScaledCanvas.one();
                    vars[34] -= ScaledCanvas.one();
                    if (vars[34] <= 0) {
                        steerTowards(game.scaleHalfAlt(20480), 502, 1, dt);
                        vars[34] = ScaledCanvas.identity(0);
                    }
                }
                break;
            case 24:
                ++vars[33];
                if (vars[21] > 0) {
                    vars[21] -= ScaledCanvas.one();
                    vars[34] -= ScaledCanvas.one();
                    if (vars[34] <= 0) {
                        steerTowards(game.scaleHalfAlt(24576), 1005, 15, dt);
                        vars[34] = ScaledCanvas.identity(0);
                    }
                }
                break;
            default:
                break;
        }

        // Clears the stale old speed once vertical motion has stopped, so the averaged move does
        // not keep drifting.
        if (vars[16] == 0 && vars[17] != 0) {
            vars[17] = 0;
        }

        vars[22] = vars[14];
        vars[23] = vars[15];
        vars[14] += ScaledCanvas.identityAlt(vars[26]);
        vars[15] += ScaledCanvas.identityAlt((vars[16] + vars[17]) / 2);
        switch (type) {
            case 7:
                if (vars[20] == 0) {
                    int heading;
                    // The heading is measured from the move just made. Headings 0–12867 or above
                    // 24929 use animation 24. The range below 24929 is cut into bands about 804
                    // wide, 1/32 of the circle, which use animations 25–31 in order.
                    if ((heading = FixedMath.angleBetween(vars[14] - vars[22], vars[15] - vars[23])) >= 0 && heading <= 12867 || heading > 24929) {
                        startAnimation(24, true);
                        return;
                    }

                    if (heading > 24125) {
                        startAnimation(25, true);
                        return;
                    }

                    if (heading > 23321) {
                        startAnimation(26, true);
                        return;
                    }

                    if (heading > 22517) {
                        startAnimation(27, true);
                        return;
                    }

                    if (heading > 21713) {
                        startAnimation(28, true);
                        return;
                    }

                    if (heading > 20908) {
                        startAnimation(29, true);
                        return;
                    }

                    if (heading > 20104) {
                        startAnimation(30, true);
                        return;
                    }

                    startAnimation(31, true);
                    return;
                }
                break;
            case 16: {
                int heading;
                // Headings below a quarter circle use animation 5 and headings above three
                // quarters use 12. Those in between are passed to RandomUtil.interpolate.
                if ((heading = FixedMath.angleBetween(vars[14] - vars[22], vars[15] - vars[23])) < 6433) {
                    startAnimation(5, true);
                    return;
                }

                if (heading > 19300) {
                    startAnimation(12, true);
                    return;
                }

                startAnimation(RandomUtil.interpolate(4, 12, 6433, heading, 19300), true);
                return;
            }
            case 18:
                // In phase 5, vars[34] counts down. At identity(16) or below the actor switches
                // once to animation 26, and at 0 or below it ends through impact.
                if (vars[20] == 5) {
                    vars[34] -= ScaledCanvas.one();
                    if (vars[34] <= ScaledCanvas.identity(16) && getAnimation() != 26) {
                        startAnimation(26, true);
                        return;
                    }

                    if (vars[34] <= 0) {
                        impact(true, 6, 0, 0, dt);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns vars[25] toward the target's screen position by at most the scaled turnRate and never
     * past the target. It then rebuilds the velocity from the new angle at speed vars[24] and
     * picks one of 16 animations counted from firstAnim.
     */
    private final void steerTowards(int speed, int turnRate, int firstAnim, int dt) {
        vars[24] = speed;
        int target = FixedMath.angleBetween(game.getScreenX() - vars[14], game.getScreenY() - vars[15]);
        int diff = target - vars[25];
        int step = ScaledCanvas.identityAlt(turnRate);
        if (Math.abs(diff) < step) {
            step = Math.abs(diff);
        }

        // Turn the short way round the circle.
        if (diff < 0 ? diff > -12867 : diff > 0 && diff > 12867) {
            step *= -1;
        }

        // Adding 25735 before the modulo keeps the angle in 0..25734 when it turns below zero.
        vars[25] = (vars[25] + step + 25735) % 25735;
        vars[26] = FixedMath.fixedMulLong(FixedMath.cos(vars[25]), vars[24]);
        vars[16] = FixedMath.fixedMulLong(FixedMath.sin(vars[25]), -vars[24]);
        startAnimation(firstAnim + wrapAngle(vars[25], 16), true);
    }

    /**
     * Returns false only when getType() is 18.
     */
    public final boolean isActive() {
        if (getType() != 18) {
            return true;
        }
        return false;
    }

    /**
     * Returns the launch damage, or the costFor value that impact set once a hit sequence has
     * started.
     */
    public final int getDamage() {
        return vars[30];
    }

    // Sets the bit and reports whether it was clear, or clears it when clearBit is true.
    public final boolean markHit(int index, boolean clearBit) {
        // Bits 0–31 are stored in vars[31] and bits 32–63 in vars[32]. For example, index 35 is
        // bit 3 of vars[32]. A call that clears a bit always returns false.
        if (index < 32) {
            if (!clearBit) {
                if ((vars[31] & 1 << index) == 0) {
                    vars[31] |= 1 << index;
                    return true;
                }
                return false;
            }
            vars[31] &= ~(1 << index);
        } else {
            index -= 32;
            if (!clearBit) {
                if ((vars[32] & 1 << index) == 0) {
                    vars[32] |= 1 << index;
                    return true;
                }
                return false;
            }
            vars[32] &= ~(1 << index);
        }

        return false;
    }
}
