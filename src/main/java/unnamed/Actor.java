/*
 * Runs one player-controlled character each frame on a Battlefield world. updateMovement tests
 * inherited input flags (isTriggered, intersects), picks an action and an aim state, then hands
 * the horizontal step to moveHorizontally, which walks the position through the tile grid,
 * resolves floors, walls and steps, applies gravity and feeds scrolling back to the world.
 * Animation choice always goes through selectAnimation, keyed by the remembered action and
 * aimState; aimState steps toward targetState one value per frame unless a change is forced.
 * Shooting has two phases: tryAttack and resetAction queue pendingAction, and updateProjectile
 * fires it once the current sprite frame carries an aim cell. Death, blinking and respawn run
 * through onHurt, tickTimer, tickRecovery and respawn, and reset must run before updateMovement
 * because it creates sprite and spritePos.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Code in this class casts world to Battlefield and this to InputState, so a concrete subclass
 * must be an InputState and world a Battlefield, or those casts throw ClassCastException.
 */
public abstract class Actor extends SpawnTable {
    /**
     * Passed as the seq argument of findAnimationFrame when a walk, jump or fall clip is chosen;
     * filled in initPlayer.
     */
    public short[] frameIndices;
    /**
     * World x in fixed point; the screen x is this minus getScrollX, and scrolling code rebuilds
     * it from an in-view offset.
     */
    public int posX;
    /**
     * Fixed-point y that floor snapping puts one unit above a solid cell's top edge, so the feet
     * rest just over the ground row.
     */
    public int posY;
    /**
     * Vertical speed from the previous frame; moveHorizontally averages it with dragDelta to get
     * this frame's vertical step.
     */
    public int prevDrag;
    /**
     * Current vertical speed: negative values move up, positive values move down; it grows each
     * non-spawning frame and is zeroed on landing or object hit.
     */
    public int dragDelta;
    public boolean dead;
    public boolean flying;
    /**
     * While true, updateMovement walks the actor right automatically, tile collision is skipped,
     * and scrolling treats the walk-in specially until walkInEndX is reached.
     */
    public boolean spawning;
    public boolean landed;
    /**
     * Gate for player control; setHeld refuses true while spawning, flying or busy.
     */
    private boolean held;
    /**
     * While true the movement and jump input block of updateMovement is skipped; tutorial zones
     * set it and special activations clear it.
     */
    private boolean actionLocked;
    /**
     * Result of the last moveHorizontally: -1 by default, 0 when an object hit snapped the y, 1
     * when falling with no ground below.
     */
    public int moveResult;
    public boolean facingRight;
    /**
     * Set by startDrag and when a downward move finds no ground, cleared on landing or object hit,
     * so it is true while the actor moves vertically.
     */
    public boolean charging;
    public boolean ducking;
    public boolean crouching;
    public boolean attacked;
    public boolean airborne;
    /**
     * Aim pose from 0 to 6 used to pick animation clips and target bands; values 5 and up block
     * tryAttack and make setNextAction apply at once.
     */
    public int aimState;
    /**
     * Pose aimState moves toward by one value per frame inside updateMovement.
     */
    public int targetState;
    /**
     * Shot cooldown; it only counts down while not negative, and resetAction queues a shot only
     * after it has gone below zero.
     */
    public int cooldown;
    /**
     * Repeat-fire counter: while positive and flag 16416 is not triggered, odd values queue
     * another shot and each frame lowers it by one.
     */
    public int frameTimer;
    public int blinkPhase;
    /**
     * Blink time from setPhase; while positive and not idle, paintSprite skips every frame where
     * the value is even.
     */
    public int phaseTimer;
    /**
     * Counts down in tickRecovery; reaching zero leads to respawn.
     */
    public int recoverTimer;
    /**
     * Shot type waiting to be fired, or -1 when none is queued.
     */
    private int pendingAction;
    /**
     * -1 is neutral; tryAttack and resetAction set 0, 2 or 3, and 2 makes updateMovement deal
     * contact damage each frame.
     */
    public int direction;
    public int[] spritePos;
    public Animator sprite;
    /**
     * Clip last started by selectAnimation, or -1 so the next selection always plays.
     */
    private int currentAnim;
    /**
     * While true selectAnimation refuses to switch clips; updateAnimation clears it when the clip
     * ends.
     */
    private boolean animLocked;
    /**
     * Loop flag and action of the last setAction call, replayed whenever aimState or direction
     * changes or a looping clip ends.
     */
    private boolean lastHeld;
    private int lastMoveAction;
    /**
     * Set by hasNearbyTarget on the final stage; 10 equals 0xA and 640 equals 0x280, the two masks
     * updateMovement tests to force an aim change.
     */
    private int hitFlags;

    /**
     * Returns zero, so adding it leaves every world x unchanged.
     */
    public static int getBaseOffset() { return 0; }

    public final int getScrollX() { return ((Battlefield) world).scrollX; }

    public final int getScreenX() { return posX + getBaseOffset(); }

    /**
     * Lifts the point 16 whole pixels above posY.
     */
    public final int getScreenY() { return posY + FixedMath.intToFixed(-16); }

    public static int getShiftOffset() { return -FixedMath.fixedToInt(20); }

    /**
     * Order matters: initPlayer creates the sprite before setAction uses it, and spritePos must
     * exist before updateMovement writes bounds into it.
     */
    public final void reset() {
        resetDirection();

        // Starts the walk-in left of the view: a scaled 30 units before the scroll position.
        posX = ScaledCanvas.scaleFixed(-30) + getScrollX();
        // Places the actor on the highest ground surface found at the scroll column, with no row
        // offset.
        posY = findGroundY(getScrollX(), 0);
        dragDelta = 0;
        prevDrag = 0;
        initPlayer();

        spawning = true;
        flying = false;
        landed = false;
        charging = false;
        ducking = false;
        crouching = false;
        // Spawning plus setAction(0) here leaves the actor standing until updateMovement starts
        // the automatic walk.
        airborne = true;
        spritePos = Rect.newRect();

        setAction(0, true);

        hitFlags = 0;
    }

    /**
     * Restores the per-life state; setDirection(-1) already forces aimState to 2 through
     * setNextAction before it is assigned again below.
     */
    public final void initPlayer() {
        // Must run first, because setDirection below reaches applyAction, which reads the sprite's
        // animation.
        sprite = new Animator(world.images[23], 0, true);
        facingRight = true;

        currentAnim = -1;
        animLocked = false;
        lastHeld = false;
        lastMoveAction = 0;
        setDirection(-1);

        setPhase(0);

        dead = false;
        attacked = false;
        recoverTimer = 0;
        pendingAction = -1;
        // Pose 2 is the neutral aim that selectAnimation pairs with direction -1 for the looping
        // base clips.
        aimState = 2;
        targetState = aimState;
        resetFrameCounter();

        setHeld(false);
        actionLocked = false;

        frameIndices = new short[] {
                (short) 61, (short) 62, (short) 63
        };
    }

    /**
     * A request for control is turned into false while spawning, flying or busy; a request for
     * false always goes through.
     */
    public final void setHeld(boolean held) {
        if (held) {
            if (spawning || flying || this.busy) {
                held = false;
            }
        }
        this.held = held;
    }

    /**
     * Blink: with phaseTimer 12 the sprite is hidden, with 11 it is drawn, so it flickers every
     * other frame until the timer runs out.
     */
    public final void paintSprite(Graphics g) {
        if (!isIdle()) {
            if (phaseTimer > 0) {
                if (phaseTimer % 2 < 1) {
                    return;
                }
            }
        }
        int screenX = FixedMath.fixedToInt(posX) - FixedMath.fixedToInt(getScrollX());
        int screenY = FixedMath.fixedToInt(posY);
        // Mirror mode 2 draws the frame flipped when facing left.
        sprite.paint(g, screenX, screenY, facingRight ? 0 : 2);
    }

    /**
     * Returns the scroll amount produced by moveHorizontally, or 0 when idle, where it only
     * advances the clip and restarts standing once the clip ends.
     */
    public final int updateMovement(int delay, boolean clampEdge) {
        int moveX = 0;
        int prevDirection = direction;

        if (isIdle()) {
            if (updateAnimation()) {
                setAction(0, true);
            }
            return 0;
        }

        updateAnimation();

        // Starts clip 40 once after death, and only when not moving vertically; the attacked flag
        // keeps it from restarting, and updateAnimation starts phase 1 when it ends.
        if (dead) {
            if (!charging) {
                if (!attacked) {
                    sprite.setAnimation(40);
                    attacked = true;
                }
            }
        }

        tickTimer();

        // Stops counting once below zero, which is the state resetAction needs before it queues a
        // shot.
        if (cooldown >= 0) {
            cooldown -= ScaledCanvas.one();
        }

        boolean bonus = world.hasBonus;
        boolean hasTarget = false;

        int actionChanged = 0;
        int cooldownTick = 0;
        boolean aiming = false;

        // Without control, during the walk-in or while flying and not typing, the actor walks
        // right at a fixed scaled speed.
        if (!held && !dead && !isIdle() && (spawning || (flying && !world.isTyping()))) {
            moveX = ScaledCanvas.identityAlt(ScaledCanvas.scale120(20480));
            facingRight = true;
            setAction(1, true);
        } else if (held && this.isTriggered(511999)) {
            if (!this.busy) {
                if (!dead) {
                    aiming = true;
                    if (world.ready) {
                        if (!bonus) {
                            hasTarget = hasNearbyTarget(false);
                        }
                    }
                }
            }
        } else {
            // Neither spawning nor in control: return to standing if grounded and alive, but
            // auto-targeting still runs.
            if (!charging) {
                if (!dead) {
                    setAction(0, true);
                }
            }
            crouching = false;
            if (world.ready) {
                if (!bonus) {
                    hasTarget = hasNearbyTarget(false);
                }
            }
        }

        if (aiming || hasTarget) {
            // Flag 1 gives the charged attack and takes precedence over all aim changes this
            // frame.
            if (this.isAnyPressed(1) && !this.intersects(1L)) {
                tryAttack(true);
                if (world.hasBonus) {
                    activateSpecialB();
                }
            } else {
                // A found target fires a normal shot even without the fire flag.
                if ((this.isTriggered(16416) && !this.intersects(16416L)) || hasTarget) {
                    tryAttack(false);

                    if (world.hasBonus) {
                        activateSpecialC();
                    }
                }

                // Flags 2 or 8, or hitFlags from the final-stage goal, aim toward pose 0; facing
                // becomes right only when flag 8 is the one triggered.
                if ((this.isTriggered(2) && !this.intersects(2L))
                        || (this.isTriggered(8) && !this.intersects(8L))
                        || (hitFlags & 0xA) != 0) {
                    facingRight = this.isTriggered(8) && !this.intersects(8L);
                    tryAttack(false);
                    actionChanged = 1;
                    // Slots 2 and 3 jump straight to the new pose; other slots let aimState step
                    // toward it over the next frames.
                    if (this.currentSlot == 2 || this.currentSlot == 3) {
                        setNextAction(0, true);
                    } else {
                        setNextAction(0, false);
                    }
                    crouching = false;
                } else if ((this.isTriggered(128) && !this.intersects(128L))
                        || (this.isTriggered(512) && !this.intersects(512L))
                        || (hitFlags & 0x280) != 0) {
                    facingRight = this.isTriggered(512) && !this.intersects(512L);
                    tryAttack(false);
                    actionChanged = 1;
                    if (this.currentSlot == 2 || this.currentSlot == 3) {
                        setNextAction(4, true);
                    } else {
                        setNextAction(4, false);
                    }
                }
            }
        }

        if (world.hasBonus) {
            updateSkills();
        }

        // Steps aimState by one; each step re-selects the clip through applyAction. A pending
        // repeat shot is queued here and cooldownTick stops the later block from lowering
        // frameTimer a second time this frame.
        if (aimState != targetState) {
            if (aimState > targetState) {
                applyAction(aimState - 1);
            } else {
                applyAction(aimState + 1);
            }

            if (frameTimer > 0) {
                if (!this.isTriggered(16416)) {
                    resetAction();
                    frameTimer--;
                    cooldownTick = 1;
                }
            }
        }

        // Jump, duck and walk input is read only with control and when no tutorial step has locked
        // it.
        if (aiming && !actionLocked) {
            if (this.isTriggered(32772) && !this.intersects(32772L)) {
                // A negative drag gives an upward start speed; startDrag ignores it while already
                // airborne.
                startDrag(false, ScaledCanvas.scale120(-65536));
                if (world.hasBonus) {
                    if (!world.isTutorialStepDone(3)) {
                        if (world.isBonusHeld(1)) {
                            world.pressBonus(-1, 0);
                            world.unlock(3);
                        }
                    }
                }
            }

            // In the air this flag aims down into pose 4 at once; on the ground it starts a duck.
            if (this.isTriggered(65792) && !this.intersects(65792L)) {
                if (charging) {
                    actionChanged = 1;
                    setNextAction(4, true);
                } else {
                    beginDuck();
                }
            } else {
                crouching = false;
            }

            // Walking left; while crouched and not yet ducking it crawls with action 5 at a slower
            // speed, and once ducking it stays still in pose 4.
            if (this.isTriggered(131088) && !this.intersects(131088L)) {
                moveX = ScaledCanvas.identityAlt(ScaledCanvas.scale120(-20480));
                facingRight = false;
                if (!charging) {
                    if (crouching) {
                        if (!ducking) {
                            setAction(5, true);
                            moveX = ScaledCanvas.identityAlt(ScaledCanvas.scale120(-8192));
                        } else {
                            setAction(4, true);
                            moveX = 0;
                        }
                    } else {
                        // Coming from another action clears the clip lock so the walk clip can
                        // replace a locked one.
                        if (lastMoveAction != 1) {
                            animLocked = false;
                        }
                        setAction(1, true);
                    }
                }
            } else if (this.isTriggered(262208) && !this.intersects(262208L)) {
                if (world.hasBonus) {
                    activateSpecialA();
                }
                moveX = ScaledCanvas.identityAlt(ScaledCanvas.scale120(20480));
                facingRight = true;
                if (!charging) {
                    if (crouching) {
                        if (!ducking) {
                            setAction(5, true);
                            moveX = ScaledCanvas.identityAlt(ScaledCanvas.scale120(8192));
                        } else {
                            setAction(4, true);
                            moveX = 0;
                        }
                    } else {
                        if (lastMoveAction != 1) {
                            animLocked = false;
                        }
                        setAction(1, true);
                    }
                }
            } else {
                // No horizontal input: stand when grounded, or keep the crouch pose.
                if (!charging && !crouching) {
                    setAction(0, true);
                } else if (crouching) {
                    setAction(4, true);
                }
            }
        }

        // Repeat fire: frameTimer 6 queues shots at 5, 3 and 1 and reaches 0 after six frames,
        // each queue still needing a negative cooldown.
        if (frameTimer > 0) {
            if (!this.isTriggered(16416)) {
                if (cooldownTick == 0) {
                    if ((frameTimer & 1) == 1) {
                        resetAction();
                    }
                    frameTimer--;
                }
            }
        }

        // Pose-5 contact attack keeps damaging whatever overlaps the hit box every frame.
        if (direction == 2) {
            checkCollision(true);
        }

        // Unless an aim change fired this frame, the target pose falls back to neutral 2, so the
        // aim relaxes over the next frames.
        if (actionChanged == 0 || aimState >= 5) {
            setNextAction(2, false);
        }

        if (direction != prevDirection) {
            selectAnimation(lastMoveAction, lastHeld, false);
        }

        // The box is tested at the intended new x, posX plus moveX, so moveHorizontally can stop a
        // move into a blocking enemy before it happens.
        sprite.getBounds(spritePos, facingRight ? 0 : 2);
        spritePos[0] += FixedMath.fixedToInt(posX + moveX + getBaseOffset());
        spritePos[1] += FixedMath.fixedToInt(posY);

        int result = moveHorizontally(moveX, delay, true, spritePos, clampEdge);
        // Runs after the move so a shot starts from the updated posX.
        updateProjectile();

        // Falling with no ground switches to action 3 unless dead.
        if (moveResult == 1) {
            if (!dead) {
                setAction(3, false);
            }
        }
        return result;
    }

    /**
     * Runs only after tutorial step 2 and before step 0, pressing bonus 5 and then bonus 3 and
     * unlocking steps 0 and 1.
     */
    public final void activateSpecialA() {
        if (!world.isTutorialStepDone(0) && world.isTutorialStepDone(2)) {
            world.pressBonus(5, 2000);
            world.unlock(0);
            world.pressBonus(3, 2000);
            world.unlock(1);
        }
    }

    /**
     * Step 10 completes only while bonus 9 is held; it releases the action lock and clears input
     * states.
     */
    public final void activateSpecialB() {
        if (!world.isTutorialStepDone(10)) {
            if (world.isBonusHeld(9)) {
                world.unlock(10);
                world.pressBonus(-1, 0);
                actionLocked = false;
                world.lock(11);
                this.clearStates();
            }
        }
    }

    /**
     * Completes step 2 on the first normal attack, then masks input with 17067.
     */
    public final void activateSpecialC() {
        if (!world.isTutorialStepDone(2)) {
            world.pressBonus(-1, 0);
            world.unlock(2);
            world.pressBonus(5, 2147473647);
            actionLocked = false;
            this.setMask(17067L);
        }
    }

    /**
     * Each step is checked in order every frame and needs its own held bonus and active object;
     * steps 5 and 8 also need steps 4 and 7. Completing one presses a new bonus and calls the long
     * overload of setHeld on InputState, not this class's setHeld(boolean).
     */
    public final void updateSkills() {
        if (!world.isTutorialStepDone(4)) {
            if (world.isBonusHeld(2)) {
                if (this.isTriggered(8)) {
                    if (!this.intersects(8L)) {
                        world.unlock(4);
                        world.pressBonus(-1, 0);
                        world.pressBonus(10, -2147473647);
                        world.stepKonami();
                        ((InputState) this).setHeld(8L);
                    }
                }
            }
        }

        // Can complete in the same frame step 4 completed above.
        if (world.isTutorialStepDone(4)) {
            if (!world.isTutorialStepDone(5)) {
                if (world.isObjectActive(14)) {
                    world.unlock(5);
                    world.pressBonus(-1, 0);
                    world.pressBonus(0, -2147473647);
                    world.stepKonami();
                    ((InputState) this).setHeld(2L);
                }
            }
        }

        if (!world.isTutorialStepDone(6)) {
            if (world.isBonusHeld(0)) {
                if (world.isObjectActive(13)) {
                    world.unlock(6);
                    world.pressBonus(-1, 0);
                    world.pressBonus(8, -2147473647);
                    world.stepKonami();
                    ((InputState) this).setHeld(512L);
                }
            }
        }

        if (!world.isTutorialStepDone(7)) {
            if (world.isBonusHeld(8)) {
                if (world.isObjectActive(12)) {
                    world.unlock(7);
                    world.pressBonus(-1, 0);
                    world.pressBonus(11, -2147473647);
                    world.stepKonami();
                    ((InputState) this).setHeld(512L);
                }
            }
        }

        if (world.isTutorialStepDone(7)) {
            if (!world.isTutorialStepDone(8)) {
                if (world.isObjectActive(11)) {
                    world.unlock(8);
                    world.pressBonus(-1, 0);
                    world.pressBonus(6, -2147473647);
                    world.stepKonami();
                    ((InputState) this).setHeld(128L);
                }
            }
        }

        // Last step here: releases the lock, clears and masks input, and starts a world timer of
        // 1000.
        if (!world.isTutorialStepDone(9)) {
            if (world.isBonusHeld(6)) {
                if (world.isObjectActive(10)) {
                    world.unlock(9);
                    world.pressBonus(-1, 0);
                    actionLocked = false;
                    this.clearStates();
                    this.setMask(17067L);
                    world.setTimer(true, 1000);
                }
            }
        }
    }

    // Angles are fixed point: 25735 is a full turn
    public final boolean hasNearbyTarget(boolean probe) {
        int i;
        int angle;
        for (i = 0; i < world.entityCount; i++) {
            if (world.entities[i] != null) {
                if (world.entities[i].isLive()) {
                    if (world.entities[i].vars[55] != 1) {
                        if (probe) {
                            return true;
                        } else {
                            // vars[14] and vars[15] are subtracted from posX and posY, so they are
                            // used as the entity's x and y in the same units.
                            angle = FixedMath.angleBetween(world.entities[i].vars[14] - posX, world.entities[i].vars[15] - posY);
                            if (aimState == 0) {
                                // Pose 0 accepts the band around a quarter turn, about 6433 of
                                // 25735; pose 4 accepts the band around three quarters, about
                                // 19301.
                                if (4825 < angle && angle < 8041) {
                                    return true;
                                }
                            } else if (aimState == 4) {
                                if (17692 < angle && angle < 20908) {
                                    return true;
                                }
                            } else {
                                // Other poses accept a forward band: facing right it spans the
                                // zero angle, wrapping from 20908 through 25735 to 4825; facing
                                // left it is the band around half a turn.
                                if (facingRight) {
                                    if ((0 <= angle && angle < 4825) || (20908 < angle && angle <= 25735)) {
                                        return true;
                                    }
                                } else {
                                    if (8041 < angle && angle < 17692) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Overlap with the hit box counts as a target and leaves hitFlags as it was; only a miss
        // clears them.
        if (checkCollision(false)) {
            return true;
        } else {
            hitFlags = 0;
            if (world.isFinalStage(world.position)) {
                if (!this.busy) {
                    if (probe) {
                        return true;
                    } else {
                        // Goal cell 1 always asks for pose 4.
                        if (Battlefield.toCell(world.position) == 1) {
                            hitFlags = 640;
                            return true;
                        }
                        // Angle from the actor to the goal picks hitFlags 10 for the quarter-turn
                        // band and 640 for the three-quarter band, which updateMovement turns into
                        // aim changes.
                        angle = FixedMath.angleBetween(world.goalX - posX, world.goalY - posY);
                        if (4825 < angle && angle < 8041) {
                            hitFlags = 10;
                            return true;
                        } else if (17692 < angle && angle < 20908) {
                            hitFlags = 640;
                            return true;
                        } else if (world.goalX - world.goalWidth / 2 < posX
                                && world.goalX + world.goalWidth / 2 > posX) {
                            return true;
                        } else if (facingRight) {
                            if ((0 <= angle && angle < 4825) || (20908 < angle && angle <= 25735)) {
                                return true;
                            }
                        } else {
                            if (8041 < angle && angle < 17692) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Works in stages: object hit, enemy blocking, sub-stepped tile movement, landing check, view
     * scrolling and gravity. It writes posX and posY and returns the scroll amount; ramming with
     * collide false can end it early with 0.
     */
    public final int moveHorizontally(int dx, int delay, boolean collide, int[] box, boolean clampEdge) {
        moveResult = -1;
        int curX = posX;
        int curY = posY;

        if (collide) {
            int hitY;
            // -858993460 marks that no object was hit
            if ((hitY = world.checkObjectHit(curX + getBaseOffset(), curY, dx, ScaledCanvas.identityAlt((dragDelta + prevDrag) / 2))) != -858993460) {
                curY = hitY;
                dragDelta = 0;
                prevDrag = 0;
                moveResult = 0;
                charging = false;
            }
        }

        for (int idx = 0; idx < world.entityCount; idx++) {
            Enemy3 target;
            if ((target = world.entities[idx]) != null && target.isLive()) {
                if (target.vars[55] != 1) {
                    // Only entity types whose bit is set in mask 0x12EC0 block movement.
                    if ((1L << target.getType() & 0x12EC0L) != 0L) {
                        if (Rect.intersects(box, target.getRect())) {
                            // Blocks only motion toward the enemy, so the actor can always walk
                            // away from an overlap; the first match ends the search.
                            if ((dx < 0 && target.vars[14] < posX + getBaseOffset()) || (dx > 0 && target.vars[14] > posX + getBaseOffset())) {
                                dx = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // During the walk-in, tiles and gravity are ignored and x simply advances by dx.
        if (!spawning) {
            if (clampEdge) {
                // Refuses any step that would pass 120 pixels beyond the scroll position.
                if (curX + dx > getScrollX() + FixedMath.intToFixed(120)) {
                    dx = 0;
                }
            }
            int fallSpeed = ScaledCanvas.identityAlt((dragDelta + prevDrag) / 2);
            // Movement is split into sub-steps so fast motion cannot jump over a cell; integer
            // division drops the remainder, so dx 10 in 3 steps moves 3 per step, 9 in all.
            int steps = PlayerState.levelNumber(dx, fallSpeed);
            int stepX = dx / steps;
            int stepY = fallSpeed / steps;
            int tileX = PlayerState.shiftFixedDown(curX + getBaseOffset());
            int tileY = PlayerState.fixedFloor(curY);
            int cellX = tileX;
            boolean blocked = false;

            for (int step = 0; step < steps; step++) {
                // After a wall hit, later sub-steps keep x fixed but still apply the vertical
                // step.
                if (!blocked) {
                    // The actor can never move left of the scroll position.
                    if ((curX += stepX) < getScrollX()) {
                        curX = getScrollX();
                    }
                    cellX = PlayerState.shiftFixedDown(curX + getBaseOffset());
                }

                int cellY;
                int floor;
                // Stop on a solid cell when moving down
                if ((cellY = PlayerState.fixedFloor(curY += stepY)) - tileY > 0
                        && (floor = world.getRowCell(cellX, cellY)) >= 20
                        && (floor < 40 || world.lastSpawnIndex >= 0)) {
                    curY = PlayerState.floorToFixed(cellY) - 1;
                    cellY--;
                }

                if (tileX != cellX) {
                    int wall = world.getRowCell(cellX, cellY);

                    if (cellX - tileX > 0) {
                        // Cells 20 and 26, plus 40 when lastSpawnIndex is not negative, are walls;
                        // moving right snaps to the last unit of the current column.
                        if (wall == 20 || wall == 26 || (world.lastSpawnIndex >= 0 && wall == 40)) {
                            curX = PlayerState.shiftFixedUp(tileX + 1) - 1 - getBaseOffset();
                            cellX = tileX;
                            blocked = true;
                            // With ramming and no collision pass, the wall contact commits x,
                            // dismisses the world state and stops at once.
                            if (!collide && world.ramming) {
                                posX = curX;
                                world.dismiss();
                                return 0;
                            }
                        }
                    } else if (wall == 20 || wall == 26 || (world.lastSpawnIndex >= 0 && wall == 40)) {
                        // Moving left snaps to the first unit plus one of the current column.
                        curX = PlayerState.shiftFixedUp(tileX) + 1 - getBaseOffset();
                        cellX = tileX;
                        blocked = true;
                        if (!collide && world.ramming) {
                            posX = curX;
                            world.dismiss();
                            return 0;
                        }
                    }

                    // Climb up a step until a free cell is found
                    if (wall == 21 || wall == 27 || (world.lastSpawnIndex >= 0 && wall == 41)) {
                        if (world.lastSpawnIndex >= 0) {
                            for (int row = cellY - 1; row >= 0; row--) {
                                if (world.getRowCell(cellX, row) == 0) {
                                    curY = PlayerState.floorToFixed(row + 1) - 1;
                                    cellY = row;
                                    break;
                                }
                            }
                        } else {
                            for (int row = cellY - 1; row >= 0; row--) {
                                int cell;
                                // Without lastSpawnIndex, cells 40 and 27 also count as free when
                                // climbing.
                                if ((cell = world.getRowCell(cellX, row)) == 0 || cell == 40 || cell == 27) {
                                    curY = PlayerState.floorToFixed(row + 1) - 1;
                                    cellY = row;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The next sub-step compares against this step's cell to detect row and column
                // changes.
                tileX = cellX;
                tileY = cellY;
            }

            // Only while falling: looks one and then two rows below the final cell. Cells under 20
            // are skipped, 20 to 39 are ground, and 40 and up are ground only when lastSpawnIndex
            // is not negative.
            if (dragDelta > 0) {
                boolean onGround = false;
                int cell;

                for (int below = 1; below <= 2; below++) {
                    if ((cell = world.getRowCell(tileX, tileY + below)) < 20) {
                        continue;
                    } else if (cell < 40) {
                        dragDelta = 0;
                        curY = PlayerState.floorToFixed(tileY + 1) - 1;
                        if (collide) {
                            if (charging) {
                                charging = false;
                                if (!isInVehicle()) {
                                    // Landing returns the aim to neutral and ends repeat fire,
                                    // except inside a vehicle.
                                    setNextAction(2, true);
                                    frameTimer = 0;
                                }
                            }
                        }
                        onGround = true;
                        break;
                    } else if (world.lastSpawnIndex >= 0) {
                        dragDelta = 0;
                        curY = PlayerState.floorToFixed(tileY + 1) - 1;
                        if (collide) {
                            if (charging) {
                                charging = false;
                                if (!isInVehicle()) {
                                    setNextAction(2, true);
                                    frameTimer = 0;
                                }
                            }
                        }
                        onGround = true;
                        break;
                    }
                }

                // No ground within two rows starts the fall, but an object hit earlier this call,
                // which set moveResult 0, takes precedence.
                if (!onGround) {
                    if (collide) {
                        if (moveResult == -1) {
                            charging = true;
                            moveResult = 1;
                        }
                    }
                } else {
                    airborne = true;
                }
            }
        } else {
            curX += dx;
        }
        int scrolled = 0;
        int pushed = 0;

        posX = curX;
        posY = curY;

        if (collide) {
            // Scrolling works in view offsets: offsetX is the x relative to the scroll, and
            // scrolled is how far the view should move.
            int offsetX = posX - getScrollX();
            checkZones();
            if (dx > 0) {
                if (spawning) {
                    // During the walk-in, the overshoot past scrollOffset is handed to
                    // processEvents and the actor is held at scrollOffset.
                    if (offsetX > world.scrollOffset) {
                        int excess = offsetX - world.scrollOffset;
                        offsetX = world.scrollOffset;
                        scrolled = world.processEvents(excess);
                    }

                    // The walk-in ends when the held position reaches walkInEndX; control is then
                    // given, and the tutorial may lock actions at once.
                    if (offsetX + ((Battlefield) world).scrollX >= world.walkInEndX) {
                        spawning = false;
                        setHeld(true);

                        if (world.hasBonus) {
                            if (!world.isTutorialStepDone(2)) {
                                world.pressBonus(4, 2147473647);
                                world.unlock(11);
                                actionLocked = true;
                                ((InputState) this).setHeld(16416L);
                            }
                        }
                    }
                } else {
                    if (flying) {
                        // While flying the actor stops 120 pixels plus a scaled 32 into the view
                        // and sets landed.
                        if (offsetX >= FixedMath.intToFixed(120) + ScaledCanvas.scaleFixed(32)) {
                            offsetX = FixedMath.intToFixed(120) + ScaledCanvas.scaleFixed(32);
                            landed = true;
                        }
                    } else if (world.eventTime < 0 || ((Battlefield) world).scrollX < world.eventTime) {
                        if (offsetX > world.scrollOffset) {
                            int newOffset;
                            if (offsetX - world.scrollOffset > ScaledCanvas.scaleFixed(4)) {
                                pushed = ScaledCanvas.scaleFixed(4);
                                newOffset = offsetX - pushed;
                            } else {
                                pushed = offsetX - world.scrollOffset;
                                newOffset = world.scrollOffset;
                            }
                            offsetX = newOffset;
                            scrolled = world.processEvents(pushed);
                        }
                    } else {
                        // Past eventTime the view no longer follows and the actor is held at 120
                        // pixels.
                        if (offsetX > FixedMath.intToFixed(120)) {
                            offsetX = FixedMath.intToFixed(120);
                        }
                    }
                }
            } else if (dx < 0) {
                // Moving left after eventStart scrolls back, but never so far that scrollX would
                // drop below eventStart.
                if (world.eventStart >= 0 && ((Battlefield) world).scrollX > world.eventStart) {
                    if (offsetX < world.scrollOffset) {
                        scrolled = offsetX - world.scrollOffset;
                        if (((Battlefield) world).scrollX + scrolled < world.eventStart) {
                            scrolled = world.eventStart - ((Battlefield) world).scrollX;
                            offsetX = world.scrollOffset - scrolled;
                        } else {
                            offsetX = world.scrollOffset;
                        }
                    }
                } else {
                    // Otherwise the actor cannot leave the left edge of the view.
                    if (offsetX < 0) {
                        offsetX = 0;
                    }
                }
            }
            // With no event time, any overshoot is scrolled by at most maxScroll: excess 5 with
            // maxScroll 12 gives 5/12 = 0, so scrolled is 5%12 = 5; an excess of 12 or more gives
            // 12. This overrides scrolled from the branches above.
            if (world.eventTime < 0) {
                if (offsetX > world.scrollOffset) {
                    int excess = offsetX - world.scrollOffset;

                    int maxScroll = ScaledCanvas.identityAlt(ScaledCanvas.scale120(49152));
                    scrolled = excess / maxScroll > 0 ? maxScroll : excess % maxScroll;

                    offsetX -= scrolled - pushed;
                }
            }

            // Adds scrolled back in so the world x includes the amount handed to scrolling this
            // frame.
            posX = offsetX + getScrollX() + scrolled;
        }

        // Gravity: the old speed is kept for averaging, the speed grows by a scaled 12288 each
        // frame and is capped, but not during the walk-in.
        if (!spawning) {
            prevDrag = dragDelta;
            dragDelta += ScaledCanvas.identityAlt(world.scaleHalf(12288));

            if (dragDelta > world.scaleHalfAlt(73728)) {
                dragDelta = world.scaleHalfAlt(73728);
            }
        }
        return scrolled;
    }

    /**
     * Three tutorial zones keyed on world x: 112 to 136 pixels toggles bonus 1, 160 to 168 pixels
     * at or above y 72 starts step 7, and 232 to 240 pixels starts step 10.
     */
    private final void checkZones() {
        if (world.hasBonus) {
            if (!world.isTutorialStepDone(3)) {
                if (world.isBonusHeld(-1) || world.isBonusHeld(1)) {
                    if (posX >= FixedMath.intToFixed(112) && posX <= FixedMath.intToFixed(136)) {
                        if (!world.isBonusHeld(1)) {
                            world.pressBonus(-1, 0);
                            world.pressBonus(1, 2147473647);
                        }
                    } else if (world.isBonusHeld(1)) {
                        world.pressBonus(-1, 0);
                    }
                }
            }
        }

        if (world.hasBonus) {
            if (!world.isTutorialStepDone(7)) {
                if (posX >= FixedMath.intToFixed(160) && posX <= FixedMath.intToFixed(168) && FixedMath.fixedToInt(posY) <= 72) {
                    // The lock makes each zone fire once; it also stops movement input until a
                    // special activation clears it.
                    if (!actionLocked) {
                        actionLocked = true;
                        world.pressBonus(-1, 0);
                        world.pressBonus(2, 2147473647);
                        world.stepKonami();
                        ((InputState) this).setHeld(8L);
                    }
                }
            }
        }

        if (world.hasBonus) {
            if (!world.isTutorialStepDone(10)) {
                if (posX >= FixedMath.intToFixed(232) && posX <= FixedMath.intToFixed(240)) {
                    if (!actionLocked) {
                        actionLocked = true;
                        world.pressBonus(-1, 0);
                        world.pressBonus(9, 2147473647);
                        ((InputState) this).setHeld(1L);
                    }
                }
            }
        }
    }

    /**
     * Ignored when dead, or when already in the air unless forced. Both speeds are set, so the
     * first averaged step equals drag.
     */
    public final void startDrag(boolean force, int drag) {
        if (dead || (!force && charging)) {
            return;
        }
        dragDelta = drag;
        prevDrag = dragDelta;

        if (!charging) {
            charging = true;
            crouching = false;
        }
        setAction(2, false);
    }

    /**
     * Only starts from standing on the ground: it sets neutral aim at once and plays the duck clip
     * without looping.
     */
    private final void beginDuck() {
        if (!crouching) {
            if (!charging) {
                crouching = true;
                frameTimer = 0;
                setNextAction(2, true);
                setAction(4, false);
            }
        }
    }

    /**
     * Ignored when dead so the death clip is not replaced; the stored action and loop flag let
     * applyAction and updateAnimation replay it.
     */
    private void setAction(int action, boolean loop) {
        if (dead) {
            return;
        }
        lastMoveAction = action;
        lastHeld = loop;
        selectAnimation(action, loop, false);
    }

    /**
     * Maps the action and aimState to a clip. Neutral direction with pose 2 (or 0 for actions 0
     * and 1) uses looping base clips; any other case plays a non-looping clip and locks it until
     * it ends.
     */
    private void selectAnimation(int action, boolean loop, boolean adjust) {
        int anim = -1;
        int lastAnim = -1;
        boolean locked = false;
        switch (action) {
            case 0:
                if (direction == -1 && (aimState == 2 || aimState == 0)) {
                    anim = (aimState == 2) ? 2 : 1;
                } else {
                    loop = false;
                    locked = true;
                    if (aimState == 0) anim = 4;
                    if (aimState == 1) anim = 5;
                    if (aimState == 2) anim = 6;
                    if (aimState == 3) anim = 7;
                    if (aimState == 4) anim = 8;
                    if (aimState == 5) anim = 3;
                    if (aimState == 6) anim = 9;
                }
                break;

            case 1:
                if (direction == -1 && (aimState == 2 || aimState == 0)) {
                    anim = (aimState == 2) ? 10 : 10;
                } else {
                    loop = false;
                    locked = true;
                    // A lastAnim value gives findAnimationFrame a range of clips to pick the best
                    // match from, for example 11 to 13 for pose 0.
                    if (aimState == 0) { anim = 11; lastAnim = 13; }
                    if (aimState == 1) anim = 14;
                    if (aimState == 2) { anim = 15; lastAnim = 17; }
                    if (aimState == 3) anim = 18;
                    if (aimState == 4) anim = 18;
                    if (aimState == 5) { anim = 22; lastAnim = 24; }
                    if (aimState == 6) { anim = 19; lastAnim = 21; }
                }
                break;

            case 2:
            case 3:
                if (direction == -1 && aimState == 2) {
                    anim = 38;
                } else {
                    loop = false;
                    locked = true;
                    if (aimState == 0) anim = 30;
                    if (aimState == 1) anim = 31;
                    if (aimState == 2) anim = 32;
                    if (aimState == 3) anim = 33;
                    if (aimState == 4) anim = 34;
                    if (aimState == 5) { anim = 35; lastAnim = 36; }
                    if (aimState == 6) anim = 37;
                }
                break;

            case 4:
                if (direction != -1 || aimState != 2) {
                    loop = false;
                    locked = true;
                    if (aimState == 5) {
                        anim = 25;
                    } else if (aimState == 6) {
                        anim = 29;
                    } else if (ducking) {
                        anim = 28;
                    } else {
                        anim = 26;
                    }
                } else {
                    anim = 26;
                }
                break;

            case 5:
                anim = 27;
                break;
        }

        if (anim >= 0) {
            // The same clip is never restarted, and a locked clip blocks any change.
            if (anim != currentAnim) {
                if (!animLocked) {
                    currentAnim = anim;
                    animLocked = locked;
                    // Walking, jumping and falling continue from a matching frame found by
                    // findAnimationFrame instead of starting at frame 0.
                    if (action == 1 || action == 2 || action == 3) {
                        int packed;
                        int foundAnim = (packed = findAnimationFrame(sprite, anim, lastAnim, adjust, frameIndices, 0)) >> 16;
                        int entry = packed & 0xFFFF;
                        sprite.play(foundAnim, loop ? 1 : 0, entry, true);
                    } else {
                        sprite.play(anim, loop ? 1 : 0, 0, true);
                    }
                }
            }
        }
    }

    /**
     * Packs the chosen clip in the high 16 bits and the start frame in the low 16. The lowest
     * non-negative lookupCell score wins; for clips 11 to 13 scoring 5, -1 and 3, clip 13 with
     * entry 3 gives 851971. No match yields entry 0, and adjust moves one frame on.
     */
    public final int findAnimationFrame(Animator animator, int from, int to, boolean adjust, short[] seq, int nth) {
        int frame = animator.getFrame();
        int best;
        int cand;
        if (to != -1) {
            int score;
            best = 65535;
            for (cand = from; cand <= to; cand++) {
                // lookupCell also receives aimPoint, which other methods here reuse as scratch.
                if ((score = animator.getSprite().lookupCell(seq, frame, cand, this.aimPoint, 0, nth)) >= 0) {
                    if (best > score) {
                        best = score;
                        from = cand;
                    }
                }
            }
        } else {
            best = animator.getSprite().lookupCell(seq, frame, from, this.aimPoint, 0, nth);
        }
        if (best < 0 || best == 65535) {
            best = 0;
        } else if (adjust) {
            best++;
        }
        return from << 16 | best;
    }

    /**
     * Ignored when dead, while blinking, or while the world is locked. When energy runs out it
     * ends repeat fire, drops control and marks death; updateMovement then starts the death clip.
     */
    public final void onHurt(int damage) {
        if (dead) {
            return;
        }
        if (phaseTimer <= 0 && !world.locked) {
            this.spendEnergy(damage);
            if (!this.hasEnergy()) {
                setDirection(-1);
                resetFrameCounter();
                setHeld(false);
                world.tickReload();
                dead = true;
            }
        }
    }

    private void resetDirection() { direction = -1; }

    /**
     * Death forces the neutral direction. Any other direction sets ducking, which makes
     * setNextAction refuse changes while aimState is 5 or more; neutral resets the aim to 2 at
     * once.
     */
    private void setDirection(int direction) {
        if (dead) {
            direction = -1;
        }
        this.direction = direction;
        ducking = true;
        if (this.direction == -1) {
            ducking = false;
            setNextAction(2, true);
        }
    }

    /**
     * When a clip ends, clip state is cleared, a looping action is replayed from the next matching
     * frame, a finished death clip starts blink phase 1, and direction returns to neutral.
     */
    private final boolean updateAnimation() {
        boolean done;
        if (done = sprite.isFinished()) {
            ducking = false;
            currentAnim = -1;
            animLocked = false;
            if (lastHeld) {
                if (!dead) {
                    selectAnimation(lastMoveAction, lastHeld, true);
                }
            }
            animLocked = false;
            if (phaseTimer <= 0) {
                if (sprite.getAnimation() == 40) {
                    setPhase(1);
                }
            }
            resetDirection();
        }
        if (direction == -1) return done;
        return done;
    }

    /**
     * aimPoint is reused as the hit box, so any reader of aimPoint refills it first. When facing
     * left the box is mirrored by setting its x to minus its right edge, then moved to world
     * pixels.
     */
    private boolean checkCollision(boolean apply) {
        int[] hitBox = this.aimPoint;
        sprite.getSprite().matchTileCells(hitBox, 11, 63);
        if (!facingRight) {
            hitBox[0] = -Rect.right(hitBox);
        }
        hitBox[0] += FixedMath.fixedToInt(posX + getBaseOffset());
        hitBox[1] += FixedMath.fixedToInt(posY);

        for (int i = 0; i < world.entityCount; i++) {
            Enemy3 target;
            // Only live entities with vars[55] not 1 and vars[60] not 0 can be hit; with apply,
            // the first one hit takes damage and scores 500 points.
            if ((target = world.entities[i]) != null && target.isLive()
                    && target.vars[55] != 1 && target.vars[60] != 0) {
                if (Rect.intersects(hitBox, target.getRect())) {
                    if (apply) {
                        target.applyDamage(this.costFor(9), 2);
                        world.addPoints(500);
                    }
                    return true;
                }
            }
        }

        // Then the four pickups whose vars[27] is 1; the first overlap returns true either way.
        for (int i = 0; i < 4; i++) {
            if (world.pickups[i].isLive() && world.pickups[i].vars[27] == 1) {
                if (Rect.intersects(hitBox, world.pickups[i].worldBox())) {
                    if (apply) {
                        world.pickups[i].takeDamage(this.costFor(9), 500);
                        return true;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears repeat fire before any other check. A charged attack sets direction 3 and pose 6, but
     * queues shot type 6 only when chargeTime is under 2.
     */
    public final void tryAttack(boolean charged) {
        frameTimer = 0;
        if (dead) return;
        if (aimState >= 5) return;
        if (charged) {
            if (world.bodyHealth <= 0) {
                setDirection(3);
                setNextAction(6, true);
            } else if (world.chargeTime < 2) {
                setDirection(3);
                setNextAction(6, true);
                pendingAction = 6;
            }
            return;
        }
        // Overlap with something hittable switches to the pose-5 contact attack at once.
        if (checkCollision(false)) {
            setNextAction(5, true);
        }
        // In pose 5 no shot is queued; direction 2 makes updateMovement deal contact damage
        // instead.
        if (aimState == 5) {
            frameTimer = 0;
            setDirection(2);
        } else {
            // Slot 1 sets frameTimer to 6, which queues three more shots over the next frames.
            if (world.currentSlot == 1) {
                frameTimer = 6;
            }
            resetAction();
        }
    }

    /**
     * Queues the current slot only while the cooldown is negative, so a held button cannot fire
     * faster than the cooldown.
     */
    private void resetAction() {
        setDirection(0);
        if (cooldown < 0) {
            pendingAction = world.currentSlot;
        }
    }

    private final void updateProjectile() {
        int px, py, angle, slot;
        if (pendingAction < 0) return;

        // Waits, keeping the shot queued, until the current frame carries cell 62, which also
        // fills aimPoint with the muzzle offset.
        if (sprite.getSprite().matchTileCells(this.aimPoint, sprite.getFrame(), 62) == null) return;

        cooldown = ScaledCanvas.identity(world.currentSlotIcon());
        // The muzzle x offset is mirrored when facing left so the shot starts on the correct side.
        px = posX + FixedMath.intToFixed(facingRight ? this.aimPoint[0] : -this.aimPoint[0]);
        py = posY + FixedMath.intToFixed(this.aimPoint[1]);
        angle = computeAngle();

        boolean ok = true;
        // Types 2, 3 and 4 are not fired at angles inside the four listed bands; pendingAction
        // stays set and is tried again next frame.
        if (pendingAction == 4 || pendingAction == 2 || pendingAction == 3) {
            if ((1608 < angle && angle < 4824) || (14472 < angle && angle < 17688)) {
                ok = false;
            } else if ((8040 < angle && angle < 11256) || (20904 < angle && angle < 24120)) {
                ok = false;
            }
        }

        if (ok) {
            // A full projectile pool still clears the queue below, so that shot is lost.
            if ((slot = spawnProjectile(pendingAction, px, py, angle, world.costFor(pendingAction))) >= 0) {
                if (pendingAction == 6) {
                    this.chargeTime++;
                    this.bodyHealth--;
                } else if (this.currentSlot != 0) {
                    if (this.currentSlot != 5) {
                        this.slotAmmo[this.currentSlot]--;

                        if (this.slotAmmo[this.currentSlot] <= 0) {
                            frameTimer = 0;
                            this.switchCount--;

                            world.drawFlags = -1;
                            this.cycleSlot(false);
                        }
                    }
                }
            }
            pendingAction = -1;
        }
    }

    /**
     * Takes the first non-live slot among the first 30 and raises poolHighWater to cover it;
     * returns -1 when all 30 are live.
     */
    public final int spawnProjectile(int type, int x, int y, int angle, int cost) {
        int i, spawnX;

        spawnX = x + getBaseOffset();
        for (i = 0; i < 30; i++) {
            if (!world.projectiles[i].isLive()) {
                world.projectiles[i].launchShot(
                        type,
                        spawnX,
                        y,
                        angle,
                        cost
                );
                world.poolHighWater = Math.max(world.poolHighWater, i + 1);
                return i;
            }
        }

        return -1;
    }

    /**
     * While ducking, a special pose of 5 or more cannot be changed. Otherwise the target is stored
     * and applied at once when forced or when leaving a special pose; else updateMovement steps
     * toward it.
     */
    public final void setNextAction(int nextState, boolean force) {
        if (ducking) {
            if (aimState >= 5) {
                return;
            }
        }
        targetState = nextState;
        if (force || aimState >= 5) {
            applyAction(nextState);
        }
    }

    /**
     * The clip is re-selected only when alive and not idle, so idle clip 0 is left alone.
     */
    private void applyAction(int state) {
        aimState = state;
        if (sprite.getAnimation() != 0) {
            if (!dead) {
                selectAnimation(lastMoveAction, lastHeld, false);
            }
        }
    }

    /**
     * Pose 0 gives 2, pose 4 gives 3, and any other pose gives 1 facing right or 0 facing left.
     */
    public final int getStateCode() {
        if (aimState == 0) {
            return 2;
        } else if (aimState == 4) {
            return 3;
        } else {
            if (facingRight) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Phases 1, 2 and 3 last 12, 36 and 16 ticks; phase 0 clears the timer, and any other value is
     * stored without changing it.
     */
    public final void setPhase(int phase) {
        this.blinkPhase = phase;
        switch (blinkPhase) {
            case 0: phaseTimer = 0; break;
            case 1: phaseTimer = 12; break;
            case 2: phaseTimer = 36; break;
            case 3: phaseTimer = 16; break;
            default: return;
        }
    }

    /**
     * Phase 1 never really ends: at expiry the timer is held at 1 and recoverTimer starts once, so
     * tickRecovery leads to respawn. Phase 2, started by respawn, gives control back on the tick
     * from 31 to 30, the sixth tick after 36.
     */
    public final void tickTimer() {
        if (isIdle()) {
            return;
        }
        if (phaseTimer > 0) {
            int prevTimer = phaseTimer;
            phaseTimer--;
            if (phaseTimer <= 0) {
                switch (blinkPhase) {
                    case 1:
                        phaseTimer = 1;
                        if (recoverTimer == 0) {
                            recoverTimer = ScaledCanvas.identity(12);
                        }
                        break;
                }
                return;
            }
            switch (blinkPhase) {
                case 1:
                    return;
                case 2:
                    if (prevTimer > 30 && phaseTimer <= 30) {
                        setHeld(true);
                    }
                    break;
            }
        }
    }

    /**
     * Returns true when the timer runs out and the world's reload is done; otherwise it respawns
     * and returns false.
     */
    public final boolean tickRecovery(int elapsed) {
        if (recoverTimer > 0) {
            recoverTimer -= ScaledCanvas.one();
            if (recoverTimer <= 0) {
                if (world.reloadDone) {
                    return true;
                }
                respawn();
            }
        }
        return false;
    }

    /**
     * Needs both cells 62 and 61 in the current frame, which fill aimPoint and targetPoint;
     * otherwise the angle stays 0.
     */
    private final int computeAngle() {
        int angle = 0;

        boolean valid = false;
        if (sprite.getSprite().matchTileCells(this.aimPoint, sprite.getFrame(), 62) != null) {
            if (sprite.getSprite().matchTileCells(this.targetPoint, sprite.getFrame(), 61) != null) {
                valid = true;
            }
        }

        if (valid) {
            angle = FixedMath.angleBetween(this.aimPoint[0] - this.targetPoint[0], this.aimPoint[1] - this.targetPoint[1]);
            if (!facingRight) {
                // Mirrors across the vertical axis using half a turn: an angle of 1000 becomes
                // (12867 - 1000 + 25735) % 25735 = 11867.
                angle = (12867 - angle + 25735) % 25735;
            }
        }

        if (world.currentSlot == 1) {
            // Slot 1 adds a random spread of up to 402, wrapped into one turn.
            angle = (angle + RandomUtil.randomUpTo(402) + 25735) % 25735;
        }
        return angle;
    }

    /**
     * Same box that updateMovement computes, but at the current x with no pending move.
     */
    public final void updateSpritePosition() {
        sprite.getBounds(spritePos, facingRight ? 0 : 2);
        spritePos[0] += FixedMath.fixedToInt(posX + getBaseOffset());
        spritePos[1] += FixedMath.fixedToInt(posY);
    }

    /**
     * Clip 0 is the idle clip; while it plays, updateMovement and tickTimer do almost nothing.
     */
    public final boolean isIdle() {
        if (sprite.getAnimation() != 0) return false;
        return true;
    }

    /**
     * Resets world progress, refills health and energy, places the actor at scrollOffset in view
     * one row above the ground found there, and starts blink phase 2, which gives control back
     * later.
     */
    private void respawn() {
        world.resetProgress();
        this.bodyHealth = this.ammoGain[6];
        this.refillEnergy();

        facingRight = true;

        dead = false;
        attacked = false;
        recoverTimer = 0;
        charging = false;

        currentAnim = -1;
        animLocked = false;
        lastHeld = false;
        lastMoveAction = 0;
        sprite.setAnimation(0);
        setDirection(-1);

        posX = world.scrollOffset + getScrollX();
        posY = findGroundY(posX, -1);

        setPhase(2);
    }

    /**
     * Scans the column from the bottom row, mapHeight times 4 minus 1, up to row 1, and returns
     * the surface of the lowest solid cell with a free cell above it, shifted by offset rows;
     * returns 0 when none is found. Cells 40 and 41 are solid only when lastSpawnIndex is not
     * negative, and otherwise count as free above.
     */
    public final int findGroundY(int x, int offset) {
        int cellX = PlayerState.shiftFixedDown(x);
        int cell;
        int above;

        if (world.lastSpawnIndex >= 0) {
            for (int row = (world.mapHeight << 2) - 1; row > 0; row--) {
                cell = world.getRowCell(cellX, row);

                if (cell == 26 || cell == 27 || cell == 20 || cell == 21 || cell == 40 || cell == 41) {
                    if (0 == world.getRowCell(cellX, row - 1)) {
                        return PlayerState.floorToFixed(row + offset) - 1;
                    }
                }
            }
        } else {
            for (int row = (world.mapHeight << 2) - 1; row > 0; row--) {
                cell = world.getRowCell(cellX, row);

                if (cell == 26 || cell == 27 || cell == 20 || cell == 21) {
                    if ((above = world.getRowCell(cellX, row - 1)) == 0 || above == 40 || above == 41) {
                        return PlayerState.floorToFixed(row + offset) - 1;
                    }
                }
            }
        }

        return 0;
    }

    public final void resetFrameCounter() {
        frameTimer = 0;
    }

    /**
     * Launches the actor facing right with an upward start, gives control and starts blink phase
     * 3.
     */
    public final void onRelease() {
        facingRight = true;
        frameTimer = 0;
        airborne = false;
        startDrag(false, ScaledCanvas.scale120(-40960));
        setHeld(true);
        setPhase(3);
    }

    public final boolean isInVehicle() {
        // The inherited inVehicle field holds 1 when inside; landing then keeps the current aim.
        if (this.inVehicle == 1) return true;
        return false;
    }

    public final void setInVehicle(boolean paused) {
        this.inVehicle = paused ? 1 : 0;
    }
}
