/*
 * Runs one scripted actor whose whole state lives in the inherited vars array, with each meaning
 * tied to a fixed slot index. The constructors ask for one extra int slot and reset the actor to
 * move 3. updateState reacts to the command code in vars[68] by setting slots and requesting
 * moves. tick runs the per-frame logic in order: a stop once vars[55] is set, a contact check
 * while vars[63] is set, a countdown in vars[70], and then a random choice of attacks and motion.
 * takeDamage, onLanding, startFall, resetPosition and useItem write the same slots, so one slot's
 * meaning is shared by all of them.
 */
package unnamed;

public class Player extends Enemy3 {
    public Player() {
    }

    /**
     * The flag is ignored, so this is the same as image 0 with no extra slots.
     */
    public Player(boolean flag) {
        this(0, 0, 0);
    }

    public Player(int image, int extraInts, int extraSlots) {
        // Asks the base class for one int slot beyond extraInts, then resets once vars exists.
        super(image, extraInts + 1, extraSlots);
        this.resetState();
    }

    /**
     * Clears vars[87], which chooseStep otherwise sets from a mode, and vars[24], then starts move
     * 3.
     */
    public final void resetState() {
        this.vars[87] = 0;
        this.vars[24] = 0;
        this.requestMove(3, 1, 0);
    }

    /**
     * Maps mode 1 to vars[87] = 1, mode 2 to 2, mode 4 to 3 and anything else to 0. Every branch
     * clears vars[0], so the result is always 0.
     */
    public final int chooseStep(int mode) {
        if (mode == 2) {
            this.vars[0] = 0;
            this.vars[87] = 2;
        } else if (mode == 1) {
            this.vars[0] = 0;
            this.vars[87] = 1;
        } else if (mode == 4) {
            this.vars[0] = 0;
            this.vars[87] = 3;
        } else {
            this.vars[0] = 0;
            this.vars[87] = 0;
        }

        return this.vars[0];
    }

    /**
     * Acts on the command in vars[68]. Code 8 and codes outside 1 to 11 do nothing. In most
     * branches vars[62] chooses between two moves, such as 3 or 7.
     */
    public final void updateState() {
        switch (this.vars[68]) {
            case 1:
                if (this.vars[62] == 0) {
                    this.setDirection(this.vars[29]);
                    this.requestMove(3, 1, 0);
                } else {
                    this.requestMove(7, 1, 0);
                }
                break;
            case 2:
                if (this.vars[62] == 0) {
                    this.updateDirection(this.vars[71]);
                }
                break;
            case 3:
                // A positive vars[72] is stored negated and scaled in vars[41], which
                // resetPosition later copies into vars[16] and vars[17]. Setting vars[72] to 1
                // afterwards means the next code-3 command stores scaleFixed(-1).
                if (this.vars[72] > 0) {
                    this.vars[41] = ScaledCanvas.scaleFixed(-this.vars[72]);
                }

                this.vars[72] = 1;
                this.vars[62] = 0;
                this.updateDirection(this.vars[71]);
                this.reset();
                break;
            case 4:
                // Loads the countdown vars[70] from script value vars[75]. tick lowers it by
                // ScaledCanvas.one() each frame.
                this.vars[70] = ScaledCanvas.identity(this.scriptValue(this.vars[75], 1));
                break;
            case 5:
                this.vars[62] = 0;
                this.setDirection(this.vars[29]);
                this.requestMove(11, 0, 0);
                break;
            case 6:
                this.vars[62] = 0;
                this.vars[50] = this.vars[74];
                this.requestMove(0, 1, 0);
                break;
            case 7:
                // Runs only when the command differs from vars[69], so a repeated code 7 does not
                // restart it. vars[29] ^ 1 swaps 0 and 1 to set the opposite direction, and
                // vars[51] becomes 12867 only when vars[48] is 0.
                if (this.vars[69] != this.vars[68]) {
                    this.vars[87] = 0;
                    this.vars[62] = 0;
                    this.vars[50] = this.vars[74];
                    this.setDirection(this.vars[29] ^ 1);
                    this.vars[51] = 0;
                    if (this.vars[48] == 0) {
                        this.vars[51] = 12867;
                    }

                    this.requestMove(12, 1, 0);
                }
                break;
            case 9:
                if (this.vars[62] == 0) {
                    // Code 9 toggles vars[62]: setting it requests move 7, clearing it requests
                    // move 3.
                    this.vars[62] = 1;
                    this.requestMove(7, 1, 0);
                } else {
                    this.vars[62] = 0;
                    this.requestMove(3, 1, 0);
                }
                break;
            case 10:
                if (this.vars[62] == 0) {
                    this.updateDirection(this.vars[71]);
                    this.requestMove(3, 1, 0);
                } else {
                    this.requestMove(7, 1, 0);
                }
                break;
            case 11:
                this.requestMove(5, 1, 0);
        }

    }

    /**
     * Per-frame step that returns 0 on every path. actions is a local bit set: bits 4, 32 and 64
     * come from the cell and vars[43], and bits 1 and 2 from the range checks under command 6.
     */
    public final int tick(int cell, int dt) {
        int actions = 0;
        // Once takeDamage has set vars[55], only vars[28] is updated. With vars[57] set it becomes
        // game.scaleHalfAlt(16384), negated when vars[48] is 1.
        if (this.vars[55] == 1) {
            if (this.vars[57] == 1) {
                this.vars[28] = game.scaleHalfAlt(16384);
                if (this.vars[48] == 1) {
                    this.vars[28] *= -1;
                }
            }

            return 0;
        }

        // While vars[63] is set, only contact is checked. For vars[87] of 0 or 1, outside a
        // vehicle, a rectangle that matchTileCells finds for 109 in the current frame is moved by
        // adjustPoint, and if it overlaps game.spritePos it hurts by damageFor(0). Otherwise
        // animation 13 fires attack 18 once, and vars[81] guards against repeats.
        if (this.vars[63] == 1) {
            if (this.vars[87] <= 1) {
                if (!game.isInVehicle()) {
                    int frame = this.getFrame();
                    if (this.getSprite().matchTileCells(tmpRect, frame, 109) != null) {
                        this.adjustPoint(tmpRect);
                        if (Rect.intersects(game.spritePos, tmpRect)) {
                            game.onHurt(game.damageFor(0));
                        }
                    }
                }
            } else if (this.getAnimation() == 13 && this.vars[81] == 0) {
                this.vars[81] = 1;
                this.setAttack(18, 0, 0, 110);
            }

            return 0;
        }

        int nextMove;
        // A positive vars[70] counts down by ScaledCanvas.one(). While it stays positive, or when
        // the command is not 4, the actor keeps requesting move 3 or 7 according to vars[62].
        if (this.vars[70] > 0) {
            this.vars[70] -= ScaledCanvas.one();
            if (this.vars[68] == 10) {
                this.setDirection(this.vars[29]);
            }

            if (this.vars[70] > 0 || this.vars[68] != 4) {
                Enemy3 mover;
                if (this.vars[62] == 0) {
                    mover = this;
                    nextMove = 3;
                } else {
                    mover = this;
                    nextMove = 7;
                }

                mover.requestMove(nextMove, 1, 0);
                return 0;
            }

            // When the countdown ends under command 4, the actor activates 9 if vars[87] is 2 and
            // 8 otherwise.
            if (this.vars[87] == 2) {
                this.activate(9);
            } else {
                this.activate(8);
            }

            return 0;
        }

        // Command 5 waits for its sequence to finish before anything below runs.
        if (this.vars[68] == 5 && !this.isSequenceDone()) {
            return 0;
        } else {
            // Candidates are gathered only when vars[61] is 0. A vars[43] of 0 or 1 offers bit 64.
            // Other values offer bit 4 on cell 10, or bit 32 on cell 13 when game.lastSpawnIndex
            // is non-negative and vars[34] equals vars[29].
            if (this.vars[61] == 0) {
                if (this.vars[43] != 0 && this.vars[43] != 1) {
                    if (cell == 10) {
                        actions = 4;
                    } else if (cell == 13 && game.lastSpawnIndex >= 0 && this.vars[34] == this.vars[29]) {
                        actions = 32;
                    }
                } else {
                    actions = 64;
                }
            }

            // From here on the frame advances every tick, and its first flag is true only when
            // vars[61] is 0.
            this.tickFrame(this.vars[61] == 0, false, dt);
            Enemy3 mover;
            if (this.vars[68] == 1) {
                if (this.vars[62] != 0) {
                    return 0;
                }

                this.setDirection(this.vars[29]);
                mover = this;
                nextMove = 3;
            } else if (this.vars[68] == 2) {
                // Sets vars[28] to the scaled cosine of angle vars[71] times vars[74], and
                // subtracts the matching sine part from vars[16].
                this.vars[28] = ScaledCanvas.scale120(FixedMath.cos(this.vars[71]) * this.vars[74]);
                this.vars[16] += -ScaledCanvas.scale120(FixedMath.sin(this.vars[71]) * this.vars[74]);
                if (this.vars[62] == 0) {
                    mover = this;
                    nextMove = 0;
                } else {
                    mover = this;
                    nextMove = 8;
                }
            } else if (this.vars[68] == 3) {
                this.vars[28] = ScaledCanvas.scale120(FixedMath.cos(this.vars[71]) * this.vars[74]);
                return 0;
            } else if (this.vars[68] == 6) {
                // Command 6 chooses an action. With vars[35] at 0 and vars[87] at 3, bit 1 needs
                // vars[31] within scale120(60). With other variants, bit 1 needs vars[31] within
                // scale120(40), vars[39] - vars[32] within 4 and no vehicle, and bit 2 needs
                // vars[31] within scale120(80) or vars[44] at 1. Both bits also need vars[61] at
                // 0, and bit 1 needs vars[62] at 0 as well.
                if (this.vars[35] == 0) {
                    if (this.vars[87] == 3) {
                        if (this.vars[31] <= ScaledCanvas.scale120(60) && this.vars[61] == 0 && this.vars[62] == 0) {
                            actions |= 1;
                        }
                    } else {
                        if (!game.isInVehicle() && this.vars[31] <= ScaledCanvas.scale120(40) && Math.abs(this.vars[39] - this.vars[32]) <= 4 && this.vars[61] == 0 && this.vars[62] == 0) {
                            actions |= 1;
                        }

                        if ((this.vars[31] <= ScaledCanvas.scale120(80) || this.vars[44] == 1) && this.vars[61] == 0) {
                            actions |= 2;
                        }
                    }
                }

                // Choosing runs only when vars[38] is at most 0 and vars[61] is 0. Options are
                // tried in order, and each success leaves through break chosen. Bits 32, 4 and 64
                // exclude each other: once one's condition holds, a failed roll drops straight to
                // the fallback.
                if (this.vars[38] <= 0 && this.vars[61] == 0) {
                    if ((actions & 1) != 0 && Enemy3.chance(8)) {
                        this.setDirection(this.vars[29]);
                        if (this.vars[87] == 3) {
                            // Setting vars[35] nonzero blocks bits 1 and 2 until it is back at 0.
                            // Setting vars[63] limits the next ticks to the contact check above.
                            this.vars[35] = ScaledCanvas.identity(80);
                            this.activate(16);
                        } else {
                            this.vars[35] = ScaledCanvas.identity(16);
                            this.requestMove(4, 0, 1);
                        }

                        this.setTarget(0, 0);
                        this.vars[63] = 1;
                    } else {
                        chosen:
                        {
                            if ((actions & 2) != 0) {
                                // Bit 2 rolls chance(4), or chance(6) when vars[44] is 1.
                                int chanceRoll = 4;
                                if (this.vars[44] == 1) {
                                    chanceRoll = 6;
                                }

                                if (Enemy3.chance(chanceRoll)) {
                                    this.setDirection(this.vars[29]);
                                    this.vars[35] = ScaledCanvas.identity(32);
                                    this.activate(8);
                                    this.setTarget(1, 0);
                                    break chosen;
                                }
                            }

                            if ((actions & 32) != 0 && this.vars[37] != 2) {
                                if (Enemy3.chance(5)) {
                                    this.reset();
                                    this.setDirection(this.vars[29]);
                                    // The angle vars[51] becomes 0 when the direction value
                                    // vars[29] is 1, and 12867 otherwise.
                                    if (this.vars[29] == 1) {
                                        this.vars[51] = 0;
                                    } else {
                                        this.vars[51] = 12867;
                                    }

                                    this.vars[40] = game.scaleHalfAlt(4);
                                    this.setTarget(2, 0);
                                    break chosen;
                                }
                            } else if ((actions & 4) != 0 && this.vars[37] != 2) {
                                if (this.vars[33] == 0 && this.vars[39] - this.vars[32] >= 2 && Enemy3.chance(5)) {
                                    this.reset();
                                    this.setDirection(this.vars[29]);
                                    // Within scale120(28) the angle is 6433 with vars[40] at 0.
                                    // Farther away it uses the direction-based angle and
                                    // scaleHalfAlt(4).
                                    if (this.vars[31] <= ScaledCanvas.scale120(28)) {
                                        this.vars[51] = 6433;
                                        this.vars[40] = 0;
                                    } else {
                                        if (this.vars[29] == 1) {
                                            this.vars[51] = 0;
                                        } else {
                                            this.vars[51] = 12867;
                                        }

                                        this.vars[40] = game.scaleHalfAlt(4);
                                    }

                                    this.setTarget(2, 0);
                                    break chosen;
                                }
                            } else if ((actions & 64) != 0 && Enemy3.chance(8)) {
                                this.reset();
                                this.vars[40] = game.scaleHalfAlt(4);
                                this.vars[51] = 0;
                                if (this.vars[43] == 0) {
                                    this.vars[51] = 12867;
                                }

                                this.setTarget(2, 0);
                                break chosen;
                            }

                            int actionId;
                            // Fallback. With vars[43] at -1, the roll is chance(4) if vars[44] is
                            // 1, otherwise chance(9) when vars[31] is at least scale120(80) and
                            // chance(7) below that. A success targets 5 or 6 with move 12 within
                            // scale120(8), or 4 with move 4 farther out. A vars[43] of 2 or more
                            // targets 5 with randomRange(6, 18). Otherwise chance(3) picks 5 with
                            // 6, and failing that 7 with 3.
                            if (this.vars[43] == -1 && Enemy3.chance(this.vars[44] == 1 ? 4 : this.vars[31] >= ScaledCanvas.scale120(80) ? 9 : 7)) {
                                if (this.vars[31] <= ScaledCanvas.scale120(8)) {
                                    if (Enemy3.chance(5)) {
                                        actionId = 5;
                                        nextMove = 12;
                                    } else {
                                        actionId = 6;
                                        nextMove = 12;
                                        this.vars[51] = 0;
                                        this.setDirection(this.vars[29]);
                                        if (this.vars[29] == 0) {
                                            this.vars[51] = 12867;
                                        }
                                    }
                                } else {
                                    actionId = 4;
                                    nextMove = 4;
                                }

                                this.setTarget(actionId, nextMove);
                            } else if (this.vars[43] >= 2) {
                                this.setTarget(5, RandomUtil.randomRange(6, 18));
                            } else if (Enemy3.chance(3)) {
                                this.setTarget(5, 6);
                            } else {
                                this.setTarget(7, 3);
                            }
                        }
                    }
                }

                // vars[36] then picks the motion. 4 uses angle 0 or 12867 by direction; 5 uses the
                // opposite pairing and reverses the direction; 6 keeps vars[51]. All three move by
                // vars[50] with move 0. 7 requests move 3 only when vars[62] is 0, 2 only sets
                // vars[28] from vars[40], and any other value stops.
                if (this.vars[36] == 4) {
                    this.vars[51] = 0;
                    this.setDirection(this.vars[29]);
                    if (this.vars[29] == 0) {
                        this.vars[51] = 12867;
                    }

                    this.vars[28] = ScaledCanvas.scale120(FixedMath.cos(this.vars[51]) * this.vars[50]);
                    this.vars[16] += -ScaledCanvas.scale120(FixedMath.sin(this.vars[51]) * this.vars[50]);
                    mover = this;
                    nextMove = 0;
                } else if (this.vars[36] == 5) {
                    this.vars[51] = 12867;
                    this.setDirection(this.vars[29] ^ 1);
                    if (this.vars[29] == 0) {
                        this.vars[51] = 0;
                    }

                    this.vars[28] = ScaledCanvas.scale120(FixedMath.cos(this.vars[51]) * this.vars[50]);
                    this.vars[16] += -ScaledCanvas.scale120(FixedMath.sin(this.vars[51]) * this.vars[50]);
                    mover = this;
                    nextMove = 0;
                } else if (this.vars[36] == 6) {
                    this.vars[28] = ScaledCanvas.scale120(FixedMath.cos(this.vars[51]) * this.vars[50]);
                    this.vars[16] += -ScaledCanvas.scale120(FixedMath.sin(this.vars[51]) * this.vars[50]);
                    mover = this;
                    nextMove = 0;
                } else if (this.vars[36] == 7) {
                    if (this.vars[62] != 0) {
                        return 0;
                    }

                    this.setDirection(this.vars[29]);
                    mover = this;
                    nextMove = 3;
                } else if (this.vars[36] == 2) {
                    this.vars[28] = ScaledCanvas.scale120(FixedMath.cos(this.vars[51]) * this.vars[40]);
                    return 0;
                } else {
                    return 0;
                }
            } else {
                // After the checks above, only command 7 gets here and requests a move. Every
                // other command ends the tick.
                if (this.vars[68] != 7) {
                    return 0;
                }

                // For vars[43] of 0 or 2, the angle becomes 0 with vars[48] = 1. For 1 or 3, it
                // becomes 12867 with vars[48] = 0. Any other value keeps both, and the actor then
                // moves by vars[50] with move 12.
                if (this.vars[43] != 0 && this.vars[43] != 2) {
                    if (this.vars[43] == 1 || this.vars[43] == 3) {
                        this.vars[51] = 12867;
                        this.vars[48] = 0;
                    }
                } else {
                    this.vars[51] = 0;
                    this.vars[48] = 1;
                }

                this.vars[28] = ScaledCanvas.scale120(FixedMath.cos(this.vars[51]) * this.vars[50]);
                this.vars[16] += -ScaledCanvas.scale120(FixedMath.sin(this.vars[51]) * this.vars[50]);
                mover = this;
                nextMove = 12;
            }

            mover.requestMove(nextMove, 1, 0);
            return 0;
        }
    }

    /**
     * Restores vars[16] and vars[17] from the value updateState stored in vars[41], then requests
     * move 15 when vars[87] is 1 and move 1 otherwise.
     */
    public final void resetPosition() {
        this.vars[16] = this.vars[41];
        this.vars[17] = this.vars[16];
        if (this.vars[87] == 1) {
            this.requestMove(15, 0, 0);
        } else {
            this.requestMove(1, 0, 0);
        }

    }

    public final void onLanding() {
        // When vars[87] is 1, landing requests move 14 and sets vars[63], so tick then runs only
        // its contact branch. Otherwise the move saved in vars[67] resumes.
        if (this.vars[87] == 1) {
            this.requestMove(14, 0, 1);
            this.vars[63] = 1;
        } else {
            this.requestMove(this.vars[67], 1, 0);
        }

    }

    public final void startFall() {
        // Ignored once vars[55] is set. Otherwise it clears vars[62] and requests move 16 or 2
        // according to vars[87].
        if (this.vars[55] != 1) {
            this.vars[62] = 0;
            if (this.vars[87] == 1) {
                this.requestMove(16, 0, 0);
            } else {
                this.requestMove(2, 0, 0);
            }

        }
    }

    public final void takeDamage(int amount) {
        this.vars[18] -= amount;
        // At or below 0, for example 5 - 7 = -2, the method sets vars[57], vars[55] and vars[19]
        // and requests move 10. After that, tick only adjusts vars[28] and startFall is ignored.
        if (this.vars[18] <= 0) {
            this.vars[57] = 1;
            this.requestMove(10, 0, 0);
            RandomUtil.randomRange(0, 1);
            this.vars[55] = 1;
            this.vars[19] = 1;
        }

    }

    public final void useItem(int kind) {
        int move;
        // Kinds 8 and 9 request move 9 when vars[62] is 1 and move 6 otherwise, then start attack
        // 11 or 9. Any other kind clears vars[81] and requests move 13, which lets tick fire
        // attack 18 once at animation 13.
        if (kind == 8) {
            Enemy3 mover;
            if (this.vars[62] == 1) {
                mover = this;
                move = 9;
            } else {
                mover = this;
                move = 6;
            }

            mover.requestMove(move, 0, 0);
            // vars[45] is 8041, or 4825 when vars[48] is 1, and is passed to setAttack.
            this.vars[45] = 8041;
            if (this.vars[48] == 1) {
                this.vars[45] = 4825;
            }

            this.setAttack(11, this.vars[45], 40960, 108);
        } else if (kind == 9) {
            Enemy3 mover;
            if (this.vars[62] == 1) {
                mover = this;
                move = 9;
            } else {
                mover = this;
                move = 6;
            }

            mover.requestMove(move, 0, 0);
            // vars[45] is 12867, or 0 when vars[29] is 1, using the same pairing as the chooser's
            // angles.
            this.vars[45] = 12867;
            if (this.vars[29] == 1) {
                this.vars[45] = 0;
            }

            this.setAttack(9, this.vars[45], 32768, 108);
        } else {
            this.vars[81] = 0;
            this.requestMove(13, 0, 1);
        }
    }
}
