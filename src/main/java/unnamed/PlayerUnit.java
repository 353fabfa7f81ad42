/*
 * Runs a vehicle unit that the actor can board, steer, shoot from and leave, or send off alone to
 * ram enemies, with the unit's position kept in anchorX and anchorY as 12-bit fixed point. init
 * resets the fields and enters a mode through setMode. step reads input and moves the unit while
 * the actor is inside, updateUnmanned advances a dropping or ramming unit, and drawSprite and
 * drawGlow render it. Both movement paths call the inherited moveHorizontally, which works on
 * posX, posY and dragDelta, so the anchor is copied to and from those fields around each call.
 * onAnimationEnd changes mode when one-shot animations such as boarding (12) and exit (13) finish.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class PlayerUnit extends Actor {

    public short[] turnFrames = { 43, 44, 45, 47, 47, 48, 49 };
    public boolean ramming;
    /**
     * Decremented by step; takeHit ignores hits while it is above zero (16 after setMode(2), 28
     * after a hit).
     */
    public int hitCooldown;
    public int anchorX;
    public int anchorY;
    /**
     * The unit's own dragDelta, stored after each move so that the next ramming move resumes with
     * it.
     */
    public int savedDrag;
    private boolean holding;
    /**
     * 0 stops step and onAnimationEnd, 1 leaves the unit empty, 2 lets the actor drive it, and 3
     * makes it ram on its own.
     */
    private int mode;
    public boolean dropping;
    public boolean active;
    /**
     * Drop countdown: while it is positive drawSprite blinks the unit, and at zero step or
     * updateUnmanned dismisses it.
     */
    private int timer;
    /**
     * 4 means a cannon shot is waiting in fireCannon for its firing frame; -1 means none.
     */
    public int actionState;
    /**
     * 2 while boarding, 1 while exiting, 0 otherwise. setMode(1) and setMode(2) reset it, and most
     * input in step needs 0.
     */
    public int boardPhase;
    public Animator animator;
    private boolean firePressed;
    public int attackFrames;
    public int attackTick;
    public int hasShot;
    private int gunCooldown;
    /**
     * Rectangle buffers refilled in place. getScreenRect hands out screenPos itself, so a later
     * fill overwrites what a caller holds, and handPos keeps the last shot origin for drawGlow.
     */
    private int[] handPos;
    public int[] screenPos;
    public int[] bounds;
    /**
     * Gun direction in 16 steps, stored as 12-bit fixed point with an integer part of 0..15,
     * wrapping at 65536.
     */
    private int angle;
    private int prevAngle;
    public boolean jumpQueued;

    /**
     * The animator is built only on the first call and reused after that. setMode runs last
     * because it reads firePressed and drives the animator; since firePressed was just cleared,
     * mode 2 starts here without the holding pose.
     */
    public final void init(int initialMode, int x, int y, boolean activate) {
        firePressed = false;
        if (animator == null)
            animator = new Animator(world.images[20], 0, true);
        active = activate;
        dropping = false;
        timer = 0;
        holding = false;
        super.charging = false;
        actionState = -1;
        hitCooldown = 0;
        ramming = false;
        jumpQueued = false;
        hasShot = 0;
        handPos = Rect.newRect();
        screenPos = Rect.newRect();
        bounds = Rect.newRect();
        gunCooldown = 0;
        boardPhase = 0;
        anchorX = x;
        anchorY = y;
        angle = FixedMath.intToFixed(0);
        prevAngle = 1;
        clearAttackTimers();
        setMode(initialMode);
    }

    public final void clearAttackTimers() {
        attackFrames = 0;
        attackTick = 0;
    }

    public final void startAttack() {
        // attackTick 0 lets the first of the six shots fire at the next eligible step.
        attackFrames = 6;
        attackTick = 0;
    }

    /**
     * Mode 0 matches no case, so it only stores the mode. Mode 2 goes straight to the holding pose
     * if fire was held at the last step. Mode 3 releases the actor through onRelease and leaves
     * the unit to updateUnmanned.
     */
    public final void setMode(int newMode) {
        mode = newMode;
        switch(mode) {
        case 1:
            world.setInVehicle(false);
            boardPhase = 0;
            showAnimation(1);
            return;

        case 2:
            boardPhase = 0;
            hitCooldown = 16;
            if(firePressed) {
                beginAction(6, true);
                return;
            } else {
                showAnimation(5);
                return;
            }

        case 3:
            ramming = true;
            showAnimation(2);
            world.setInVehicle(false);
            onRelease();
            return;
        }
    }

    /**
     * Returns true only when the animation really changed. Nothing changes while a cannon
     * animation (15 to 23) plays, so a caller such as exitVehicle can tell whether its request
     * took effect.
     */
    private boolean showAnimation(int anim) {
        if(animator.getAnimation() != anim && !isCannonAnimation()) {
            animator.setAnimation(anim, anim == 4 || anim == 5 || anim >= 11 ? 0 : 1, 0, true); // boarding 12, exit 13, hit 11, crouch 4/5 play once
            return true;
        } else {
            return false;
        }
    }

    private void onAnimationEnd() {
        if(mode == 0)
            return;
        if(animator.isFinished()) {
            int anim;
            // Animations 16 to 19 came from walking animation 2, and 20 to 23 from 3.
            // findAnimationFrame packs the animation to resume into its upper 16 bits and the
            // start value into its lower 16 bits.
            if((anim = animator.getAnimation()) == 16 || anim == 17 || anim == 18 || anim == 19) {
                int packed;
                int turn = (packed = findAnimationFrame(animator, 2, -1, true, turnFrames, 1)) >> 16;
                animator.setAnimation(turn, 1, packed & 0xffff, true);
            } else
            if(anim == 20 || anim == 21 || anim == 22 || anim == 23) {
                int packed;
                int turn = (packed = findAnimationFrame(animator, 3, -1, true, turnFrames, 1)) >> 16;
                animator.setAnimation(turn, 1, packed & 0xffff, true);
            } else
            if(anim == 15) {
                animator.setAnimation(0, 1, 0, true);
            } else
            if(anim == 12) {
                setMode(2);
            } else
            if(anim == 13) {
                // The actor is released before the unit turns empty.
                onRelease();
                setMode(1);
            } else
            if(anim == 5) {
                showAnimation(0);
            } else
            if(anim == 4) {
                showAnimation(6);
            } else
            if(anim == 11)
                showAnimation(0);
        }
    }

    public final void beginAction(int anim, boolean flag) {
        holding = true;
        super.charging = false;
        actionState = -1;
        showAnimation(anim);
    }

    /**
     * Hits are ignored while the unit is inactive, dropping, ramming, cooling down, boarding or
     * exiting, or while world.locked is set. When world.decrementClip() returns true, the unit
     * starts a 30-step drop instead of playing hit animation 11.
     */
    public final void takeHit() {
        if(!active || dropping || ramming || hitCooldown > 0 || boardPhase != 0 || world.locked)
            return;
        if(world.decrementClip()) {
            dropping = true;
            timer = 30;
            showAnimation(0);
            return;
        } else {
            hitCooldown = 28;
            showAnimation(11);
            return;
        }
    }

    public final void updateBounds() {
        // Takes tile cell 48 of the current frame and mirrors it about the anchor when facing
        // left, so x becomes minus its right edge. A frame without that cell leaves an empty
        // rectangle at the anchor.
        if(animator.getSprite().matchTileCells(bounds, animator.getFrame(), 48) != null) {
            if(!super.facingRight)
                bounds[0] = -Rect.right(bounds);
            bounds[0] += FixedMath.fixedToInt(anchorX);
            bounds[1] += FixedMath.fixedToInt(anchorY);
        } else {
            bounds[0] = FixedMath.fixedToInt(anchorX);
            bounds[1] = FixedMath.fixedToInt(anchorY);
            bounds[2] = 0;
            bounds[3] = 0;
        }
    }

    public final int[] getScreenRect() {
        animator.getBounds(screenPos, super.facingRight ? 0 : 2);
        screenPos[0] += FixedMath.fixedToInt(anchorX);
        screenPos[1] += FixedMath.fixedToInt(anchorY);
        return screenPos;
    }

    public final void dismiss() {
        active = false;
        setMode(0);
        int box[] = getScreenRect();
        if(!Battlefield.isDemoMode())
            world.spawnSparks(FixedMath.fixedToInt(anchorX), FixedMath.fixedToInt(anchorY) - box[3], box[2], box[3], 10, 4, 3);
        world.applyPalette(animator.getSprite(), -1, -1, anchorX, anchorY);
    }

    /**
     * Outside the final stage, a unit whose right edge falls left of scrollX is deactivated. A
     * ramming unit hurts at most one enemy per call. It is dismissed when checkBossTouch reports
     * contact, when it hits an enemy whose vars[60] is 0, or when it reaches 120 pixels past
     * scrollX, where it is clamped.
     */
    public final void updateUnmanned(int delay) {
        if(!active)
            return;
        if(!world.isFinalStage(world.position)) {
            animator.getBounds(screenPos, super.facingRight ? 0 : 2);
            if(anchorX + FixedMath.intToFixed(Rect.right(screenPos)) < ((Battlefield)world).scrollX)
                active = false;
        }
        if(dropping && timer > 0 && --timer <= 0) {
            dismiss();
            active = false;
        }
        if(ramming) {
            onAnimationEnd();
            int box[] = getScreenRect();
            if(checkBossTouch(box))
                dismiss();
            for(int j = 0; j < world.entityCount; j++) {
                Enemy3 enemy;
                if((enemy = world.entities[j]) != null && enemy.isLive() && enemy.vars[55] != 1 && Rect.intersects(box, enemy.getRect())) {
                    enemy.applyDamage(this.costFor(10), 2);
                    this.addPoints(100);
                    if(enemy.vars[60] == 0)
                        dismiss();
                    break;
                }
            }

            int dx = ScaledCanvas.identityAlt(ScaledCanvas.scale120(65536));
            animator.getBounds(screenPos, super.facingRight ? 0 : 2);
            // The probe sits where the unit will be after moving by dx, offset by
            // Actor.getBaseOffset just like the probe in step.
            screenPos[0] += FixedMath.fixedToInt(anchorX + dx + Actor.getBaseOffset());
            screenPos[1] += FixedMath.fixedToInt(anchorY);
            // move the unit with the shared movement code, then restore the actor's own state
            int ownX = super.posX;
            int ownY = super.posY;
            int ownDrag = super.dragDelta;
            int ownPrevDrag = super.prevDrag;
            super.posX = anchorX;
            super.posY = anchorY;
            super.prevDrag = savedDrag;
            super.dragDelta = savedDrag;
            moveHorizontally(dx, delay, false, screenPos, false);
            // The moved position and drag must be copied back before restoring; otherwise the unit
            // would never move and the actor would stay at the unit's place.
            anchorX = super.posX;
            anchorY = super.posY;
            savedDrag = super.dragDelta;
            super.posX = ownX;
            super.posY = ownY;
            super.dragDelta = ownDrag;
            super.prevDrag = ownPrevDrag;
            if(ramming && anchorX >= FixedMath.intToFixed(120) + ((Battlefield)world).scrollX) {
                anchorX = FixedMath.intToFixed(120) + ((Battlefield)world).scrollX;
                dismiss();
            }
        }
    }

    /**
     * Returns the moveHorizontally result, or 0 when mode is 0, when the actor is not inside, or
     * when a drop ends or the actor leaves during one. firePressed is sampled before
     * onAnimationEnd, so a boarding that ends this step can open in the holding pose.
     */
    public final int step(int delay, boolean clampEdge) {
        int dx = 0;
        int k = 0;
        if(mode == 0)
            return 0;
        firePressed = isTriggered(0x10100);
        onAnimationEnd();
        if(!isInVehicle())
            return 0;
        fireCannon();
        if(hitCooldown > 0)
            hitCooldown--;
        if(gunCooldown > 0)
            gunCooldown--;
        // The condition reduces to: mode is not 1, no boarding or exit is running, and the unit is
        // not ramming. The latch is used below or by the drop branch.
        if((mode != 1 || boardPhase != 0) && !ramming && boardPhase == 0 && isTriggered(1024))
            jumpQueued = true;
        boolean isBusy = busy;
        if(!dropping && !ramming) {
            boolean hasTarget = false;
            if(world.ready)
                hasTarget = this.hasNearbyTarget(true);
            // Skipped while the unit stands empty with no boarding or exit running, and during hit
            // animation 11.
            if((mode != 1 || boardPhase != 0) && animator.getAnimation() != 11) {
                if(!super.spawning && (!super.flying || world.isTyping())) {
                    // Mode 3 sets ramming, so the test below skips the rest of this step's input.
                    if(!isBusy && isTriggered(2048) && !super.charging && boardPhase == 0)
                        setMode(3);
                    if(!ramming) {
                        if(boardPhase == 0 && !super.charging) {
                            if(isTriggered(1024) || jumpQueued)
                                exitVehicle();
                            else
                            if(!isBusy && isTriggered(32772))
                                jumpVehicle();
                            // The latch is cleared whether or not it was acted on.
                            jumpQueued = false;
                        }
                        if(boardPhase == 0) {
                            if(!isBusy && isTriggered(1))
                                startCannonShot();
                            if(!isBusy && (hasTarget || isTriggered(0x4020) || isTriggered(10) || isTriggered(640)))
                                startAttack();
                            // Cadence: a shot sets gunCooldown to 2. The next step lowers it to 1,
                            // and the step after lowers it to 0 and fires again, so shots come
                            // every second step. Holding the trigger keeps startAttack refilling
                            // the burst.
                            if(gunCooldown <= 0 && attackFrames > 0 && --attackTick <= 0) {
                                attackTick = 1;
                                gunCooldown = 2;
                                fireMachineGun();
                                attackFrames--;
                            }
                        }
                        if(boardPhase == 0) {
                            // When fire is first held, crouch animation 4 starts and ends in
                            // holding pose 6. Later steps move with animation 8 or 7 while left or
                            // right is held.
                            if(!isBusy && !super.charging && !isCannonAnimation() && isTriggered(0x10100)) {
                                if(!holding)
                                    beginAction(4, false);
                                else
                                if(isTriggered(0x20010)) {
                                    dx = ScaledCanvas.identityAlt(ScaledCanvas.scaleFixed(-6));
                                    showAnimation(8);
                                } else
                                if(isTriggered(0x40040)) {
                                    dx = ScaledCanvas.identityAlt(ScaledCanvas.scaleFixed(6));
                                    showAnimation(7);
                                } else {
                                    showAnimation(6);
                                }
                            } else
                            if(holding) {
                                holding = false;
                                showAnimation(5);
                            } else
                            if(!isBusy && isTriggered(0x20010)) {
                                dx = ScaledCanvas.identityAlt(ScaledCanvas.scaleFixed(-6));
                                if(!super.charging)
                                    showAnimation(3);
                            } else
                            if(!isBusy && isTriggered(0x40040)) {
                                dx = ScaledCanvas.identityAlt(ScaledCanvas.scaleFixed(6));
                                if(!super.charging)
                                    showAnimation(2);
                            } else
                            if(!isCannonAnimation() && !super.charging) {
                                showAnimation(0);
                            }
                        }
                        if(boardPhase == 0)
                            updateAim();
                    }
                } else
                if(!super.charging) {
                    // input is not available: keep walking to the right
                    dx = ScaledCanvas.identityAlt(ScaledCanvas.scaleFixed(6));
                    showAnimation(2);
                }
            }
            int anim = animator.getAnimation();
            // Moving in animation 2, 3, 7, 8 or 10 damages the first live overlapping enemy whose
            // vars[55] is not 1 and vars[60] is not 0.
            if(dx != 0 && (anim == 2 || anim == 3 || anim == 7 || anim == 8 || anim == 10)) {
                int box[] = getScreenRect();
                for(int idx = 0; idx < world.entityCount; idx++) {
                    Enemy3 enemy;
                    if((enemy = world.entities[idx]) != null && enemy.isLive() && enemy.vars[55] != 1 && enemy.vars[60] != 0 && Rect.intersects(box, enemy.getRect())) {
                        enemy.applyDamage(this.costFor(9), 2);
                        world.addPoints(500);
                        break;
                    }
                }

            }
        } else
        if(dropping) {
            // A queued jump leaves at once, before the timer can hurt the actor.
            if(!super.charging && jumpQueued) {
                exitVehicle();
                return 0;
            }
            if(timer > 0 && !super.charging) {
                if(--timer <= 0) {
                    // An actor still inside when the timer runs out is put out and hurt. The unit
                    // is dismissed either way.
                    if(this.isInVehicle()) {
                        this.setInVehicle(false);
                        anchorX = super.posX;
                        anchorY = super.posY;
                        super.posX = anchorX;
                        super.posY = anchorY;
                        this.onHurt(world.damageFor(1));
                    }
                    dismiss();
                    active = false;
                    return 0;
                }
                // In mode 2, jumping during the drop releases the actor and skips the hurt path.
                if(this.isInVehicle() && mode == 2 && isTriggered(1024)) {
                    this.setInVehicle(false);
                    onRelease();
                    return 0;
                }
            }
        }
        animator.getBounds(screenPos, super.facingRight ? 0 : 2);
        screenPos[0] += FixedMath.fixedToInt(super.posX + dx + Actor.getBaseOffset());
        screenPos[1] += FixedMath.fixedToInt(super.posY);
        int scrolled = moveHorizontally(dx, delay, true, screenPos, clampEdge);
        if(animator.getAnimation() != 11 && moveResult == 1 && mode != 1 && !dropping)
            showAnimation(10);
        // Here the actor moves the unit, so the anchor follows posX and posY.
        anchorX = super.posX;
        anchorY = super.posY;
        savedDrag = super.dragDelta;
        return scrolled;
    }

    // turns the aim angle (16 steps) toward the given direction, taking the shorter way round
    private final void turnAim(int target, boolean fast) {
        int current;
        if((current = FixedMath.fixedToInt(angle)) == target)
            return;
        int k = target;
        int diff;
        // Example: turning from step 0 toward 14 gives dist 14, so the turn goes the other way by
        // at most 16 - 14 = 2 steps. A fast step of 12288 is clamped to 8192, giving (0 - 8192 +
        // 65536) % 65536 = 57344, which is step 14.
        int dist = Math.abs(diff = target - current);
        int turnStep = fast ? 12288 : 4096;
        int newAngle;
        if(dist < 8) {
            if(turnStep > FixedMath.intToFixed(dist))
                turnStep = FixedMath.intToFixed(dist);
            if(diff >= 0)
                newAngle = (angle + turnStep) % 65536;
            else
                newAngle = (angle - turnStep + 65536) % 65536;
        } else
        if(dist > 8) {
            if(turnStep > FixedMath.intToFixed(16 - dist))
                turnStep = FixedMath.intToFixed(16 - dist);
            if(diff < 0)
                newAngle = (angle + turnStep) % 65536;
            else
                newAngle = (angle - turnStep + 65536) % 65536;
        } else
        if(prevAngle == 15)
            newAngle = (angle - turnStep + 65536) % 65536;
        else
        if(prevAngle == 1)
            newAngle = (angle + turnStep) % 65536;
        else
        if(current < prevAngle)
            newAngle = (angle + turnStep) % 65536;
        else
            newAngle = (angle - turnStep + 65536) % 65536;
        angle = newAngle;
        prevAngle = current;
    }

    private final void updateAim() {
        // Up wins over everything. The targets are 0 and 8 for right and left, 4 for up, 12 for
        // down, and 10 or 14 for down with left or right. Only up and plain down turn slowly.
        boolean up = isTriggered(10);
        boolean down = isTriggered(640);
        boolean left = isTriggered(0x20010);
        boolean right = isTriggered(0x40040);
        if(up)
            turnAim(4, false);
        else
        if(down) {
            if(left)
                turnAim(10, true);
            else
            if(!right)
                turnAim(12, false);
            else
                turnAim(14, true);
        } else
        if(left)
            turnAim(8, true);
        else
        if(right)
            turnAim(0, true);
    }

    /**
     * A negative dragDelta, together with charging, which step checks before most actions.
     */
    public final void jumpVehicle() {
        if(super.charging)
            return;
        super.charging = true;
        holding = false;
        actionState = -1;
        super.dragDelta = ScaledCanvas.scale120(0xffff0000);
        showAnimation(9);
    }

    private final boolean isCannonAnimation() {
        // The mask's bits 15 to 23 mark animations 15 to 23.
        if((1L << animator.getAnimation() & 0xff8000L) != 0L)
            return true;
        return false;
    }

    /**
     * Needs shield energy and no cannon shot since the last boarding or exit. In any other
     * animation, actionState still becomes 4 and fireCannon waits for cell 45.
     */
    private final void startCannonShot() {
        if(isCannonAnimation())
            return;
        if(this.shieldEnergy > 0 && hasShot == 0) {
            if(animator.getAnimation() == 2) {
                int packed;
                int anim = (packed = findAnimationFrame(animator, 16, 19, true, turnFrames, 1)) >> 16;
                animator.setAnimation(anim, 0, packed & 0xffff, true);
            } else
            if(animator.getAnimation() == 3) {
                int packed;
                int anim = (packed = findAnimationFrame(animator, 20, 23, true, turnFrames, 1)) >> 16;
                animator.setAnimation(anim, 0, packed & 0xffff, true);
            } else
            if(animator.getAnimation() == 0)
                animator.setAnimation(15, 0, 0, true);
            actionState = 4;
        }
    }

    private final void fireCannon() {
        if(actionState != 4)
            return;
        // The request is cleared before spawning, so a negative slot loses the shot without using
        // energy.
        if(animator.getSprite().matchTileCells(this.aimPoint, animator.getFrame(), 45) != null) {
            actionState = -1;
            int slot;
            if((slot = this.spawnProjectile(7, anchorX + FixedMath.intToFixed(super.facingRight ? this.aimPoint[0] : -this.aimPoint[0]), anchorY + FixedMath.intToFixed(this.aimPoint[1]), 0, this.costFor(6))) >= 0) {
                hasShot = 1;
                this.shieldEnergy--;
            }
        }
    }

    private final void fireMachineGun() {
        // Cells 43 and 44 of gun tile 50 plus the aim step give the shot direction, taken from
        // their difference.
        if(animator.getSprite().matchTileCells(handPos, animator.getFrame(), 47) != null) {
            int aimFrame = 50 + FixedMath.fixedToInt(angle);
            if(animator.getSprite().matchTileCells(this.aimPoint, aimFrame, 43) != null && animator.getSprite().matchTileCells(this.targetPoint, aimFrame, 44) != null) {
                int shotAngle = FixedMath.angleBetween(this.aimPoint[0] - this.targetPoint[0], this.aimPoint[1] - this.targetPoint[1]);
                // Mirror for facing left, so 0 becomes 12867. A spread of up to 321 units each way
                // is then added and wrapped into 0..25734.
                if(!super.facingRight)
                    shotAngle = 12867 - shotAngle;
                shotAngle = (shotAngle + 25735 + RandomUtil.randomRange(-321, 321)) % 25735;
                handPos[0] += this.aimPoint[0];
                handPos[1] += this.aimPoint[1];
                int shotX = anchorX + FixedMath.intToFixed(super.facingRight ? handPos[0] : -handPos[0]);
                int shotY = anchorY + FixedMath.intToFixed(handPos[1]);
                ((Actor)world).spawnProjectile(20, shotX, shotY, shotAngle, 256);
            }
        }
    }

    public final void drawSprite(Graphics g) {
        if(!active)
            return;
        // Blinks during a drop by skipping even timer values unless charging. Tile 24 bobs by one
        // pixel on alternate ticks while the unit is empty.
        if(timer > 0 && !super.charging && timer % 2 < 1)
            return;
        int x = FixedMath.fixedToInt(anchorX) - FixedMath.fixedToInt(getScrollX());
        int y = FixedMath.fixedToInt(anchorY);
        animator.paint(g, x, y, 0);
        if(timer > 0)
            animator.getSprite().paintTile(g, 25, -1, x, y, 0);
        else
        if(!ramming && !isInVehicle()) {
            int bob = world.tick % 2 >= 1 ? 0 : 1;
            animator.getSprite().paintTile(g, 24, -1, x, y + bob, 0);
        }
        if(animator.getSprite().matchTileCells(this.aimPoint, animator.getFrame(), 47) != null)
            animator.getSprite().paintTile(g, 50 + FixedMath.fixedToInt(angle), -1, x + this.aimPoint[0], y + this.aimPoint[1], 0);
    }

    public final void drawGlow(Graphics g) {
        if(!this.isInVehicle())
            return;
        int x = FixedMath.fixedToInt(anchorX - getScrollX()) + handPos[0];
        int y = FixedMath.fixedToInt(anchorY) + handPos[1];
        // Tiles 66 and 67 alternate with gunCooldown parity at the last shot origin.
        if(gunCooldown > 0) {
            int flicker = gunCooldown / 1 % 2;
            animator.getSprite().paintTile(g, 66 + flicker, -1, x, y, 0);
        }
    }

    public final boolean canBoard() {
        // Cell 49 marks a zone, shifted into world pixels. The actor must be strictly inside it
        // horizontally, below its top and not below the anchor, airborne, alive and not busy. It
        // then also needs either a positive dragDelta while charging or input 1024.
        if(active && animator.getSprite().matchTileCells(this.aimPoint, animator.getFrame(), 49) != null) {
            this.aimPoint[0] += FixedMath.fixedToInt(anchorX);
            this.aimPoint[1] += FixedMath.fixedToInt(anchorY);
            int actorX = FixedMath.fixedToInt(super.posX + Actor.getBaseOffset());
            int actorY = FixedMath.fixedToInt(super.posY);
            if(actorX > Rect.left(this.aimPoint) && actorX < Rect.right(this.aimPoint) && actorY > Rect.top(this.aimPoint) && actorY <= FixedMath.fixedToInt(anchorY) && super.airborne && !super.dead && !busy) {
                if(super.dragDelta > 0 && super.charging)
                    return true;
                if(isAnyPressed(1024))
                    return true;
            }
        }
        return false;
    }

    public final void nudgeView() {
        if(active && animator.getSprite().matchTileCells(this.aimPoint, animator.getFrame(), 49) != null) {
            this.aimPoint[0] += FixedMath.fixedToInt(anchorX);
            int actorX = FixedMath.fixedToInt(super.posX + Actor.getBaseOffset());
            // pressBonus gets 1 while the actor is horizontally inside the cell 49 zone, and -1
            // otherwise.
            if(actorX > Rect.left(this.aimPoint) && actorX < Rect.right(this.aimPoint)) {
                world.pressBonus(1, 0);
            } else {
                world.pressBonus(-1, 0);
            }
        }
    }

    /**
     * Places the actor at world.anchorX and world.anchorY facing right. The end of animation 12
     * calls setMode(2).
     */
    public final void boardVehicle() {
        this.setInVehicle(true);
        clearAttackTimers();
        hasShot = 0;
        this.setPhase(0);
        super.facingRight = true;
        super.posX = world.anchorX;
        super.posY = world.anchorY;
        super.charging = false;
        super.crouching = false;
        super.frameTimer = 0;
        boardPhase = 2;
        holding = false;
        super.charging = false;
        showAnimation(12);
        if(world.bonusActive) {
            world.pressBonus(-1, 0);
            world.bonusActive = false;
            world.tutorialPending = false;
        }
    }

    public final void exitVehicle() {
        // Resets only when animation 13 really started, so repeated requests, or ones made during
        // a cannon animation, change nothing.
        if(showAnimation(13)) {
            clearAttackTimers();
            hasShot = 0;
            boardPhase = 1;
            holding = false;
            super.charging = false;
            hitCooldown = 0;
            gunCooldown = 0;
        }
    }
}
