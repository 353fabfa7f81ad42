/*
 * Runs a side-scrolling level: a fixed-point scroll position (scrollX) drives tile drawing, a
 * sliding window of run-length-decoded map rows, a script of events keyed to scroll distance, and
 * spawners that fire as the scroll passes them. startLevel allocates fixed pools of 30
 * projectiles, 4 pickups, 8 decals, 40 particles and 20 entities, so it must run before any update
 * or draw method. updateCombat sends each live shot through collision tests: player shots against
 * entities, other shots, the boss, map objects and pickups, and enemy shots against the player.
 * Much of the work reads or calls the shared world object, which drawPickups and drawDecals cast
 * back to Battlefield to read its scrollX.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Battlefield extends PlayerUnit {
    public int campaignMode = 0;
    /**
     * Holds a cell index times four plus a sub-index in the low two bits; setPosition always
     * clears the sub-index, e.g. setPosition(3) stores 12, so getPosition gives 3 and
     * getSubPosition gives 0.
     */
    public int position = 0;
    /**
     * Fixed-point horizontal scroll; it is compared against intToFixed and scaleFixed values, and
     * fixedToInt turns it into pixels for drawing.
     */
    public int scrollX;
    public int scrollOffset;
    public int mapWidth;
    public int mapHeight;
    /**
     * Raised by spawnEntity; updateEvent waits for this and activeSpawns to be zero or less before
     * an event of kind 0 can end.
     */
    public int spawnedCount;
    /**
     * Number of spawners that have gone into their repeating state and not yet finished.
     */
    public int activeSpawns;
    /**
     * Pickup slot used by the last spawner of type 22 or higher; -1 after initEntities.
     */
    public int lastSpawnIndex;
    public int spawnerCount;
    /**
     * Read through vars[]: [0] status (0 waiting, 1 active, 2 done), [1] type, [2] trigger scroll,
     * [3] y, [4] side, [5] end scroll, [9] variant, [10] ready flag, [11] frame count.
     */
    public Spawner[] spawners;
    public int entityCount;
    /**
     * Slots may be null; only indexes below entityCount are scanned.
     */
    public Enemy3[] entities;
    public int tileMode;
    public int layerMode;
    public int pathMode;
    public int skipSpawners;
    public int skipEvents;
    /**
     * Per-cell values for layers 0 and 1, packed two per short; getTileFlag unpacks them.
     */
    public short[] tileFlagsShort;
    /**
     * Per-cell values for layers 2 and 3, packed two per int.
     */
    public int[] tileFlagsInt;
    public Animator[] animations;
    /**
     * Runs stored as byte pairs (value, length); the length is read unsigned, so one run covers up
     * to 255 columns.
     */
    public byte[] rleData;
    public int skippedRecords;
    public int objectCount;
    /**
     * Eight ints per object: [0] state, [2] kind, [3] x, [4] y, [5] hittable flag, [6] hit points,
     * [7] visible this frame (set by updateObjects).
     */
    public int[] objectTable;
    /**
     * Four ints per object kind, indexed by kind * 4: x offset, y offset, width, height of its hit
     * box.
     */
    public int[] objectBounds;
    public int eventIndex;
    public int eventCount;
    /**
     * Records of five ints: type, trigger distance (unscaled), lead distance, kind, parameter;
     * eventIndex steps through them by five.
     */
    public int[] eventScript;
    /**
     * The current event's fields are all -1 while no event is running (see resetEvent).
     */
    public int eventType;
    public int eventTime;
    public int eventStart;
    public int eventKind;
    public int timerA;
    public int eventParam;
    public int timerB;
    /**
     * Set once the first wait of a type 1 event has started, so timerA is loaded only once.
     */
    public transient boolean eventFired;
    /**
     * Countdown used by events of kind 1; updateEvent lowers timerValue by 80 per call.
     */
    private boolean timerActive;
    private int timerValue;
    /**
     * Screen X at which a type 3 walk-in event hands over to startBoss.
     */
    public int walkInEndX;
    public boolean hasSelection;
    /**
     * One past the highest projectile slot launched since the last compaction; every projectile
     * loop stops here instead of at 30.
     */
    public int poolHighWater;
    /**
     * Request flag consumed by compactProjectiles.
     */
    public boolean needsCompact;
    public EnemyActor[] projectiles;
    public Missile[] particles;
    public Hero[] pickups;
    public Projectile[] decals;
    /**
     * Recomputed on every updateDecals call; true when any decal is live.
     */
    public boolean hasDecals;
    public int tickCount = 0;
    /**
     * Leftover scroll below one 8-pixel step, carried between advanceTicks calls.
     */
    public int subTick;
    public int tickSteps;
    /**
     * -1 means off; resetFlash loads 2999 and tickFlash counts it down.
     */
    public int flashTimer = -1;
    /**
     * Map column at which the decoded row window starts.
     */
    public int rowOffset;
    /**
     * Start index into rleData for each row; entry row + 1 is the end, so it has rowCount + 1
     * entries.
     */
    public short[] rowBounds;
    public int rowWidth;
    public int rowCount;
    /**
     * rowCount rows of rowWidth decoded cells, row-major, covering columns rowOffset to rowOffset
     * + rowWidth - 1.
     */
    public byte[] rowBuffer;

    public Battlefield() {
        short[][] difficultyTable = {
                {7, 10, 10, 10},
                {7, 8, 10, 10},
                {10, 10, 10, 10},
                {7, 8, 10, 10}
        };
    }

    /**
     * Stores the cell in the upper part with sub-index zero; see the position field.
     */
    public final void setPosition(int pos) {
        position = pos * 4;
    }

    /**
     * Cell part of a packed position; e.g. 14 gives 3.
     */
    public static int toCell(int pos) {
        return pos / 4;
    }

    public final int getPosition() {
        return toCell(position);
    }

    /**
     * Walks slots 0 to 11, skipping those the world reports as blocking, and returns the target-th
     * free one counting from zero. With 3 and 7 blocking, target 3 steps over free slots 0, 1, 2
     * and returns 4. If fewer than target + 1 slots are free, the loop ends and 12 is returned.
     */
    public final int findFreeSlot(int target) {
        int free = 0;

        int slot;
        for(slot = 0; slot <= 11; ++slot) {
            if (!this.world.isBlockingTile(slot)) {
                if (free == target) {
                    return slot;
                }

                ++free;
            }
        }

        return slot;
    }

    /**
     * True only for tile values 3, 7 and 15.
     */
    public final boolean isBlockingTile(int tile) {
        if (tile == 3) {
            return true;
        }

        if (tile == 7) {
            return true;
        }

        if (tile == 15) {
            return true;
        }

        return false;
    }

    /**
     * Sub-index of a packed position; e.g. 14 gives 2.
     */
    public static int toSub(int pos) {
        return pos % 4;
    }

    public final int getSubPosition() {
        return toSub(position);
    }

    /**
     * Centers a 120-pixel-wide view and leaves its top at screenHeight - 126, then drops all
     * loaded map, object, spawner and event data. It ends in resetEvent, which reads world, so
     * world must already be set.
     */
    public final void resetState() {
        this.viewOffsetX = (this.screenWidth - 120) / 2;
        this.viewOffsetY = this.screenHeight - 112;
        this.viewOffsetY = this.screenHeight - 112 - 14;
        this.tileMode = 1;
        this.layerMode = 1;
        this.pathMode = 1;
        this.tileFlagsShort = null;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.tileFlagsInt = null;
        this.rleData = null;
        this.skippedRecords = 0;
        this.objectCount = 0;
        this.objectTable = null;
        this.spawnerCount = 0;
        this.spawners = null;
        this.eventScript = null;
        this.eventIndex = 0;
        this.eventCount = 0;
        this.resetEvent();
    }

    /**
     * A level is selected only when action is 3 and slot is 0 to 3; selectedIndex then equals
     * slot, otherwise it is -1 and hasSelection is false. Every pool is recreated before load
     * runs. With a selection, a type 3 walk-in event is set up, and walkInEndX comes from the
     * world's armor values; without one, the walk-in ends 32 scaled units past the start.
     */
    public final void startLevel(int slot, int action, boolean resume) {
        hasSelection = true;
        selectedIndex = -1;
        if (slot == 0 && action == 3) {
            selectedIndex = 0;
        } else if (slot == 1 && action == 3) {
            selectedIndex = 1;
        } else if (slot == 2 && action == 3) {
            selectedIndex = 2;
        } else if (slot == 3 && action == 3) {
            selectedIndex = 3;
        } else {
            hasSelection = false;
        }

        initProjectiles();
        initPickups();
        initDecals();
        initParticles();
        initEntities();
        resetEvent();
        scrollX = 0;
        if (resume) {
            // Resuming starts at the same scaled 648 mark that processEvents uses for the bonus
            // check.
            scrollX = ScaledCanvas.scaleFixed(648);
        }

        scrollOffset = ScaledCanvas.scaleFixed(56);
        this.load(selectedIndex);
        if (selectedIndex >= 0) {
            eventType = 3;
            eventTime = ScaledCanvas.scaleFixed(32);
            eventStart = ScaledCanvas.scaleFixed(0);
            eventKind = 0;
            eventParam = 0;
            timerA = 0;
            scrollOffset = this.world.maxArmorValue();
            walkInEndX = scrollX + scrollOffset + this.world.armorValue();
        } else {
            walkInEndX = scrollX + scrollOffset + ScaledCanvas.scaleFixed(32);
        }
    }

    /**
     * Kinds 0 and 1 read the high and low byte of a short cell; kinds 2 and 3 read the high and
     * low 16 bits of an int cell. The shift for kind 2 keeps the sign, so a value with its top bit
     * set comes out negative, and callers that test cell > 0 skip it.
     */
    public final int getTileFlag(int kind, int index) {
        if (kind == 0) {
            return (tileFlagsShort[index] & '\uff00') >> 8;
        }
        else if (kind == 1) {
            return tileFlagsShort[index] & 255;
        }
        else if (kind == 2) {
            return (tileFlagsInt[index] & -65536) >> 16;
        }
        else {
            return tileFlagsInt[index] & '\uffff';
        }
    }

    /**
     * packed >> 4 picks the frame and the low four bits pick which 8-pixel column of that frame to
     * show. The clip is one column wide, and the image is shifted left by sub * 8 so that column
     * lands at x. The clip top is never above clipY.
     */
    public final void drawCellOverlay(Graphics graphics, int packed, int x, int y, int clipY, int height) {
        int index = packed >> 4;
        int sub = packed & 15;
        graphics.setClip(x, y > clipY ? y : clipY, 8, height);
        this.world.images[27].paintTile(graphics, 0 + index, -1, x - sub * 8, y, 0);
    }

    /**
     * cell >> 8 picks the frame (offset by 2); the low byte holds the column in its low nibble and
     * the row in its high nibble. Example: 0x0312 draws frame 5 shifted to x - 16, y - 8, so its
     * 8x8 piece at column 2, row 1 shows through the clip.
     */
    public final void drawTileSprite(Graphics graphics, int cell, int x, int y, int clipY) {
        int tile = cell >> 8;
        int low = cell & 255;
        int col = low & 15;
        int row = (low & 240) >> 4;
        graphics.setClip(x, y > clipY ? y : clipY, 8, 8);
        this.world.images[27].paintTile(graphics, 2 + tile, -1, x - col * 8, y - row * 8, 0);
    }

    /**
     * Layers 0 and 1 are drawn as a single strip indexed by column only, and only when layerMode
     * is not 1. Their stored values are one above the packed overlay value, so 0 means empty.
     * Layers 2 and 3 are drawn as a grid of 8x8 cells, only when tileMode is not 1. Both stop at
     * the map edge. pushClip and popClip bracket the call so the caller's clip comes back.
     */
    public final void drawLayerTiles(Graphics graphics, int mode, int startCol, int startRow, int cols, int rows, int baseX, int baseY, int clipHeight) {
        // A height of zero or less falls back to the 112-pixel play area.
        if (clipHeight <= 0) {
            clipHeight = 112;
        }

        int clipY = ScaledCanvas.scale120(24);
        this.pushClip(graphics);
        if (mode != 0 && mode != 1 || layerMode == 1) {
            if ((mode == 2 || mode == 3) && tileMode != 1) {
                int cellY = baseY;

                for(int row = startRow; row < startRow + rows && row < mapHeight; ++row) {
                    int cellX = baseX;

                    for(int col = startCol; col < startCol + cols && col < mapWidth; ++col) {
                        int cell = getTileFlag(mode, row * mapWidth + col);
                        if (cell > 0) {
                            drawTileSprite(graphics, cell, cellX, cellY, clipY);
                        }

                        cellX += 8;
                    }

                    cellY += 8;
                }
            }
        } else {
            for(int col = startCol; col < startCol + cols && col < mapWidth; ++col) {
                int cell = getTileFlag(mode, col);
                if (cell > 0) {
                    cell--;
                    drawCellOverlay(graphics, cell, baseX, baseY - startRow * 8, clipY, clipHeight);
                }

                baseX += 8;
            }
        }

        this.popClip(graphics);
    }

    /**
     * Adds the fixed-point scroll delta and counts whole 8-pixel steps: a delta worth 2.5 steps
     * makes tickSteps 2 and leaves half a step in subTick. The row window is kept at 24 pixels
     * behind the scroll, clamped at zero, and the counted steps are added to tickCount.
     */
    public final void advanceTicks(int scrollDelta) {
        subTick += scrollDelta;
        tickSteps = subTick / FixedMath.intToFixed(8);
        if (tickSteps != 0) {
            subTick %= FixedMath.intToFixed(8);
        }

        scrollX += scrollDelta;
        int scrollTarget = PlayerState.shiftFixedDown(scrollX) - 24;
        if (scrollTarget < 0) {
            scrollTarget = 0;
        }

        scrollRows(scrollTarget, false);
        if (tickSteps != 0) {
            tickCount += tickSteps;
            tickSteps = 0;
        }

    }

    /**
     * All event fields go to -1, meaning no event. The kind 1 timer is armed only when the world
     * has no tutorial pending.
     */
    public final void resetEvent() {
        eventType = -1;
        eventTime = -1;
        eventStart = -1;
        eventKind = -1;
        timerA = -1;
        timerActive = !this.world.tutorialPending;
    }

    /**
     * Returns how far the scroll may move this step. When the next script record triggers within
     * the step, the step is cut so scrollX lands exactly on its trigger: scrollX 100, step 10,
     * trigger 105 returns 5. Records of type 2 are skipped without cutting the step. At most one
     * record is used per call, and once the script is used up the step comes back unchanged.
     */
    public final int processEvents(int step) {
        if (eventIndex >= eventCount * 5) {
            return step;
        } else {
            // Passing the scaled 648 mark with the bonus flag set clears it and the tutorial flag
            // once. The round text is shown only in campaign mode 1 at sub-position 0.
            if (this.world.hasBonus && scrollX + step > ScaledCanvas.scaleFixed(648)) {
                this.world.tutorialPending = false;
                this.world.hasBonus = false;
                if (campaignMode == 1 && toSub(position) == 0) {
                    this.world.showRoundText();
                }

                this.world.drawFlags = -1;
            }

            if (scrollX + step >= ScaledCanvas.scaleFixed(eventScript[eventIndex + 1])) {
                if (eventScript[eventIndex + 0] == 2) {
                    eventIndex += 5;
                    return step;
                } else {
                    eventType = eventScript[eventIndex + 0];
                    eventTime = ScaledCanvas.scaleFixed(eventScript[eventIndex + 1]);
                    eventStart = eventTime - ScaledCanvas.scaleFixed(eventScript[eventIndex + 2]);
                    // The lead may reach back before the level start, so the start is clamped at
                    // zero.
                    if (eventStart < 0) {
                        eventStart = 0;
                    }

                    eventKind = eventScript[eventIndex + 3];
                    eventParam = eventScript[eventIndex + 4];
                    timerA = ScaledCanvas.identity(eventParam);
                    timerB = ScaledCanvas.identity(eventParam);
                    eventFired = false;
                    eventIndex += 5;
                    return step - (scrollX + step - eventTime);
                }
            } else {
                return step;
            }
        }
    }

    public final void resetFlash() {
        flashTimer = 2999;
    }

    public final void tickFlash(int amount) {
        flashTimer -= amount;
    }

    public final void clearFlash() {
        flashTimer = -1;
    }

    public final boolean isFlashOn() {
        if (flashTimer < 0) {
            return false;
        } else {
            return flashTimer % 1000 < 500;
        }
    }

    public final void drawHud(Graphics graphics) {
        TileMap hud = this.world.images[30];
        if (hud != null) {
            hud.paintTile(graphics, 19, -1, 120, this.world.layout[0], 0);
        }

    }

    /**
     * For kind 0, type 0 ends when all spawns are gone. Type 1 then waits on two countdowns:
     * timerA, loaded with 120 once decals first appear, and timerB, reloaded with 20 whenever
     * decals exist and something is triggered. It goes on as soon as either reaches zero. Type 3
     * starts the boss once the player's screen X reaches walkInEndX. For kind 1, the countdown
     * always runs, but it ends the event only while armed.
     */
    public final void updateEvent(int dt) {
        tickFlash(dt);
        if (eventKind == 0) {
            if (eventType == 0) {
                if (spawnedCount <= 0 && activeSpawns <= 0) {
                    resetFlash();
                    resetEvent();
                }
            } else if (eventType == 1 && !this.flying) {
                if (spawnedCount <= 0 && activeSpawns <= 0) {
                    if (hasDecals && !eventFired) {
                        eventFired = true;
                        timerA = ScaledCanvas.identity(120);
                    }

                    if (hasDecals && this.anyTriggered()) {
                        timerB = ScaledCanvas.identity(20);
                    }

                    timerB -= ScaledCanvas.one();
                    timerA -= ScaledCanvas.one();
                    if (timerA > 0 && timerB > 0) {
                        return;
                    }

                    this.setHeld(false);
                    if (this.world.campaignMode == 1 && this.world.isNewTier(position)) {
                        this.world.stopHint();
                        Font font;
                        if (this.world.largeFont() == this.world.smallFont()) {
                            font = this.world.defaultFont();
                        } else {
                            font = this.world.largeFont();
                        }

                        this.world.font = font;
                        this.world.startTyping(GameUtils.readText(131244), true);
                    }

                    // Setting flying also stops the type 1 branch from running again.
                    this.flying = true;
                    return;
                }
            } else if (selectedIndex >= 0 && eventType == 3 && this.getScreenX() >= walkInEndX) {
                this.startBoss();
                selectedIndex = -1;
            }
        } else if (eventKind == 1) {
            timerValue -= 80;
            if (timerActive) {
                if (timerValue <= 0) {
                    resetFlash();
                    resetEvent();
                    timerActive = false;
                }
            }
        }

    }

    /**
     * Arms or disarms the kind 1 countdown and sets its start value, which updateEvent lowers by
     * 80 per call.
     */
    public final void setTimer(boolean active, int value) {
        timerActive = active;
        timerValue = value;
    }

    /**
     * The window is rebuilt only when reset, when offset has moved 8 or more columns forward, or
     * when it has moved back at all; smaller forward moves keep it. On a forward move, each row's
     * cells are slid left by the shift and only the freed tail is decoded. A backward move or
     * reset decodes the whole row.
     */
    public final void scrollRows(int offset, boolean reset) {
        if (reset || rowOffset + 8 <= offset || rowOffset > offset) {
            int shift = reset ? 0 : offset - rowOffset;
            rowOffset = offset;

            for(int row = 0; row < rowCount; ++row) {
                int runStart = 0;
                int runIndex = rowBounds[row];
                short runEnd = rowBounds[row + 1];
                int rowBase = row * rowWidth;
                int dst = 0;
                if (shift > 0) {
                    dst = rowWidth - shift;
                    System.arraycopy(rowBuffer, rowBase + shift, rowBuffer, rowBase, rowWidth - shift);
                }

                // Runs ending at or before this column are skipped. Example: runs (5,3),(9,4) with
                // rowOffset 2 and rowWidth 4 fill column 2 with 5, then columns 3 to 5 with 9.
                int target = dst + rowOffset;

                runs:
                while(runIndex < runEnd) {
                    int runLimit = runStart + (rleData[runIndex + 1] & 255);
                    if (target < runLimit) {
                        byte value = rleData[runIndex];

                        while(true) {
                            if (dst == rowWidth) {
                                break runs;
                            }

                            if (dst + rowOffset >= runLimit) {
                                break;
                            }

                            rowBuffer[rowBase + dst] = value;
                            ++dst;
                        }
                    }

                    runIndex += 2;
                    runStart = runLimit;
                }
            }

        }
    }

    /**
     * Takes an absolute map column; it returns -1 outside the decoded window or outside the rows.
     */
    public final int getRowCell(int x, int y) {
        x -= rowOffset;
        return x >= 0 && y >= 0 && x < rowWidth && y < rowCount ? rowBuffer[x + y * rowWidth] : -1;
    }

    /**
     * Changes the object's kind and restarts its animator on the matching sequence, if it has one.
     */
    public final void setObjectValue(int index, int value) {
        objectTable[index * 8 + 2] = value;
        if (animations[index] != null) {
            animations[index].play(0 + value, 0, 0, true);
        }

    }

    /**
     * True whenever the object's state is anything but 1.
     */
    public final boolean isObjectActive(int index) {
        return objectTable[index * 8 + 0] != 1;
    }

    /**
     * Only objects in state 1 are considered. Each is marked visible when its bounds overlap the
     * span from scrollX to 120 pixels ahead. A visible object gets an animator on first sight;
     * kind 4 on level 2 and kinds 0 and 1 on level 3 start it with the second play argument set to
     * 1. Objects out of view, or not in state 1, drop their animator, so it is rebuilt when they
     * come back.
     */
    public final void updateObjects() {
        if (this.world.images[29] != null) {
            int horizon = scrollX + 15 * FixedMath.intToFixed(8);

            for(int index = 0; index < objectCount; ++index) {
                int base = index * 8;
                objectTable[base + 7] = 0;
                if (objectTable[base + 0] == 1) {
                    int kind = objectTable[base + 2];
                    int left;
                    if (FixedMath.intToFixed((left = objectTable[base + 3] + objectBounds[kind * 4 + 0]) + objectBounds[kind * 4 + 2]) >= scrollX && FixedMath.intToFixed(left) <= horizon) {
                        objectTable[base + 7] = 1;
                        int level = this.world.getPosition();
                        if (animations[index] == null) {
                            animations[index] = new Animator(this.world.images[29], 0, true);
                            if (level == 2 && kind == 4 || level == 3 && (kind == 0 || kind == 1)) {
                                animations[index].play(0 + kind, 1, 0, true);
                            } else {
                                animations[index].play(0 + kind, 0, 0, true);
                            }
                        } else if (level != 2 || kind != 5 || this.getScreenX() >= FixedMath.intToFixed(objectTable[base + 3])) {
                            animations[index].isFinished();
                        }
                    } else if (animations[index] != null) {
                        animations[index] = null;
                    }
                } else {
                    animations[index] = null;
                }
            }

        }
    }

    /**
     * Draws only objects marked visible by updateObjects. Pass 3 draws only kind 3 on level 3;
     * every other pass draws all of them at their x minus the scroll in pixels.
     */
    public final void drawObjects(Graphics graphics, int pass) {
        if (this.world.images[29] != null) {
            for(int index = 0; index < objectCount; ++index) {
                int base = index * 8;
                if (animations[index] != null && objectTable[base + 7] == 1) {
                    int kind = objectTable[base + 2];
                    int level = this.world.getPosition();
                    if (pass != 3 || level == 3 && kind == 3) {
                        animations[index].paint(graphics, objectTable[base + 3] - FixedMath.fixedToInt(scrollX), objectTable[base + 4], 0);
                    }
                }
            }

        }
    }

    /**
     * Rows hidden behind the top 24 scaled pixels are skipped. Sixteen 8-pixel columns cover the
     * 120-pixel view plus the partly scrolled column, shifted left by the scroll's pixel
     * remainder. Layers 0 and 1 are timed as block 0, layers 2 and 3 as block 1.
     */
    public final void drawScrollingLayers(Graphics graphics) {
        int topRows = ScaledCanvas.scale120(24) / 8;
        int rows = 14 - topRows;
        int baseY = ScaledCanvas.scale120(24) + topRows * 8;
        this.startTiming(0);
        drawLayerTiles(graphics, 0, FixedMath.fixedToInt(scrollX) / 8, topRows, 16, rows, -(FixedMath.fixedToInt(scrollX) % 8), baseY, 0);
        drawLayerTiles(graphics, 1, FixedMath.fixedToInt(scrollX) / 8, topRows, 16, rows, -(FixedMath.fixedToInt(scrollX) % 8), baseY, 0);
        this.stopTiming(0);
        baseY = topRows * 8;
        this.startTiming(1);
        drawLayerTiles(graphics, 2, FixedMath.fixedToInt(scrollX) / 8, topRows, 16, rows, -(FixedMath.fixedToInt(scrollX) % 8), baseY, 0);
        drawLayerTiles(graphics, 3, FixedMath.fixedToInt(scrollX) / 8, topRows, 16, rows, -(FixedMath.fixedToInt(scrollX) % 8), baseY, 0);
        this.stopTiming(1);
    }

    /**
     * Preallocates every projectile so spawning never allocates, and resets the high-water mark.
     */
    public final void initProjectiles() {
        this.chargeTime = 0;
        projectiles = new EnemyActor[30];

        for(int i = 0; i < 30; ++i) {
            projectiles[i] = new EnemyActor();
        }

        poolHighWater = 0;
    }

    /**
     * Launches into the first dead slot and returns its index, raising the high-water mark if
     * needed; returns -1 when all 30 are live.
     */
    public final int spawnProjectile(int x, int y, int kind, int speed, int velX, int velY, int family, int behavior) {
        for(int slot = 0; slot < 30; ++slot) {
            if (!projectiles[slot].isLive()) {
                projectiles[slot].launchShotAt(x, y, kind, speed, velX, velY, family, behavior);
                poolHighWater = Math.max(poolHighWater, slot + 1);
                return slot;
            }
        }

        return -1;
    }

    public final void updatePhysicsAll(int dt, int offset) {
        for(int slot = 0; slot < poolHighWater; ++slot) {
            if (projectiles[slot].isLive()) {
                projectiles[slot].updatePhysics(dt, offset);
            }
        }

    }

    public final void drawProjectiles(Graphics graphics) {
        for(int i = 0; i < poolHighWater; ++i) {
            if (projectiles[i].isLive()) {
                projectiles[i].render(graphics);
            }
        }

    }

    /**
     * Acts only on shots whose vars[29] is nonzero, the ones updateCombat tests against the
     * player.
     */
    public final void stunProjectiles(int dt) {
        for(int slot = 0; slot < poolHighWater; ++slot) {
            if (projectiles[slot].isLive() && projectiles[slot].vars[29] != 0) {
                projectiles[slot].impact(false, 6, 0, 0, dt);
            }
        }

    }

    /**
     * Does nothing unless needsCompact is set. It lowers the high-water mark past trailing dead
     * slots and stops at the last live one: live slots 0 and 4 with a mark of 9 give 5, and no
     * live slots give 0.
     */
    public final void compactProjectiles() {
        if (needsCompact) {
            needsCompact = false;

            for(int i = poolHighWater - 1; i >= 0; --i) {
                if (projectiles[i].isLive()) {
                    return;
                }

                poolHighWater = i;
            }

        }
    }

    /**
     * Each live shot is flown first, since updateFlight can end it. Shots with vars[29] zero are
     * tested against entities, then against other shots, the boss, objects and pickups, and each
     * test is skipped once the shot is spent. Any other shot is tested against the player while
     * alive, using the sprite box on foot or the vehicle boxes inside one.
     */
    public final void updateCombat(int dt, int altDt) {
        boolean finalStage = this.world.isFinalStage(this.world.position);

        for(int slot = 0; slot < poolHighWater; ++slot) {
            EnemyActor shot;
            if ((shot = projectiles[slot]).isLive()) {
                shot.updateFlight(dt);
                if (shot.isLive()) {
                    int[] box = shot.getHitBox();
                    if (shot.vars[29] == 0) {
                        // dt is reassigned, so this shot and any later shot in the same call use
                        // altDt.
                        dt = altDt;
                    }

                    if (shot.vars[27] != 0) {
                        box[0] += FixedMath.fixedToInt(ScaledCanvas.identityAlt(shot.vars[26]));
                        box[1] += FixedMath.fixedToInt(ScaledCanvas.identityAlt(shot.vars[16]));
                    }

                    int type = shot.getType();
                    if (shot.vars[29] == 0) {
                        boolean hitFlag = false;

                        for(int j = 0; j < entityCount; ++j) {
                            if (entities[j] != null && entities[j].isLive() && entities[j].vars[55] != 1) {
                                entities[j].takeShot(shot, dt, j);
                                // A change of type during takeShot marks the shot as used up by
                                // that entity, so no later target sees it.
                                if (shot.getType() != type) {
                                    hitFlag = true;
                                    break;
                                }
                            }
                        }

                        if (hitFlag) {
                            continue;
                        }

                        // Only shots whose table entry 1 is 1 clash with other shots whose table
                        // entry 0 is nonzero. Type 9 targets get applyGravity; others lose health
                        // in vars[18] and burst at half velocity when it runs out. The shooting
                        // shot bursts on every overlap.
                        if (shot.getTableEntry(1) == 1) {
                            for(int j = 0; j < poolHighWater; ++j) {
                                EnemyActor other;
                                if ((other = projectiles[j]).isLive() && other.getTableEntry(0) != 0 && other != shot && Rect.intersects(box, other.getHitBox())) {
                                    if (other.getType() == 9) {
                                        other.applyGravity(dt);
                                    } else {
                                        other.vars[18] -= shot.getDamage();
                                        if (other.vars[18] <= 0) {
                                            other.impact(true, 2, other.vars[26] / 2, other.vars[16] / 2, dt);
                                        }
                                    }

                                    shot.impact(true, 2, shot.vars[26] / 2, shot.vars[16] / 2, dt);
                                    if (!shot.isLive()) {
                                        break;
                                    }
                                }
                            }
                        }

                        if (!shot.isLive()) {
                            continue;
                        }

                        if (this.actionType == 1) {
                            this.world.bossHitBy(shot, dt);
                            if (!shot.isLive()) {
                                continue;
                            }
                        }

                        applyObjectDamage(shot, dt);
                        if (!shot.isLive()) {
                            continue;
                        }

                        for(int j = 0; j < 4; ++j) {
                            if (pickups[j].isLive()) {
                                pickups[j].checkHit(shot, dt);
                            }
                        }

                    } else if (!this.dead) {
                        if (shot.isActive()) {
                            if (!this.world.isInVehicle()) {
                                if (Rect.intersects(box, this.spritePos)) {
                                    this.onHurt(shot.getDamage());
                                    shot.impact(true, 1, shot.vars[26] / 2, shot.vars[16] / 2, dt);
                                }
                            } else if (Rect.intersects(box, super.bounds) || Rect.intersects(box, super.screenPos)) {
                                this.world.takeHit();
                                shot.impact(true, 1, shot.vars[26] / 2, shot.vars[16] / 2, dt);
                            }
                        }

                        // On the final stage, a type 11 shot is also passed to the boss.
                        if (finalStage && type == 11 && this.actionType == 1) {
                            this.world.bossHitBy(shot, dt);
                        }
                    }
                }
            }
        }

    }

    public final void initPickups() {
        pickups = new Hero[4];

        for(int i = 0; i < 4; ++i) {
            pickups[i] = new Hero();
        }

    }

    /**
     * Takes the first dead slot and returns its index, or -1 when all four are live. Kind 0 also
     * raises deathCount, and level is passed on as level - 1.
     */
    public final int spawnPickup(int x, int y, int kind, int level, int value) {
        for(int slot = 0; slot < 4; ++slot) {
            if (!pickups[slot].isLive()) {
                if (kind == 0) {
                    ++this.deathCount;
                }

                pickups[slot].spawn(x, y, kind, level - 1, value);
                return slot;
            }
        }

        return -1;
    }

    public final void updatePickups(int dt) {
        for(int slot = 0; slot < 4; ++slot) {
            if (pickups[slot].isLive()) {
                pickups[slot].update(dt);
            }
        }

    }

    public final void drawPickups(Graphics graphics) {
        for(int i = 0; i < 4; ++i) {
            if (pickups[i].isLive()) {
                pickups[i].draw(graphics, ((Battlefield) this.world).scrollX);
            }
        }

    }

    public final void initDecals() {
        decals = new Projectile[8];

        for(int i = 0; i < 8; ++i) {
            decals[i] = new Projectile();
        }

    }

    /**
     * When all eight decals are live, the request is dropped.
     */
    public final void addDecal(int x, int y, int kind) {
        for(int slot = 0; slot < 8; ++slot) {
            if (!decals[slot].isLive()) {
                decals[slot].launch(x, y, kind);
                return;
            }
        }

    }

    public final void updateDecals(int dt) {
        hasDecals = false;

        for(int slot = 0; slot < 8; ++slot) {
            if (decals[slot].isLive()) {
                hasDecals = true;
                decals[slot].advance(dt);
            }
        }

    }

    public final void drawDecals(Graphics graphics) {
        for(int i = 0; i < 8; ++i) {
            if (decals[i].isLive()) {
                decals[i].render(graphics, ((Battlefield) this.world).scrollX);
            }
        }

    }

    /**
     * Only positions 1 (kind 0) and 2 or 3 (kinds 0 and 1) have landable objects; any other
     * position returns the same sentinel as a miss. A hit needs the box's right edge within the
     * object's span and its vertical span to cross the object's top, and it returns one above that
     * top. aimPoint is reused as scratch, shared with applyObjectDamage.
     */
    public final int checkObjectHit(int x, int y, int w, int h) {
        int[] rect = this.aimPoint;
        int maxKind;
        if (this.world.getPosition() == 1) {
            maxKind = 0;
        } else {
            if (this.world.getPosition() != 2 && this.world.getPosition() != 3) {
                return -858993460;
            }

            maxKind = 1;
        }

        for(int index = 0; index < objectCount; ++index) {
            int base = index * 8;
            int kind;
            if (objectTable[base + 7] != 0 && objectTable[base + 0] != 0 && objectTable[base + 5] != 0 && (kind = objectTable[base + 2]) <= maxKind) {
                int boundsBase = objectTable[base + 2] * 4;
                rect[0] = FixedMath.intToFixed(objectTable[base + 3] + objectBounds[boundsBase + 0]);
                rect[1] = FixedMath.intToFixed(objectTable[base + 4] + objectBounds[boundsBase + 1]);
                rect[2] = FixedMath.intToFixed(objectBounds[boundsBase + 2]);
                rect[3] = FixedMath.intToFixed(objectBounds[boundsBase + 3]);
                int top = y;
                int right = x + w;
                if (right >= Rect.left(rect) && right <= Rect.right(rect) && top <= Rect.top(rect) && y + h >= Rect.top(rect)) {
                    return Rect.top(rect) - 1;
                }
            }
        }

        return -858993460;
    }

    /**
     * Each visible, present, hittable object hit by the shot makes it burst and scores 100.
     * Objects with positive hit points lose the shot's damage, and at zero or less they go to
     * state 0, throw sparks (flags 9: two of each kind) and the method returns 1 at once. Objects
     * with no hit points absorb shots without breaking. The rectangle is built in plain units,
     * without fixed-point conversion.
     */
    public final int applyObjectDamage(EnemyActor shot, int dt) {
        if (this.world.images[29] == null) {
            return 0;
        } else {
            for(int index = 0; index < objectCount; ++index) {
                int base = index * 8;
                if (objectTable[base + 7] != 0 && objectTable[base + 0] != 0 && objectTable[base + 5] != 0) {
                    int[] rect = this.aimPoint;
                    int boundsBase = objectTable[base + 2] * 4;
                    rect[0] = objectTable[base + 3] + objectBounds[boundsBase + 0];
                    rect[1] = objectTable[base + 4] + objectBounds[boundsBase + 1];
                    rect[2] = objectBounds[boundsBase + 2];
                    rect[3] = objectBounds[boundsBase + 3];
                    if (Rect.intersects(shot.getHitBox(), rect)) {
                        shot.impact(true, 3, 0, 0, dt);
                        this.addScoreBonus(100, shot.getType());
                        if (objectTable[base + 6] > 0) {
                            objectTable[base + 6] -= shot.getDamage();
                            if (objectTable[base + 6] <= 0) {
                                objectTable[base + 0] = 0;
                                spawnFromFlags(9, objectTable[base + 3], objectTable[base + 4], objectBounds[boundsBase + 2], objectBounds[boundsBase + 3], 4);
                                return 1;
                            }
                        }
                    }
                }
            }

            return 0;
        }
    }

    public final void initParticles() {
        particles = new Missile[40];

        for(int i = 0; i < 40; ++i) {
            particles[i] = new Missile();
        }

    }

    /**
     * Ticks only live particles; drawParticles calls draw on all 40.
     */
    public final void updateParticles(int dt) {
        for(int slot = 0; slot < 40; ++slot) {
            if (particles[slot].isLive()) {
                particles[slot].tick(dt);
            }
        }

    }

    public final void drawParticles(Graphics graphics) {
        for(int i = 0; i < 40; ++i) {
            particles[i].draw(graphics);
        }

    }

    /**
     * Always false.
     */
    public static boolean isDemoMode() {
        return false;
    }

    public final void applyPalette(TileMap tiles, int start, int count, int base, int step) {
        int[] palette = new int[]{-13095896, -9603706, -11579585};
    }

    /**
     * Uses power as the second spark count, with an 8-unit spread and jitter -16.
     */
    public final void spawnSparkBurst(int x, int y, int count, int power) {
        spawnSparks(x, y, 8, 8, count, power, -16);
    }

    /**
     * Free slots are filled first with countA sparks of kind 1, then with countB of a random kind
     * from randomRange(6, 8). It stops when both counts are spent or the pool runs out. The first
     * launch uses variance 1; later ones use jitter when it is positive, otherwise a random value
     * between jitter and -jitter, with zero replaced by 1.
     */
    public final void spawnSparks(int x, int y, int spreadX, int spreadY, int countA, int countB, int jitter) {
        int variance = 1;

        for(int slot = 0; slot < 40; ++slot) {
            if (!particles[slot].isLive()) {
                if (--countA >= 0) {
                    particles[slot].launch(x + RandomUtil.randomRange(-spreadX, spreadX), y + RandomUtil.randomRange(-spreadY, spreadY), 1, RandomUtil.randomRange(0, variance));
                } else {
                    if (--countB < 0) {
                        return;
                    }

                    particles[slot].launch(x + RandomUtil.randomRange(-spreadX, spreadX), y + RandomUtil.randomRange(-spreadY, spreadY), RandomUtil.randomRange(6, 8), RandomUtil.randomRange(0, variance));
                }

                variance = jitter > 0 ? jitter : RandomUtil.randomRange(jitter, -jitter);
                if (variance == 0) {
                    variance = 1;
                }
            }
        }

    }

    // bits 1/2/4 pick the first spark count, bits 8/16/32 the second
    public final void spawnFromFlags(int flags, int x, int y, int w, int h, int jitter) {
        // Spread is half the box size on each axis. Only the lowest set bit in each group counts,
        // so flags 9 give two sparks of each kind.
        int halfW = w / 2;
        int halfH = h / 2;
        int countA = 0;
        int countB = 0;
        if ((flags & 1) != 0) {
            countA = 2;
        } else if ((flags & 2) != 0) {
            countA = RandomUtil.randomRange(4, 8);
        } else if ((flags & 4) != 0) {
            countA = RandomUtil.randomRange(8, 10);
        }

        if ((flags & 8) != 0) {
            countB = 2;
        } else if ((flags & 16) != 0) {
            countB = RandomUtil.randomRange(2, 4);
        } else if ((flags & 32) != 0) {
            countB = RandomUtil.randomRange(4, 6);
        }

        spawnSparks(x, y, halfW, halfH, countA, countB, jitter);
    }

    /**
     * Launches with parameter 0; when all 40 slots are live, the request is dropped.
     */
    public final void addParticle(int x, int y, int kind) {
        for(int slot = 0; slot < 40; ++slot) {
            if (!particles[slot].isLive()) {
                particles[slot].launch(x, y, kind, 0);
                return;
            }
        }

    }

    /**
     * Offsets the particle up to 4 units each way and launches it as kind 0.
     */
    public final void addJitteredParticle(int x, int y) {
        for(int slot = 0; slot < 40; ++slot) {
            if (!particles[slot].isLive()) {
                int jitterX = RandomUtil.randomRange(-4, 4);
                int jitterY = RandomUtil.randomRange(-4, 4);
                particles[slot].launch(x + jitterX, y + jitterY, 0, 0);
                return;
            }
        }

    }

    /**
     * Slots start null and are filled only by spawnEntity.
     */
    public final void initEntities() {
        spawnedCount = 0;
        activeSpawns = 0;
        lastSpawnIndex = -1;
        entities = new Enemy3[20];
        entityCount = 0;
    }

    /**
     * Updates live entities; any that is dead afterwards is cleared and nulled. entityCount is
     * then trimmed to one past the last live slot, which also shortens this loop.
     */
    public final void updateEntities(int dt) {
        for(int slot = 0; slot < entityCount; ++slot) {
            if (entities[slot] != null) {
                if (entities[slot].isLive()) {
                    entities[slot].update(scrollX, dt);
                }

                if (!entities[slot].isLive()) {
                    entities[slot].clearSlots();
                    entities[slot] = null;

                    for(int last = entityCount - 1; last >= 0 && (entities[last] == null || !entities[last].isLive()); --last) {
                        entityCount = last;
                    }
                }
            }
        }

    }

    /**
     * Two passes: first every entity whose vars[24] is nonzero, then every one whose vars[24] is
     * not 1, so entities with 0 are painted over those with 1.
     */
    public final void drawEntities(Graphics graphics) {
        for(int i = 0; i < entityCount; ++i) {
            if (entities[i] != null && entities[i].isLive() && entities[i].vars[24] != 0) {
                entities[i].paint(graphics, scrollX);
            }
        }

        for(int i = 0; i < entityCount; ++i) {
            if (entities[i] != null && entities[i].isLive() && entities[i].vars[24] != 1) {
                entities[i].paint(graphics, scrollX);
            }
        }

    }

    /**
     * Reuses the first empty or dead slot. When Actor2.create returns null, it gives -1 at once
     * without trying later slots. On success it extends entityCount and counts the spawn.
     */
    public final int spawnEntity(int owner, int type, int variant, int side, int x, int y, int dx, short[] script, int frameCount) {
        for(int slot = 0; slot < 20; ++slot) {
            if (entities[slot] != null && entities[slot].isLive()) {
                continue;
            }

            entities[slot] = Actor2.create(owner, type, variant, side, x, y, script, frameCount);
            if (entities[slot] != null) {
                entityCount = Math.max(entityCount, slot + 1);
                ++spawnedCount;
                return slot;
            }

            return -1;
        }

        return -1;
    }

    /**
     * Waiting spawners fire once when the scroll reaches vars[2]. Type 20 calls init, types 21 and
     * up spawn pickup kind type - 21 120 pixels ahead, and lower types spawn entities. A spawner
     * whose advanceState then returns 1 after a spawn becomes active. Active spawners end at
     * vars[5] and otherwise repeat entity spawns only while canSpawn holds and vars[10] is 1.
     */
    public final void updateSpawners() {
        for(int i = 0; i < spawnerCount; ++i) {
            Spawner spawner;
            int status;
            if ((status = (spawner = spawners[i]).vars[0]) != 2) {
                if (status == 1) {
                    if (scrollX >= spawner.vars[5]) {
                        spawner.vars[0] = 2;
                        --activeSpawns;
                        continue;
                    }

                    if (!spawner.canSpawn()) {
                        continue;
                    }

                    if (spawner.vars[10] != 1) {
                        continue;
                    }

                    if (spawner.vars[1] < 21) {
                        int variant = spawner.vars[9];
                        int owner = -1;
                        // Variant 100 spawns variant 0 owned by this spawner index and clears the
                        // ready flag, so it does not repeat until that flag is set again.
                        if (variant == 100) {
                            spawner.vars[10] = 0;
                            variant = 0;
                            owner = i;
                        }

                        if (PlayerState.isBasicSlot(variant - 1)) {
                            ++this.killCount;
                        }

                        this.countMiss(spawner.vars[1]);
                        spawnEntity(owner, spawner.vars[1], variant, spawner.vars[4], scrollX, spawner.vars[3], 1, spawner.getParams(), spawner.vars[11]);
                    }

                    if (spawner.advanceState() == 2) {
                        --activeSpawns;
                    }
                } else if (status == 0 && scrollX >= spawner.vars[2]) {
                    int spawned = 0;
                    if (spawner.vars[1] == 20) {
                        spawned = 1;
                        this.init(1, spawner.vars[2] + FixedMath.intToFixed(120) + ScaledCanvas.scaleFixed(31), spawner.vars[3], true);
                    } else if (spawner.vars[1] >= 21) {
                        if (PlayerState.isBasicSlot(spawner.getParams()[5] - 1)) {
                            ++this.killCount;
                        }

                        int slot = spawnPickup(spawner.vars[2] + FixedMath.intToFixed(120), spawner.vars[3], spawner.vars[1] - 21, spawner.getParams()[5], spawner.getParams()[1]);
                        spawned = slot >= 0 ? 1 : 0;
                        if (spawner.vars[1] >= 22 && slot >= 0) {
                            lastSpawnIndex = slot;
                        }
                    } else {
                        int variant = spawner.vars[9];
                        int owner = -1;
                        if (variant == 100) {
                            spawner.vars[10] = 0;
                            variant = 0;
                            owner = i;
                        }

                        if (PlayerState.isBasicSlot(variant - 1)) {
                            ++this.killCount;
                        }

                        // When vars[7] is 1275, the first spawn also waits on canSpawn. A failed
                        // spawn sets the ready flag so the active state can retry it.
                        if (spawner.vars[7] == 1275) {
                            if (spawner.canSpawn()) {
                                this.countMiss(spawner.vars[1]);
                                int slot = spawnEntity(owner, spawner.vars[1], variant, spawner.vars[4], spawner.vars[2], spawner.vars[3], 1, spawner.getParams(), spawner.vars[11]);
                                spawned = slot >= 0 ? 1 : 0;
                                if (slot < 0) {
                                    spawner.vars[10] = 1;
                                }
                            }
                        } else {
                            this.countMiss(spawner.vars[1]);
                            int slot = spawnEntity(owner, spawner.vars[1], variant, spawner.vars[4], spawner.vars[2], spawner.vars[3], 1, spawner.getParams(), spawner.vars[11]);
                            spawned = slot >= 0 ? 1 : 0;
                            if (slot < 0) {
                                spawner.vars[10] = 1;
                            }
                        }
                    }

                    int state = spawner.advanceState();
                    if (spawned != 0 && state == 1) {
                        ++activeSpawns;
                    }
                }
            }
        }

    }
}
