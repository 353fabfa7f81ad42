/*
 * Runs the game's top-level screen flow on a stack of numbered screen states. Each tick goes
 * through processTick, which advances a running slide transition or drains a queue of numbered
 * loading steps, then calls the update routine for the current state. The new state's
 * onStateChange fills that queue, and each step is run by runLoadStep. loadProgress turns the
 * queue's fill level into both the progress bar and the -4096 "finished" signal that moves loading
 * states on to menus or gameplay. Navigation made outside a transition is held in
 * pendingAction/pendingArg and replayed by runPending once the slide reaches phase 2. The
 * read/write methods keep player state and settings in matching binary field orders.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Top-level screen controller. It keeps the screen state stack, runs the
 * queued loading steps, saves and restores the player state and wires
 * together fonts and resources.
 */
public final class GameScreen2 extends ListItemRenderer {

    /** Circular queue of pending loading steps. */
    private int[] queue;
    /**
     * Index of the oldest unrun step in queue; it wraps modulo the array length.
     */
    private int queueHead;
    /**
     * Steps still waiting. At zero the array is dropped, and the next enqueue allocates a fresh
     * one.
     */
    private int queueCount;
    /** Number of steps queued since the queue was last empty. */
    private int pushedCount;
    /**
     * Earlier progress fraction in 4096ths. While it is zero, loadProgress reports only the plain
     * ratio of finished steps.
     */
    private int lastFrac;
    /**
     * When true, loadProgress holds lastFrac. Every enqueue clears it, so new work always lets the
     * bar move again.
     */
    private boolean fracReady;

    /**
     * Screen states, with the active one at stackTop. The array has ten slots, so at most ten
     * nested states fit.
     */
    private int[] stateStack = new int[10];
    /**
     * Index of the active state. pushState raises it and popStackState lowers it; pushScreen and
     * replaceScreen overwrite the entry in place.
     */
    private int stackTop = 0;

    // Fonts
    public Font titleFont;
    /**
     * Set with the other fonts in load step 17. They stay null until that step has run, and the
     * loading screens only draw text once it has.
     */
    public Font bodyFont;
    public Font footerFont;
    public Font headerFont;

    /** Background image (iplay.png), loaded once when screen 0 is shown. */
    public Image backgroundImage;

    /** Character arrays taken from the symbol table at startup. */
    public char[] labelA, labelB, labelC, labelD, labelE, labelF, labelG, labelH;
    /**
     * Filled by load step 16. The accessor methods near the end of the class hand these arrays out
     * as soft-key and caption labels.
     */
    public char[] labelI, labelJ, labelK, labelL, labelM;

    // Player record name
    public char[] recordName;

    /** Menu to go back to when leaving screen 14. */
    private int returnScreen;

    /** Total elapsed milliseconds. */
    private int elapsedTicks;

    /** Splash image (splash.png). */
    public Image splashImage;

    /** Selects which loading message is shown on screens 10 and 11. */
    private int tipIndex = 0;

    /**
     * Set once the first campaign run has shown message 17. After that, loading screens cycle
     * through the tips chosen by tipIndex.
     */
    private boolean introTipShown = false;

    /** Blink timer for "press key" text. */
    private long blinkTimer = 0L;

    /** Blink toggle state. */
    private boolean blinkOn = true;

    /** Navigation deferred until the transition finishes: 0 = set screen, 1 = push, 2 = pop. */
    public int pendingAction = -1;

    /** Argument for pending action. */
    public int pendingArg = 0;

    /** When set, the next switch from state 8 to state 9 does not prepare the level again. */
    public boolean skipReset = false;

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    public GameScreen2() {
        // Fills the shared static and back references before any table setup, so the helpers
        // initialised next can reach this instance.
        this.world = this;
        Actor2.game = this;
        this.initCounters();
        EnemyActor.initAngles();
        Enemy3.initTables();
        TileMap.initLayout();
    }

    // -----------------------------------------------------------------------
    // State restore/save
    // -----------------------------------------------------------------------

    public final void readState(DataInputStream dis) throws IOException {
        // The read order must match writeState field for field. A stream written with any other
        // order or count is read misaligned from the first differing field on.
        this.introTipShown = dis.readBoolean();
        this.tipIndex = dis.readInt();
        this.maxPageIndex = dis.readInt();
        this.pageIndex = dis.readInt();
        this.setEp(dis.readInt());
        this.roundScore = dis.readInt();
        this.level = dis.readInt();
        this.hitsTotal = dis.readInt();
        this.hitsDone = dis.readInt();
        this.missTotal = dis.readInt();
        this.missDone = dis.readInt();
        this.dodgeTotal = dis.readInt();
        this.dodgeDone = dis.readInt();
        this.guardTotal = dis.readInt();
        this.guardDone = dis.readInt();
        // readUTF gives the name as a String, and it is stored as a char array as everywhere else
        // in the class.
        this.recordName = dis.readUTF().toCharArray();
        // The entry count taken from the stream sizes both tableNames and scores, so the two
        // arrays always have equal length after a read.
        int count = dis.readInt();
        this.tableNames = new char[count][];
        this.setScores(new int[count]);

        for (int index = 0; index < count; ++index) {
            this.tableNames[index] = dis.readUTF().toCharArray();
            this.scores[index] = dis.readInt();
        }

        // Counterpart of the getRegisteredName(false) value that writeState stores.
        this.registeredName = dis.readUTF().toCharArray();
        this.pendingScore = dis.readInt();

        // Exactly ten saved-state ints, matching the ten written by writeState.
        for (int slot = 0; slot < 10; ++slot) {
            this.savedState[slot] = dis.readInt();
        }

        // Three best-score and grade pairs. Each grade is a short, so the two loops must keep
        // using readShort and writeShort together.
        for (int index = 0; index < 3; ++index) {
            this.setBestScore(index, dis.readInt());
            this.grades[index] = dis.readShort();
        }

        this.warned = dis.readBoolean();
    }

    /**
     * Read in the same order that writeSettings writes. The language index goes straight to
     * GameUtils.selectLanguage, so text loaded after this uses the stored language.
     */
    public final void readSettings(DataInputStream dis) throws IOException {
        this.setVibrationOn(dis.readBoolean());
        this.ready = dis.readBoolean();
        this.setSoundOn(dis.readBoolean());
        this.difficulty = dis.readInt();
        GameUtils.selectLanguage(dis.readInt());
        this.tutorialPending = dis.readBoolean();
    }

    /**
     * Always returns true. An I/O failure surfaces as the thrown IOException, not as a false
     * result.
     */
    public final boolean writeState(DataOutputStream dos) throws IOException {
        dos.writeBoolean(this.introTipShown);
        dos.writeInt(this.tipIndex);
        dos.writeInt(this.maxPageIndex);
        dos.writeInt(this.pageIndex);
        dos.writeInt(this.lastEp);
        dos.writeInt(this.roundScore);
        dos.writeInt(this.level);
        dos.writeInt(this.hitsTotal);
        dos.writeInt(this.hitsDone);
        dos.writeInt(this.missTotal);
        dos.writeInt(this.missDone);
        dos.writeInt(this.dodgeTotal);
        dos.writeInt(this.dodgeDone);
        dos.writeInt(this.guardTotal);
        dos.writeInt(this.guardDone);
        dos.writeUTF(new String(this.recordName));
        // A null score table is written as count 0. readState then allocates zero-length arrays,
        // which round-trips cleanly.
        int count = this.scores == null ? 0 : this.scores.length;
        dos.writeInt(count);

        for (int index = 0; index < count; ++index) {
            dos.writeUTF(new String(this.tableNames[index]));
            dos.writeInt(this.scores[index]);
        }

        // Goes through getRegisteredName(false) rather than the field, while readState assigns
        // registeredName directly.
        dos.writeUTF(new String(this.getRegisteredName(false)));
        dos.writeInt(this.pendingScore);

        for (int slot = 0; slot < 10; ++slot) {
            dos.writeInt(this.savedState[slot]);
        }

        for (int index = 0; index < 3; ++index) {
            dos.writeInt(this.getBestScore(index));
            dos.writeShort(this.grades[index]);
        }

        // Last field of the record. Anything appended here must also be appended at the end of
        // readState.
        dos.writeBoolean(this.warned);
        return true;
    }

    /**
     * Field order must mirror readSettings: vibration, ready flag, sound, difficulty, language,
     * tutorial flag.
     */
    public final boolean writeSettings(DataOutputStream dos) throws IOException {
        dos.writeBoolean(this.isVibrationOn());
        dos.writeBoolean(this.ready);
        dos.writeBoolean(this.isSoundOn());
        dos.writeInt(this.difficulty);
        dos.writeInt(GameUtils.getLanguage());
        dos.writeBoolean(this.tutorialPending);
        return true;
    }

    // -----------------------------------------------------------------------
    // Update
    // -----------------------------------------------------------------------

    private void processTick(int elapsed) {
        // Masks are refreshed and elapsed time is counted even during a transition. Everything
        // else waits until the slide ends.
        this.updateMasks();
        this.elapsedTicks += elapsed;

        // While the slide runs, no loading step or state logic executes. This keeps a state from
        // changing under a half-finished transition.
        if (this.isTransitionRunning()) {
            this.updateTransition(elapsed);
            return;
        }

        // Queued steps are not run while state 8 is showing; otherwise steps
        // run for up to 100 ms per frame.
        boolean isLoading = (this.currentState() == 8);
        // The 100 ms budget is checked only after each step, so at least one step runs per frame.
        // A slow step, such as the one-second sleep of step 18, overruns the budget. With 15
        // queued steps of about 30 ms each, a frame runs four steps, because the check after the
        // fourth finds 120 ms elapsed.
        if (!isLoading && this.queueCount > 0) {
            long startTime = System.currentTimeMillis();
            do {
                // Each step is taken from the head of the ring. The head then advances modulo the
                // current array length.
                this.runLoadStep(this.queue[this.queueHead]);
                this.queueHead = (this.queueHead + 1) % this.queue.length;
                --this.queueCount;
                // When the last step finishes, the array is released, but pushedCount is kept.
                // That same frame therefore still reports full progress.
                if (this.queueCount <= 0) { this.queueCount = 0; this.queue = null; break; }
            } while (System.currentTimeMillis() - startTime < 100L);
        } else if (!isLoading) {
            // pushedCount is reset only on the frame after the queue is found empty. loadProgress
            // then returns -4096, which the cases below treat as "loading finished". This gives
            // one frame of a full bar before the screen moves on.
            this.pushedCount = 0;
        }

        // Runs on every non-transition frame before the per-state logic, including frames where
        // the state changes below.
        this.notifyListener();
        switch (this.currentState()) {
            case 0: {
                // The background image is loaded once and kept until onStateChange for states 2–5
                // clears it.
                if (this.backgroundImage == null) {
                    this.backgroundImage = ResourceLoader2.loadImage("/iplay.png");
                }
                // When startup loading ends, the tile cache and layout are reset. Then state 0 is
                // replaced by state 1, whose id is not above 1, so pushScreen swaps it in
                // immediately without a slide.
                if (this.loadProgress() == -4096) {
                    TileMap.clearCache();
                    this.resetLayout();
                    this.pushScreen(1);
                    return;
                }
                break;
            }
            // Loading screens 1, 2 and 12 all lead to the menu state 6 once their queued steps
            // have drained.
            case 1:
            case 2:
            case 12: {
                if (this.loadProgress() == -4096) {
                    this.pushScreen(6);
                    return;
                }
                break;
            }
            case 3: {
                if (this.loadProgress() == -4096) {
                    this.pushScreen(7);
                    return;
                }
                break;
            }
            // The menu page is selected before switching to state 6. Because the switch is
            // deferred through a transition, goTo takes effect first.
            case 4: {
                if (this.loadProgress() == -4096) {
                    this.goTo(27);
                    this.pushScreen(6);
                    return;
                }
                break;
            }
            // Same as state 4, but lands on menu page 25.
            case 5: {
                if (this.loadProgress() == -4096) {
                    this.goTo(25);
                    this.pushScreen(6);
                    return;
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            case 14: {
                this.updateMenu(elapsed);
                return;
            }
            case 9: {
                this.updateMode(elapsed);
                return;
            }
            // Loading screens 10 and 11 do not advance by themselves. After loading they wait for
            // one of the keys in the mask, blinking the prompt until then.
            case 10:
            case 11:
                if (this.loadProgress() == -4096) {
                    // On the key press, cachedImageA is released and gameplay state 9 is
                    // requested. onStateChange(10 or 11, 9) then prepares the level.
                    if (this.isAnyPressed(16416)) {
                        this.cachedImageA = null;
                        this.pushScreen(9);
                        return;
                    }

                    // The blink flips every 500 ms of accumulated frame time. The leftover beyond
                    // 500 is dropped, so at an 80 ms frame delay it flips every seventh frame (560
                    // ms).
                    this.blinkTimer += (long) elapsed;
                    if (this.blinkTimer >= 500L) {
                        this.blinkOn = !this.blinkOn;
                        this.blinkTimer = 0L;
                    }
                }
                break;
            case 13: {
                if (this.loadProgress() == -4096) {
                    this.pushScreen(6);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Frame entry point. It passes the elapsed milliseconds straight through to processTick.
     */
    public final void onTick(int deltaTime) {
        this.processTick(deltaTime);
    }

    public final void drawContent(Graphics g) {
        this.paintScreen(g);
    }

    // -----------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------

    private void paintScreen(Graphics g) {
        // Only states 1–5 and 10–13 use the loading layout below. Menus and gameplay delegate to
        // their own painters.
        int state = this.currentState();
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 11:
            case 12:
            case 13: {
                // The first loading screen draws a white fill with the background image centred on
                // it (MIDP anchor 3 is HCENTER|VCENTER). The other loading screens use the shared
                // background.
                if (state != 1) {
                    this.paintBackground(g);
                } else {
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    if (this.backgroundImage != null) {
                        g.drawImage(this.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                    }
                }

                // heightScale is the screen height times ten, so heightScale * p / 1000 gives p
                // percent of the height. For a 320-pixel screen, textY = 3200 * 85 / 1000 = 272.
                int heightScale = this.screenHeight * 1000 / 100;
                int textY = heightScale * 85 / 1000;
                int messageY = textY;
                int messageLimit = this.screenHeight;
                Font font = this.titleFont;
                // For screens 10 and 11, the tip message is lifted by the height of the wrapped
                // press-key prompt, so the prompt fits beneath it.
                if (state == 10 || state == 11) {
                    char[][] lines = GameUtils.buildPage(this.footerFont, GameUtils.readText(18), this.screenWidth, (char[][]) null);
                    messageY -= this.titleFont.getHeight() * lines.length;
                    messageLimit = this.screenHeight - font.getHeight() * lines.length - this.scaleXOr(384, 384);
                }

                // Any value other than -4096 means loading is still running: the title text, the
                // tip and the progress bar are drawn. After loading ends, screens 10 and 11 fall
                // through to the blinking prompt instead.
                int progress = this.loadProgress();
                if (progress != -4096) {
                    if (state != 1) {
                        char[] text = GameUtils.readText(0);
                        g.setColor(0);
                        this.titleFont.drawChars(g, text, this.screenWidth / 2, textY, 33);
                    }

                    if (state == 10 || state == 11) {
                        // Message 17 is shown only on the first campaign run. Otherwise a tip
                        // rotates through ids 1–16; for example, tipIndex 20 gives 1 + 20 % 16 =
                        // 5.
                        int messageId = this.campaignMode == 0 && !this.introTipShown ? 17 : 1 + this.tipIndex % 16;
                        this.drawMessage(g, GameUtils.readText(messageId), this.screenWidth / 2, Math.min(messageLimit, messageY));
                    }

                    // Progress bar
                    int widthScale = this.screenWidth * 1000 / 100;
                    // The bar frame sits one pixel below the title baseline. It spans 15% to 85%
                    // of the width and is 4% of the height tall. On a 240x320 screen that is x 36,
                    // width 168, height 12.
                    int barY = textY + 1;
                    int barX = widthScale * 15 / 1000;
                    int barWidth = widthScale * 70 / 1000;
                    int barHeight = heightScale * 4 / 1000 + 0;
                    g.setColor(0);
                    g.drawRect(barX, barY, barWidth, barHeight);
                    // The fill is inset by two pixels on the left and top and by one pixel on the
                    // other sides.
                    int fillY = barY + 2;
                    int fillX = barX + 2;
                    int fillWidth = barWidth - 3;
                    int fillHeight = barHeight - 3;
                    g.setColor(11206665);
                    // Progress is in 4096ths, so the fill width scales linearly. Half progress
                    // (2048) on a 165-pixel inner width fills 82 pixels.
                    g.fillRect(fillX, fillY, fillWidth * progress / 4096, fillHeight);
                    break;
                }
                // Other loading screens draw nothing once loading has finished; they are replaced
                // on the next tick.
                if (state != 10 && state != 11) {
                    break;
                }
                int messageId = this.campaignMode == 0 && !this.introTipShown ? 17 : 1 + this.tipIndex % 16;
                this.drawMessage(g, GameUtils.readText(messageId), this.screenWidth / 2, Math.min(messageLimit, messageY));
                // The prompt lines are stacked upward so that the last line ends at textY. Line i
                // is raised by (lines - i - 1) font heights.
                if (this.blinkOn) {
                    char[][] lines = GameUtils.buildPage(this.footerFont, GameUtils.readText(18), this.screenWidth, (char[][]) null);

                    for (int line = 0; line < lines.length; ++line) {
                        int offset = (lines.length - (line + 1)) * font.getHeight();
                        font.drawChars(g, lines[line], this.screenWidth / 2, textY - offset, 33);
                    }
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            case 14: {
                this.paintMenu(g);
                break;
            }
            case 9: {
                this.paintMode(g);
                break;
            }
            default:
                break;
        }

        // The transition overlay is painted after the screen content, and the stats overlay after
        // that, so both always sit on top.
        if (this.isTransitionRunning()) {
            this.paintTransition(g);
        }
        this.drawStats(g);
    }

    // -----------------------------------------------------------------------
    // Interruption and commands
    // -----------------------------------------------------------------------

    public final void onPrepare() {
        // Sounds are stopped for any interruption. Gameplay and the pre-game screens 9–11 enter
        // the game's own pause.
        this.stopAllSounds();
        int state = this.currentState();
        if (state != 10 && state != 9 && state != 11) {
            // Only menu 3, menu 5, and menu 1 at subState 0 get the interruption overlay. The menu
            // id is saved so that returning from state 14 reopens it.
            if (state == 6 && (this.currentMenuId == 3 || this.currentMenuId == 5 || this.currentMenuId == 1 && this.subState == 0 && this.subState != 1)) {
                this.returnScreen = this.currentMenuId;
                this.pushState(14, true);
            }
            return;
        }
        // Reached only from states 9, 10 and 11.
        this.pauseGame(true);
    }

    public final void recordElapsed(long start, long duration) {
        // In the menu state, for menu ids above 5 other than 30–37, sound slot 0 is started again
        // if it has a file and is loaded. The start and duration arguments are not read.
        if (this.currentState() == 6 && this.currentMenuId > 5 && (this.currentMenuId < 30 || this.currentMenuId > 37) && this.entries[0] != "" && this.isSoundLoaded(0)) {
            this.playSound(0, 0);
        }
    }

    /**
     * Scores are saved before settings, then teardown runs.
     */
    public final void onStop() {
        this.saveScores(-1);
        this.saveSettings(-1);
        this.onDestroy();
    }

    /**
     * Constant frame delay value passed to the main loop.
     */
    public final int getDelay() {
        return 80;
    }

    /**
     * toggleCounter receives every command string before the comparisons below, including strings
     * that match none of them.
     */
    public final void onSelect(String command) {
        this.toggleCounter(command);
        // Debug commands
        if (command.equals("#3000")) {
            // Clearing the registered name and saving at once writes the cleared name into the
            // stored scores.
            this.registeredName = null;
            this.saveScores(-1);
        } else if (command.equals("#6736")) {
            // no action
        } else if (command.equals("#3484")) {
            this.flagRedraw();
        } else if (command.equals("#3855")) {
            this.suspended = !this.suspended;
        } else if (command.equals("#3468")) {
            this.locked = !this.locked;
        } else if (command.equals("#2552")) {
            this.level = 6;
        } else if (command.equals("#2557")) {
            this.maxPageIndex = 11;
        } else if (command.equals("#2559")) {
            for (int slot = 1; slot < 5; slot++) {
                this.slotAmmo[slot] = 100;
            }
            this.switchCount = 4;
        }
    }

    // -----------------------------------------------------------------------
    // Sound slots
    // -----------------------------------------------------------------------

    private void loadSounds(int tier) {
        // Tiers cover disjoint slot ranges: 0 is slot 0, 1 is slot 1, 2 is one looping track from
        // slots 2–6, and 3 holds slots 9–28. Tiers 0, 1 and 3 skip empty entries; tiers 0 and 1
        // also skip slots already loaded.
        if (tier == 0) {
            for (int slot = 0; slot < 1; ++slot) {
                if (this.entries[slot] != "" && !this.isSoundLoaded(slot)) {
                    this.loadSound(this.entries[slot], GameScreen.loadSoundsMime(slot), slot);
                    this.setSoundLoops(slot, 1);
                }
            }
        } else if (tier == 1) {
            for (int slot = 1; slot < 2; ++slot) {
                if (this.entries[slot] != "" && !this.isSoundLoaded(slot)) {
                    this.loadSound(this.entries[slot], GameScreen.loadSoundsMime(slot), slot);
                    this.setSoundLoops(slot, 1);
                }
            }
        } else if (tier == 2) {
            // Slot 2 is the default track, but a final stage takes slot 6 first, and positions 1–3
            // take slots 3–5 when those have files. The chosen track loops 100 times.
            int chosen = -1;
            if (this.entries[2] != "") {
                chosen = 2;
            }
            if (this.isFinalStage(this.position) && this.entries[6] != "") {
                chosen = 6;
            } else if (this.getPosition() == 1 && this.entries[3] != "") {
                chosen = 3;
            } else if (this.getPosition() == 2 && this.entries[4] != "") {
                chosen = 4;
            } else if (this.getPosition() == 3 && this.entries[5] != "") {
                chosen = 5;
            }
            if (chosen != -1) {
                this.loadSound(this.entries[chosen], GameScreen.loadSoundsMime(chosen), chosen);
                this.setSoundLoops(chosen, 100);
            }
        } else if (tier == 3) {
            // Slots 9–26 are loaded as single-play effects, then one of slots 28 or 27, depending
            // on whether stage is 1.
            for (int slot = 9; slot < 27; ++slot) {
                if (this.entries[slot] != "") {
                    this.loadSound(this.entries[slot], GameScreen.loadSoundsMime(slot), slot);
                    this.setSoundLoops(slot, 1);
                }
            }
            if (this.stage == 1 && this.entries[28] != "") {
                this.loadSound(this.entries[28], GameScreen.loadSoundsMime(28), 28);
                this.setSoundLoops(28, 1);
            } else if (this.entries[27] != "") {
                this.loadSound(this.entries[27], GameScreen.loadSoundsMime(27), 27);
                this.setSoundLoops(27, 1);
            }
        }
    }

    /**
     * Unload ranges mirror the load tiers. Tier 2 clears slots 2–8, so any track chosen earlier is
     * freed whichever one it was.
     */
    private void unloadSounds(int tier) {
        if (tier == 0) {
            for (int slot = 0; slot < 1; ++slot) {
                if (this.isSoundLoaded(slot)) {
                    this.unloadSlot(slot);
                }
            }
        } else if (tier == 1) {
            for (int slot = 1; slot < 2; ++slot) {
                if (this.isSoundLoaded(slot)) {
                    this.unloadSlot(slot);
                }
            }
        } else if (tier == 2) {
            for (int slot = 2; slot < 9; ++slot) {
                if (this.isSoundLoaded(slot)) {
                    this.unloadSlot(slot);
                }
            }
        } else if (tier == 3) {
            for (int slot = 9; slot < 29; ++slot) {
                if (this.isSoundLoaded(slot)) {
                    this.unloadSlot(slot);
                }
            }
        }
    }

    /**
     * Frees all four tiers, slots 0 to 28.
     */
    private void unloadAllSounds() {
        this.unloadSounds(0);
        this.unloadSounds(1);
        this.unloadSounds(2);
        this.unloadSounds(3);
    }

    // -----------------------------------------------------------------------
    // Screen state stack
    // -----------------------------------------------------------------------

    private void setPending(int mode, int action, int arg) {
        // Starts a slide. mode sets the transition phase, and the scroll is reset to the full view
        // width so the animation begins from the edge.
        this.pendingAction = action;
        this.pendingArg = arg;
        this.state = mode;
        // scrollX starts at viewWidth each time, so a new deferred action restarts the slide
        // rather than continuing a running one.
        this.scrollX = this.viewWidth;
    }

    /**
     * The deferred navigation runs only once the animation has moved the phase to 2, which is the
     * middle of the slide.
     */
    public final void updateTransition(int elapsed) {
        super.animateScroll(elapsed);
        // pendingAction is -1 when nothing is deferred, so phase 2 alone does nothing.
        if (this.state == 2 && this.pendingAction > -1) {
            this.runPending(0);
        }
    }

    /**
     * Replays the saved navigation by calling the same method again. The pending fields are then
     * cleared, and the phase is set to mode: 0 when called from updateTransition, -1 from an
     * immediate pushState.
     */
    private void runPending(int mode) {
        switch (this.pendingAction) {
            case 0:
                this.pushScreen(this.pendingArg);
                break;
            case 1:
                this.pushState(this.pendingArg, false);
                break;
            case 2:
                this.popState();
                break;
            default:
                break;
        }

        // The action is cleared after running it. A deferred call that defers again inside the
        // switch is overwritten here.
        this.setPending(mode, -1, -1);
    }

    /**
     * Replaces the top state instead of pushing. A new id above 1 outside a transition is first
     * deferred through a slide; ids 0 and 1, or a call made during a transition, replace the top
     * entry at once and fire onStateChange.
     */
    public final void pushScreen(int newId) {
        int oldId = this.stateStack[this.stackTop];
        if (!this.isTransitionRunning() && newId > 1) {
            this.setPending(1, 0, newId);
        } else {
            this.stateStack[this.stackTop] = newId;
            this.onStateChange(oldId, newId);
        }
    }

    /**
     * Unconditional replacement of the top state, with no slide.
     */
    public final void replaceScreen(int newId) {
        int oldId = this.stateStack[this.stackTop];
        this.stateStack[this.stackTop] = newId;
        this.onStateChange(oldId, newId);
    }

    /**
     * With immediate set, any deferred action runs first and the transition phase becomes -1, so
     * the push lands on the current stack. Leaving gameplay state 9 without immediate is deferred
     * through a slide, and the push happens in runPending.
     */
    public final void pushState(int newState, boolean immediate) {
        int oldState = this.stateStack[this.stackTop];
        if (immediate) {
            this.runPending(-1);
        } else if (!this.isTransitionRunning() && oldState == 9) {
            this.setPending(1, 1, newState);
            return;
        }

        // Grows the stack, so popState later returns to the state below, as with the overlay 14
        // over menu 6.
        ++this.stackTop;
        this.stateStack[this.stackTop] = newState;
        this.onStateChange(oldState, newState);
    }

    /**
     * Leaving the pause state 8 outside a transition is deferred, and the still-current state 8 is
     * returned. Every other pop happens at once.
     */
    public final int popState() {
        int oldState = this.stateStack[this.stackTop];
        // The deferred path returns oldState, not the state it will reveal, because no pop has
        // happened yet.
        if (!this.isTransitionRunning() && oldState == 8) {
            this.setPending(1, 2, -1);
            return oldState;
        } else {
            return this.popStackState(true);
        }
    }

    /**
     * With fire false, onStateChange is skipped, so the revealed state's setup does not run.
     * confirmGameItem relies on this before replacing it.
     */
    public final int popStackState(boolean fire) {
        --this.stackTop;
        if (fire) {
            this.onStateChange(this.stateStack[this.stackTop + 1], this.stateStack[this.stackTop]);
        }

        return this.stateStack[this.stackTop];
    }

    /**
     * The top of the stack. Every dispatch in the class keys off this value.
     */
    private int currentState() {
        return this.stateStack[this.stackTop];
    }

    /** Called after the state change; queues the loading steps of the new state. */
    private void onStateChange(int oldState, int newState) {
        // Each case queues the loading steps for the state being entered. Cases 10 and 11 fall
        // through after the switch, which stops sound 0 and drops both cached images; every other
        // case returns early.
        switch (newState) {
            // Boot sequence. Step 1 resets records and settings to defaults before steps 15 and 14
            // run. Step 0 loads text after step 14, so it uses the language that step selects. The
            // 15 entries grow the ring from 10 to 20 slots.
            case 1: {
                this.enqueue(17);
                this.enqueue(13);
                this.enqueue(5);
                this.enqueue(1);
                this.enqueue(15);
                this.enqueue(14);
                this.enqueue(0);
                this.enqueue(16);
                this.enqueue(10);
                this.enqueue(2);
                this.enqueue(3);
                this.enqueue(6);
                this.enqueue(7);
                this.enqueue(8);
                this.enqueue(9);
                return;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                // Leaving any gameplay-related state (8–11) frees game data and hints, then asks
                // for garbage collection before menu resources load.
                if (oldState == 8 || oldState == 9 || oldState == 10 || oldState == 11) {
                    this.cleanup();
                    this.stopHint();
                    ScaledCanvas.collectGarbage();
                }
                this.cachedImageA = null;
                this.cachedImageB = null;
                // Steps still queued from the previous state are discarded. The first enqueue
                // below then resets pushedCount, so the bar restarts at zero.
                this.clearQueue();
                // The menu steps are bracketed by step 18, a one-second sleep, on both sides.
                this.enqueue(18);
                this.enqueue(3);
                this.enqueue(6);
                this.enqueue(7);
                this.enqueue(8);
                this.enqueue(9);
                this.enqueue(18);
                this.stopAllSounds();
                this.backgroundImage = null;
                return;
            }
            case 6: {
                // Which menu page opens depends on where the player came from. States 4 and 5 also
                // play slot 0, then fall through to the checks below.
                if (oldState == 5 || oldState == 4) {
                    this.playSound(0, 0);
                }
                if (oldState == 7) {
                    this.goTo(6);
                    return;
                }
                if (oldState == 2) {
                    this.playSound(0, 0);
                    this.goTo(6);
                    return;
                }
                // Coming from boot, language 0 is forced when there is no choice or none can be
                // made. If a choice is still open, menu 0 is shown; otherwise menu 1.
                if (oldState == 1) {
                    if (GameUtils.hasLanguageChoice() && GameUtils.getLanguage() == -1 && !this.canChooseLanguage() || !GameUtils.hasLanguageChoice()) {
                        GameUtils.selectLanguage(0);
                    }
                    if (GameUtils.hasLanguageChoice() && GameUtils.getLanguage() == -1) {
                        this.goTo(0);
                        return;
                    }
                    this.goTo(1);
                    return;
                }
                // Slot 0 is started only when it has a file name.
                if (oldState == 12) {
                    if (this.entries[0] != "") {
                        this.playSound(0, 0);
                    }
                    this.goTo(7);
                    return;
                }
                if (oldState == 13) {
                    this.goTo(1);
                    return;
                }
                // Returns to the menu saved by onPrepare before the overlay was pushed.
                if (oldState == 14) {
                    this.goTo(this.returnScreen);
                    return;
                }
                return;
            }
            case 7: {
                // Community sending opens page 51: directly with its dialog when communityId is 2,
                // otherwise through goTo. Without it, menu 24 opens.
                if (this.sendsToCommunity()) {
                    if (this.communityId == 2) {
                        this.openPage(51);
                        this.runDialogNow(this.lastPageId);
                        return;
                    }
                    this.goTo(51);
                    return;
                }
                this.goTo(24);
                return;
            }
            case 8: {
                // The pause page opens only when state 8 is entered from gameplay or the pre-game
                // screens. From any other state, entering 8 does nothing here.
                if (oldState != 9 && oldState != 10 && oldState != 11) {
                    return;
                }
                if (oldState == 9) {
                    this.stopHint();
                }
                // Page 47 is the pause page built by buildGamePage.
                this.goTo(47);
                return;
            }
            case 9: {
                // Starting from screen 10 picks a hint, drops the key tile map and advances the
                // tip, then calls restart(false). Screen 11 does the same but always advances the
                // tip and calls restart(true).
                if (oldState == 10) {
                    this.selectHint();
                    this.tileMaps[6] = null;
                    // The first campaign start only marks the intro message as shown and leaves
                    // tipIndex unchanged, so tip 1 is still shown next time.
                    if (this.campaignMode == 0 && !this.introTipShown) {
                        this.introTipShown = true;
                    } else if (this.tipIndex < 15) {
                        // tipIndex counts up to 15 and then jumps to 16 plus a random offset, so
                        // later tips are drawn at random. The displayed id 1 + tipIndex % 16 still
                        // stays within 1–16.
                        this.tipIndex = this.tipIndex + 1;
                    } else {
                        this.tipIndex = 16 + RandomUtil.randomUpTo(15);
                    }
                    // A normal start of the level.
                    this.restart(false);
                    return;
                }
                if (oldState == 11) {
                    this.selectHint();
                    this.tileMaps[6] = null;
                    if (this.tipIndex < 15) {
                        this.tipIndex = this.tipIndex + 1;
                    } else {
                        this.tipIndex = 16 + RandomUtil.randomUpTo(15);
                    }
                    this.restart(true);
                    return;
                }
                // Resuming from pause picks a hint unless skipReset was set, clears skipReset,
                // then calls reload. reload runs either way; skipReset only suppresses selectHint,
                // and only once.
                if (oldState == 8) {
                    if (!this.skipReset) {
                        this.selectHint();
                    }
                    this.skipReset = false;
                    this.reload();
                    return;
                }
                return;
            }
            case 10: {
                // Coming back from pause (8) skips all setup, because the level is still loaded.
                if (oldState != 8) {
                    this.release();
                    this.resetWidgets();
                    if (oldState == 6) {
                        this.closeMenu();
                    }
                    // 21 steps in total, so the ring grows twice, from 10 to 20 to 30 slots. Tiers
                    // 0, 2 and 3 are unloaded immediately, while step 4 reloads them later; tier 1
                    // stays loaded.
                    this.enqueue(12);
                    this.enqueue(19);
                    this.enqueue(22);
                    this.enqueue(23);
                    this.enqueue(24);
                    this.enqueue(25);
                    this.enqueue(26);
                    this.enqueue(27);
                    this.enqueue(29);
                    this.enqueue(30);
                    this.enqueue(31);
                    this.enqueue(28);
                    this.enqueue(32);
                    this.enqueue(33);
                    this.enqueue(34);
                    this.enqueue(35);
                    this.enqueue(36);
                    this.enqueue(37);
                    this.enqueue(20);
                    this.unloadSounds(0);
                    this.unloadSounds(2);
                    this.unloadSounds(3);
                    this.enqueue(4);
                    this.enqueue(18);
                }
                // The tile map that supplies the key tiles in drawMessageBody is loaded here if
                // missing. The case 9 transition drops it again.
                if (this.tileMaps[6] == null) {
                    this.tileMaps[6] = TileMap.load("?225?", "?314?,?315?");
                }
                break;
            }
            case 11: {
                // Unlike screen 10, the steps below are queued even when returning from pause.
                // Only the release, unload and step 4 are skipped in that case.
                if (oldState != 8) {
                    this.release();
                    this.resetWidgets();
                    if (oldState == 6) {
                        this.closeMenu();
                    }
                    // All sound tiers are freed, then step 4 queues tiers 2, 3 and 1 to be loaded
                    // again.
                    this.unloadAllSounds();
                    this.enqueue(4);
                }
                if (this.tileMaps[6] == null) {
                    this.tileMaps[6] = TileMap.load("?225?", "?314?,?315?");
                }
                // Step 18 comes last, so the bar reaches full only after the one-second sleep.
                this.enqueue(12);
                this.enqueue(22);
                this.enqueue(32);
                this.enqueue(33);
                this.enqueue(34);
                this.enqueue(35);
                this.enqueue(36);
                this.enqueue(37);
                this.enqueue(18);
                break;
            }
            // Same menu resources as states 2–5 but without cleanup or clearing the queue. Step 0
            // reloads text first. Slot 0 is stopped only when it has a file.
            case 12:
            case 13: {
                this.enqueue(0);
                this.enqueue(3);
                this.enqueue(6);
                this.enqueue(7);
                this.enqueue(8);
                this.enqueue(9);
                this.enqueue(18);
                if (this.entries[0] != "") {
                    this.stopSound(0);
                }
                return;
            }
            // The overlay opens menu 2, which buildItem builds as a one-item page for state 14.
            case 14: {
                this.goTo(2);
                return;
            }
            default:
                return;
        }
        // Reached only from cases 10 and 11.
        this.stopSound(0);
        this.cachedImageA = null;
        this.cachedImageB = null;
    }

    /**
     * pushedCount is left as it is. Because queueCount is zero, the next enqueue resets it along
     * with the array.
     */
    private void clearQueue() {
        this.queueCount = 0;
        this.queue = null;
    }

    /**
     * Appends a step at the tail of the ring. The first step after the queue empties starts a
     * fresh 10-slot array and a new progress count.
     */
    private void enqueue(int action) {
        this.fracReady = false;
        if (this.queueCount == 0) {
            this.queue = new int[10];
            this.queueHead = 0;
            this.pushedCount = 0;
        }

        int capacity = this.queue.length;
        // When full, the ring is unrolled into an array 10 slots larger. With capacity 10 and head
        // 3, slots 3–9 move to 0–6 and slots 0–2 move to 7–9. The head becomes 0 and the new step
        // goes into slot 10.
        if (this.queueCount == capacity) {
            int tail = capacity - this.queueHead;
            int[] grown = new int[capacity + 10];
            System.arraycopy(this.queue, this.queueHead, grown, 0, tail);
            System.arraycopy(this.queue, 0, grown, tail, this.queueHead);
            this.queue = grown;
            this.queueHead = 0;
            capacity += 10;
        }

        // The tail index wraps modulo capacity, so with head 8 and 4 steps queued in 10 slots, the
        // next step goes into slot 2.
        int index = (this.queueHead + this.queueCount) % capacity;
        this.queue[index] = action;
        ++this.queueCount;
        ++this.pushedCount;
    }

    /** Loading progress in 4096ths; -4096 when nothing has been queued. */
    private int loadProgress() {
        // A zero count means nothing has been queued since the last reset. Callers treat -4096 as
        // "loading finished", not as a fraction.
        if (this.pushedCount == 0) {
            return -4096;
        }
        // Finished steps are the queued total minus those still waiting. With 15 queued and 10
        // waiting, 5 of 15 are done, which is about 1365 in 4096ths.
        int completed = this.pushedCount - this.queueCount;
        int steps = this.pushedCount;
        int stepFrac = FixedMath.fixedDiv(completed << 12, steps << 12);
        // With no earlier fraction, the plain ratio is returned.
        if (this.lastFrac == 0) {
            return stepFrac;
        }
        if (this.fracReady) {
            return this.lastFrac;
        }
        // Otherwise the remaining distance to 4096 is scaled by the ratio. For lastFrac 2048 and
        // ratio 2048, the result is 2048 + 1024 = 3072.
        return this.lastFrac + FixedMath.fixedMulLong(4096 - this.lastFrac, stepFrac);
    }

    /**
     * Runs one numbered step. Only the menu steps 6–9 and the stage steps can report false; every
     * other step returns true.
     */
    private boolean runLoadStep(int action) {
        boolean handled = true;
        switch (action) {
            case 0:
                GameUtils.loadText(0);
                break;
            case 1: {
                new Random();
                // Step 1 also registers the command strings matched in onSelect(String), then sets
                // the text limit to 8 and resets every record and setting through initRecords.
                this.splashImage = ResourceLoader2.loadImage("/splash.png");
                this.setSoundOn(false);
                this.addItem("#3000");
                this.addItem("#6736");
                this.addItem("#3484");
                this.addItem("#3855");
                this.addItem("#3468");
                this.addItem("#2552");
                this.addItem("#2557");
                this.addItem("#2559");
                this.initKeypad();
                this.maxTextLength = 8;
                this.initRecords();
                break;
            }
            case 2:
                // Reserves 29 entries, covering slots 0 to 28 used by the sound tiers.
                this.reserve(29);
                break;
            // Loads the menu sounds: tier 0 (slot 0) and tier 1 (slot 1).
            case 3:
                this.loadSounds(0);
                this.loadSounds(1);
                break;
            // Gameplay sound step: the music track, the effects, then tier 1 again. Tier 1 skips
            // slot 1 if it is still loaded.
            case 4:
                this.loadSounds(2);
                this.loadSounds(3);
                this.loadSounds(1);
                break;
            case 5:
                this.initResources();
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // Menu steps 6–9 are handed to loadMenuStep with their own number.
                handled = this.loadMenuStep(action);
                break;
            case 10:
                this.measureMenu();
                break;
            case 0xB:
            case 0x13:
            case 0x14:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1A:
            case 0x1B:
            case 0x1C:
            case 0x1D:
            case 0x1E:
            case 0x1F:
            case 0x20:
            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24:
            case 0x25:
                // Every gameplay step queued by states 10 and 11, except 4, 12 and 18, goes to
                // runStageLoadStep with its number.
                handled = this.runStageLoadStep(action);
                break;
            case 0xC:
                this.saveScores(-1);
                break;
            case 0xD:
                this.initCommunity();
                break;
            case 0xE:
                this.loadSettings();
                break;
            case 0xF:
                this.loadState();
                break;
            case 0x10:
                this.labelA = SymbolTable.glyphAt(0);
                this.labelB = SymbolTable.glyphAt(3);
                this.labelC = SymbolTable.glyphAt(0);
                this.labelD = SymbolTable.glyphAt(0);
                this.labelE = SymbolTable.glyphAt(1);
                this.labelF = SymbolTable.glyphAt(1);
                this.labelG = SymbolTable.glyphAt(4);
                this.labelH = SymbolTable.glyphAt(2);
                this.labelI = SymbolTable.glyphAt(0);
                this.labelJ = SymbolTable.glyphAt(1);
                this.labelK = SymbolTable.glyphAt(7);
                this.labelL = SymbolTable.glyphAt(6);
                this.labelM = SymbolTable.glyphAt(7);
                break;
            case 0x11:
                GameUtils.resetText();
                this.loadFonts();
                // Font 74 uses the yellow metal files and font 73 the white metal files loaded by
                // loadFonts. Each names the other as fallback.
                this.bodyFont = new Font(74);
                this.titleFont = new Font(73);
                this.titleFont.setFallbacks(new Font[]{this.bodyFont});
                this.bodyFont.setFallbacks(new Font[]{this.titleFont});
                // The footer and header fonts are the same object as the title font, so largeFont
                // and darkFont return the same font as smallFont.
                this.footerFont = this.titleFont;
                this.headerFont = this.footerFont;
                // The casts reach the font fields declared in the Menu and TimingOverlay ancestor
                // types, which the plain this.font does not. All three get the body font.
                this.font = this.bodyFont;
                ((Menu) this).font = this.bodyFont;
                ((TimingOverlay) this).font = this.bodyFont;
                break;
            case 0x12:
                // Step 18 blocks the tick thread for one second. An interrupt just ends the pause
                // early.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * Resets everything to first-run defaults: nine descending default high scores, an empty
     * player name, no pending or queued score, and cleared stats and progress. level and pageIndex
     * start at -1. Vibration and sound start off, and the tutorial is pending.
     */
    public final void initRecords() {
        this.tableNames = new char[9][];
        this.setScores(new int[9]);
        // The table is sized for exactly nine entries before the defaults are inserted.
        this.insertScore("ZED".toCharArray(), 1125000);
        this.insertScore("KIT".toCharArray(), 1080000);
        this.insertScore("LOUS".toCharArray(), 1050000);
        this.insertScore("RAYO".toCharArray(), 975000);
        this.insertScore("ELI".toCharArray(), 900000);
        this.insertScore("DON".toCharArray(), 825000);
        this.insertScore("VICK".toCharArray(), 555000);
        this.insertScore("SAL".toCharArray(), 345000);
        this.insertScore("ROYS".toCharArray(), 150000);
        this.recordName = new char[0];
        this.pendingScore = -1;
        this.queuedScore = -1;
        this.resetStats();
        this.tipIndex = 0;
        this.maxPageIndex = 0;
        this.pageIndex = -1;
        this.lastEp = 0;
        // Level -1 marks that no level has been reached yet.
        this.level = -1;
        for (int index = 0; index < 3; ++index) {
            this.setBestScore(index, 0);
            this.grades[index] = (short) 0;
        }

        this.setVibrationOn(false);
        this.ready = false;
        this.setSoundOn(false);
        this.difficulty = 0;
        this.tutorialPending = true;
        this.warned = false;
    }

    // -----------------------------------------------------------------------
    // Page callbacks
    // -----------------------------------------------------------------------

    public final PageNavigator buildItem(int menuId, int backId) {
        // Menu and loading states 1–7 build through buildMenu, states 8 and 10 through
        // buildGamePage, and state 14 builds its one-item page here. Any other state gets null,
        // which is still passed to layoutPage.
        int state = this.currentState();
        PageNavigator page = null;
        PageNavigator previous = this.currentPage;
        if (state != 1 && state != 2 && state != 3 && state != 4 && state != 5 && state != 6 && state != 7) {
            if (state != 8 && state != 10) {
                if (state == 14) {
                    this.beginMenu(2, 2, GameUtils.readText(26), null, -3, null, -3);
                    this.addItem(2, 0, GameUtils.readText(18), null, -1);
                    page = this.endMenu();
                }
            } else {
                page = this.buildGamePage(menuId, backId);
            }
        } else {
            page = this.buildMenu(menuId, backId);
        }

        this.layoutPage(page, previous);
        // Requesting menu 6 outside state 6 also switches to that state through pushScreen.
        if (menuId == 6 && state != 6) {
            this.pushScreen(6);
        }

        return page;
    }

    /**
     * Item selection goes to menu handling in states 1–7 and to goTo in states 8 and 10.
     */
    public final void onSelect(PageNavigator page, int menuId) {
        switch (this.currentState()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                this.handleResult(page, menuId);
                break;
            case 8:
            case 10:
                this.selectGameItem(menuId);
                break;
            default:
                break;
        }

    }

    /**
     * Moving between items swaps the stats pages in states 1–7 only.
     */
    public final void onMove(PageNavigator page, int menuId) {
        switch (this.currentState()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                this.swapStatsPages(menuId);
            default:
                break;
        }

    }

    /**
     * Confirm goes to menu actions in states 6–7 and to the pause page in state 8. In overlay
     * state 14 it pops back to the state below.
     */
    public final void onConfirm(PageNavigator page, int menuId) {
        switch (this.currentState()) {
            case 6:
            case 7:
                this.handleAction(page, menuId);
                break;
            case 8:
                this.confirmGameItem(page, menuId);
                break;
            case 14:
                this.popState();
        }

    }

    /**
     * Page timeouts and repeat timers below are handled only in menu states 6 and 7.
     */
    public final void onPageTimeout(int menuId) {
        switch (this.currentState()) {
            case 6:
            case 7:
                this.handlePageTimeout(menuId);
            default:
                break;
        }

    }

    public final void onRepeatTimer(int menuId) {
        switch (this.currentState()) {
            case 6:
            case 7:
                this.handleRepeatTimer(menuId);
            default:
                break;
        }

    }

    /**
     * Soft-key commands go to menu handling in states 6–7. In state 8 they go to the pause page,
     * where they resume.
     */
    public final void onCommand(PageNavigator page, int menuId, Object command) {
        switch (this.currentState()) {
            case 6:
            case 7:
                this.handleCommand(page, menuId, command);
                break;
            case 8:
                this.commandGameItem(menuId);
        }

    }

    // -----------------------------------------------------------------------
    // In-game pause page (state 8, page 47): Resume and Quit to menu
    // -----------------------------------------------------------------------

    private PageNavigator buildGamePage(int menuId, int backId) {
        // Only page 47 is built here. Any other id leaves the current page in place.
        if (menuId != 47) {
            return this.currentPage;
        }
        // Two items on page 47: offset 0 resumes the game and offset 1 quits to the menu.
        this.beginMenu(47, 1, GameUtils.readText(26), this.selectLabel(), -2, this.backLabel(), -1);
        this.addItem(47, 0, GameUtils.readText(65635), (char[][]) null, -1);
        this.addItem(47, 1, GameUtils.readText(65628), (char[][]) null, -1);
        return this.endMenu();
    }

    private void selectGameItem(int target) {
        this.goTo(target);
    }

    private void confirmGameItem(PageNavigator page, int menuId) {
        if (menuId != 47) {
            return;
        }
        // Resuming pops state 8, which popState defers through a slide.
        if (page.getPageOffset() == 0) {
            this.popState();
        } else {
            // leave the game: state 8 is dropped and state 9 makes way for the menu loading
            this.popStackState(false);
            // Quitting drops 8 without firing, then replaces the revealed 9 with 2, so the stack
            // goes from [.., 9, 8] to [.., 2]. onStateChange(9, 2) then frees the game data and
            // queues menu loading.
            this.pushScreen(2);
        }
    }

    /** Right soft key on the pause page: resume. */
    private void commandGameItem(int menuId) {
        if (menuId == 47) {
            this.popState();
        }
    }

    /**
     * Returns pendingScreen.
     */
    public final int getPage() {
        return this.pendingScreen;
    }

    /** Loads both game fonts (yellow metal and white metal). */
    private void loadFonts() {
        // Each font file is registered under the numeric id that step 17 later passes to the Font
        // constructor.
        Font.loadFont(new int[]{74}, "/fontmetalyellow.font", "/fontmetalyellow.png");
        Font.loadFont(new int[]{73}, "/fontmetalwhite.font", "/fontmetalwhite.png");
    }

    /**
     * Thin wrapper kept so callers go through one entry point.
     */
    private final void drawMessage(Graphics g, char[] text, int cx, int startY) {
        this.drawMessageBody(g, text, cx, startY);
    }

    /**
     * Draws a centred message. Text between two '%' marks is drawn one
     * character at a time, each with a key tile below it.
     */
    private void drawMessageBody(Graphics g, char[] text, int cx, int startY) {
        // The wrapped text uses the body font and the key letters use the header font. Key tiles
        // come from tile map 6, which cases 10 and 11 of onStateChange load.
        Font wrapFont = this.bodyFont;
        Font keyFont = this.headerFont;
        TileMap keyTiles = this.tileMaps[6];
        // Three tokens are passed for substitution: '%', '%' and an empty one.
        char[][] tokens = new char[3][1];
        tokens[0][0] = '%';
        tokens[1][0] = '%';
        tokens[2] = "".toCharArray();
        String message = new String(TextWrapper.fillTokens(text, tokens));
        // A '%' marks the start of the key section. Without one, the whole message is wrapped as
        // plain text.
        int open = message.indexOf('%');
        int[] tileSize = this.aimPoint;
        // If the message has text before '%' and the key tiles are missing, nothing is drawn.
        if (open > 0 && keyTiles == null) {
            return;
        }

        String keys = null;
        char[][] before = (char[][]) null;
        char[][] after = (char[][]) null;
        int free = startY;
        // Splits the message into text before the first '%', the keys between the two marks, and
        // text after the second mark.
        if (open >= 0) {
            int close = message.indexOf('%', open + 1);
            // An unmatched '%' draws nothing.
            if (close < 0) {
                return;
            }

            keys = message.substring(open + 1, close);
            if (open > 0) {
                before = TextWrapper.wrap(wrapFont, message.substring(0, open).toCharArray(), this.screenWidth - 2 * this.margin);
            }

            if (close < message.length()) {
                after = TextWrapper.wrap(wrapFont, message.substring(close + 1).toCharArray(), this.screenWidth - 2 * this.margin);
            }

            // tileSize receives the tile rectangle of tile 1. Index 2 is used below as the width
            // and index 3 as the height.
            keyTiles.getTileRect(1, tileSize);
            int newline = -1;
            // Each newline inside the key section after its first character reserves one extra key
            // row: gap plus letter height plus tile height.
            while (newline < keys.length() && (newline = keys.indexOf(10, newline + 1)) > 0) {
                free -= this.gap + keyFont.getHeight() + tileSize[3];
            }

            int comma;
            // Commas and then spaces are removed, leaving only the key letters and the newlines
            // that split them into rows.
            while ((comma = keys.indexOf(44)) >= 0) {
                keys = keys.substring(0, comma) + keys.substring(comma + 1);
            }

            int space;
            while ((space = keys.indexOf(32)) >= 0) {
                keys = keys.substring(0, space) + keys.substring(space + 1);
            }
        } else {
            before = TextWrapper.wrap(wrapFont, message.toCharArray(), this.screenWidth - 2 * this.margin);
        }

        // free starts at startY and loses the height of every part. What is left is split in half
        // above the block, so the block is centred within 0..startY.
        if (before != null) {
            free -= (wrapFont.getHeight() + this.lineGap) * before.length;
        }

        if (open >= 0) {
            free -= this.gap;
        }

        // Text after the keys reserves two key-font heights plus a gap in addition to its own
        // lines.
        if (after != null) {
            free -= keyFont.getHeight() + keyFont.getHeight();
            free -= this.gap;
            free -= (wrapFont.getHeight() + this.lineGap) * after.length;
        }

        // For example, startY 200 with two before-lines of 16 plus 2 pixels each leaves 164, the
        // key gap of 4 leaves 160, so drawing starts at y 80.
        int y = free / 2;
        if (before != null) {
            for (int line = 0; line < before.length; ++line) {
                wrapFont.drawChars(g, before[line], cx, y, 17);
                y += wrapFont.getHeight() + this.lineGap;
            }

            y += this.gap;
        }

        if (open >= 0) {
            int lineEnd = -1;

            // Each pass cuts keys down to the text after the previous newline and takes the next
            // newline (or the end) as the row length. The loop ends after the row that reaches the
            // end of the string.
            while (lineEnd != keys.length()) {
                // On the first pass lineEnd is -1, so substring(0) keeps the whole string. For
                // "AB\nC" the rows are "AB" and then "C".
                if (lineEnd < keys.length() && (lineEnd = (keys = keys.substring(lineEnd + 1)).indexOf(10)) < 0) {
                    lineEnd = keys.length();
                }

                // Centres the row on cx. With three keys, tile width 20 and margin 4, x starts at
                // cx - 24 and the keys sit at cx - 24, cx and cx + 24.
                int x = cx - (lineEnd - 1) * (tileSize[2] + this.margin) / 2;

                for (int index = 0; index < lineEnd; ++index) {
                    keyFont.drawString(g, keys.substring(index, index + 1), x, y, 17);
                    // Each key letter is drawn with tile 1 one letter height plus one tile height
                    // below it.
                    keyTiles.paintTile(g, 1, -1, x, y + keyFont.getHeight() + tileSize[3], 0);
                    x += tileSize[2] + this.margin;
                }

                y += this.gap + keyFont.getHeight() + tileSize[3];
            }
        }

        if (after != null) {
            for (int line = 0; line < after.length; ++line) {
                wrapFont.drawChars(g, after[line], cx, y, 17);
                y += wrapFont.getHeight() + this.lineGap;
            }
        }

    }

    /**
     * Height of one footer line.
     */
    public final int getFooterHeight() {
        return this.footerFont.getHeight();
    }

    public final int drawPair(Graphics g, char[] leftText, char[] rightText) {
        return this.drawPairAlt(g, leftText, rightText);
    }

    /**
     * Draws soft-key labels on the bottom line: left text at x 1 and right text at screenWidth -
     * 1, using left and right anchors. Returns the footer line height if either side was drawn,
     * else 0.
     */
    public final int drawPairAlt(Graphics g, char[] left, char[] right) {
        int lineHeight = this.footerFont.getHeight();
        // The line starts one font height above the bottom of the screen.
        int y = this.screenHeight - lineHeight;
        g.setColor(16777215);
        if (left != null) {
            this.footerFont.drawChars(g, left, 1, y, 20);
        }

        if (right != null) {
            this.footerFont.drawChars(g, right, this.screenWidth - 1, y, 24);
        }

        if (left == null && right == null) {
            return 0;
        } else {
            return lineHeight;
        }
    }

    /**
     * The version, vendor and name come from the MIDlet's application properties. getAppProperty
     * returns null for a missing attribute, so placeholder strings are returned instead.
     */
    public final String getVersion() {
        String version = ((MIDlet) GameMidlet.getInstance()).getAppProperty("MIDlet-Version");
        return version == null ? "?.?.?" : version;
    }

    public final String getVendor() {
        String vendor = ((MIDlet) GameMidlet.getInstance()).getAppProperty("MIDlet-Vendor");
        return vendor == null ? "??" : vendor;
    }

    public final String getName() {
        String name = ((MIDlet) GameMidlet.getInstance()).getAppProperty("MIDlet-Name");
        return name == null ? "??" : name;
    }

    /**
     * The font accessors map to the fields set in step 17. Small, large and dark return the same
     * object; default returns the body font.
     */
    public final Font smallFont() {
        return this.titleFont;
    }

    public final Font defaultFont() {
        return this.bodyFont;
    }

    public final Font largeFont() {
        return this.footerFont;
    }

    public final Font darkFont() {
        return this.headerFont;
    }

    /**
     * Label accessors hand out the arrays filled in step 16; they are null until that step has
     * run.
     */
    public final char[] exitLabel() {
        return this.labelB;
    }

    public final char[] noLabel() {
        return this.labelF;
    }

    public final char[] backLabel() {
        return this.labelE;
    }

    public final char[] selectLabel() {
        return this.labelA;
    }

    public final char[] yesLabel() {
        return this.labelC;
    }

    public final char[] continueLabel() {
        return this.labelD;
    }

    public final char[] keyLabel() {
        return this.labelG;
    }

    public final char[] getRecordName() {
        return this.recordName;
    }

    public final void applyName(char[] name) {
        this.recordName = name;
    }

    public final char[] deleteLabel() {
        return this.labelH;
    }

    public final char[] getCaption() {
        return this.labelI;
    }

    public final char[] getSubCaption() {
        return this.labelJ;
    }

    public final char[] downArrowText() {
        return this.labelM;
    }

    public final char[] upArrowText() {
        return this.labelL;
    }

    public final char[] nextLabel() {
        return this.labelK;
    }

    /**
     * The splash image from step 1; null before that step has run.
     */
    public final Image getIcon() {
        return this.splashImage;
    }
}
