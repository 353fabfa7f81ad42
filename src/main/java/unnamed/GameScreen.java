/*
 * Runs one play screen as a numbered mode machine: setScreenMode stores the mode and enterMode
 * sets it up, updateMode advances it each frame and paintMode draws it. Entering mode 0 or 2
 * builds the stage and passes through mode 3 into mode 1, the running game. The end of a stage
 * enters mode 4, which either moves the world to another screen or opens the tally modes 5 and 6;
 * the rank and notice modes 7 and 8 and the routing mode 13 follow from those, and mode 9 is the
 * continue prompt. runStageLoadStep reads the map and loads sheets one step per screen id, and
 * releaseStage frees them again. Round totals, grades, best scores and level live in fields shared
 * by these paths: accumulateStats fills them, and updateGrade, computeRank and the tally screens
 * read them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Concrete subclasses supply the fonts, the caption pair drawing and the score recording.
 * enterMode casts this object to GameScreen2, and pressBonus and tickBonus cast it to InputState.
 * The tally and choice painters cast world to ListItemRenderer. An instance therefore has to be of
 * those types for those paths to run.
 */
public abstract class GameScreen extends Battlefield {
	/**
	 * Current mode. It is changed through setScreenMode so that enterMode sets up each new mode,
	 * and it is read by updateMode, paintMode, pauseGame and updateLabel.
	 */
	public int screenMode;
	/**
	 * Image sheets kept in fixed slots, for instance 30 for the HUD sheet, 32 for the tally icons
	 * and 34 for the bonus icons. Null marks an empty slot, and releaseImages empties all of them.
	 */
	public TileMap[] images = new TileMap[35];
	public boolean ready = false;
	/**
	 * Best round score per position 0 to 2. computeRank compares roundScore with the entry for the
	 * current position and also sums all three.
	 */
	private int[] bestScores = new int[3];
	/**
	 * Round total, summed from each stage score by accumulateStats and raised by the tally bonuses
	 * in tickTimers.
	 */
	public int roundScore;
	/**
	 * Value computeRank picked for the round, or -1 when none. hasRank tests for -1, and mode 13
	 * records the value or hands it on.
	 */
	private int rank;
	/**
	 * Cursor over stage positions; -1 means none, and advanceCursor wraps it to -1 once it has
	 * reached 11.
	 */
	public int pageIndex = -1;
	/**
	 * Highest pageIndex reached so far; it is only ever raised.
	 */
	public int maxPageIndex = 0;
	public int lastEp = 0;
	/**
	 * Set when the mode 8 screen has been shown at position 11, so later passes skip that screen.
	 */
	public boolean warned;
	/**
	 * Four pairs of counters, each a total and a done count summed over the round; updateGrade
	 * reads every pair as done out of total.
	 */
	public int hitsTotal = 0;
	public int hitsDone = 0;
	public int missTotal = 0;
	public int missDone = 0;
	public int dodgeTotal = 0;
	public int dodgeDone = 0;
	public int guardTotal = 0;
	public int guardDone = 0;
	/**
	 * Best grade reached per position 0 to 2. updateGrade only raises an entry, and the sum of all
	 * three is compared with levelThresholds.
	 */
	public short[] grades = new short[3];
	public short grade;
	/**
	 * Current level, -1 before the first; levelUp raises it to at most 5.
	 */
	public int level = -1;
	public int tickBase = 0;
	public int tick;
	public int elapsed;
	/**
	 * State of the continue prompt in mode 9: -1 while waiting for a key, 1 to continue, 0 to give
	 * up. A choice is acted on only once the blink started by the key has run out.
	 */
	private int continueChoice = -1;
	public int margin;
	public int gap;
	public int speed;
	public int lineGap;
	public boolean locked = false;
	public boolean suspended = false;
	private int scoreCountLeft;
	private int scoreCountTotal;
	private int scoreCountStart;
	/**
	 * 0 means no typing is in progress. It stays 1 while characters are still being placed, then
	 * counts up once per frame until it passes 12 and the animation ends.
	 */
	public int typeTimer;
	/**
	 * Fixed-point x of the moving head character.
	 */
	public int typePos;
	/**
	 * Number of leading characters of typeText already settled at their final place.
	 */
	public int typeCount;
	public char[] typeText;
	/**
	 * Value that typeStep returns on the frame the animation ends.
	 */
	public boolean typeDone;
	public Font font;
	/**
	 * Milliseconds added up by tickTimers since resetTimers.
	 */
	public long timeAcc = 0L;
	/**
	 * timeAcc at the last counter step; it is shared by all five counters, so a step needs timeAcc
	 * minus this to reach that counter's step time.
	 */
	public long lastTime = 0L;
	/**
	 * Five tally counters set up by resetTimers; each counts from 0 up to the matching entry of
	 * limits.
	 */
	public int[] ticks;
	public int[] limits;
	/**
	 * The paused value the round tally last reacted to. Each change found by tickTimers adds
	 * 100000 to roundScore, and paintMenu picks flag tile 5 or 4 from this field.
	 */
	public boolean wasGuard = false;
	/**
	 * Blink clock in milliseconds, kept between 0 and 500 by tickBlink.
	 */
	public long blinkTime = 0L;
	/**
	 * -1 when idle, 0 while counting blinkTime down from 500, 1 while counting it up from 0.
	 */
	public int blinkMode = -1;
	/**
	 * Bit flags gathered for paintOverlay and cleared after each paint; a value of -1 makes
	 * paintOverlay draw tile 0 at the top band origin.
	 */
	public int drawFlags;
	/**
	 * Values last handed to the HUD, one per HUD part 0 to 13; -1 means unset, and layoutHud
	 * resets all of them.
	 */
	public int[] hudValues = new int[14];
	/**
	 * HUD part records of seven ints each, built by layoutHud. Entries 0 to 3 are the rectangle,
	 * with 1 as top and 2 and 3 as width and height. Entries 4 and 5 hold the origin of the part's
	 * band, and entry 6 selects the band: 0 for the top band, 1 for the one under the field.
	 */
	public int[][] sprites = new int[16][];
	/**
	 * Sheet tile used to place each HUD part, by index into sprites.
	 */
	public short[] spriteOrder = {27, 22, 24, 20, 25, 21, 26, 19, 29, 28, -1, -1, -1, 31, 23, 30};
	/**
	 * HUD layout from layoutHud. Entry 0 is the clip top of the play field and 1 the height of the
	 * black top band. Entries 6 and 7 are the origin of the top band, and 8 and 9 that of the band
	 * under the field.
	 */
	public int[] layout = new int[11];
	public char[] numText;
	/**
	 * Milliseconds since resetHint; -1 keeps the timer off, and advanceHintTimer stops adding once
	 * it has passed 2000.
	 */
	public int hintTimer = -1;
	public int hintIndex = -1;
	/**
	 * While true, stages 0 and 1 start with the bonus features of enterBonus. While false,
	 * entering position 0 skips the intro.
	 */
	public boolean tutorialPending = true;
	/**
	 * Set by enterBonus at position 0. While this or bonusActive is true, pressBonus, tickBonus
	 * and drawBonusIcons do their work.
	 */
	public boolean hasBonus;
	/**
	 * Milliseconds left before a queued bonus press is applied.
	 */
	private int bonusTimer;
	/**
	 * Slot queued by a negative press, -1 when none; bonusPower holds that press's power made
	 * positive.
	 */
	private int bonusSlot;
	private int bonusPower;
	/**
	 * Remaining cooldown per bonus slot in milliseconds; a slot's mask bit is cleared once its
	 * cooldown is no longer positive.
	 */
	private int[] bonusCool;
	/**
	 * One bit per bonus slot 0 to 11 whose icon is shown.
	 */
	private int bonusMask;
	public boolean bonusActive;
	/**
	 * Character drawn under each bonus icon, by slot.
	 */
	public char[] keyLabels = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '3', '9'};
	public Animator[] bonusIcons;
	/**
	 * One entry per tutorial step, 1 when done and 0 otherwise, allocated by enterBonus for
	 * positions 0 and 1.
	 */
	public int[] tutorialStepsDone;
	/**
	 * Object indexes stepped through by stepKonami, in this order.
	 */
	private int[] bonusOrder = {15, 14, 13, 12, 11, 10};
	/**
	 * Index into bonusOrder of the last raised object, -1 before the first step. konamiDir is true
	 * when the next stepKonami call acts.
	 */
	private int konamiPos = -1;
	private boolean konamiDir = true;

	/**
	 * landed is what mode 1 of updateMode checks to end the stage: on the next frame it saves the
	 * state and enters mode 4.
	 */
	public final void flagRedraw() { this.landed = true; }
	/**
	 * Returns the first position after from that isBlockingTile does not reject, or -1 when the
	 * walk reaches 11 or beyond while still blocked. For example from 9, with 10 and 11 both
	 * blocked, next goes 10, then 11, and -1 is returned. An open position of 11 or more is
	 * returned as it is.
	 */
	public final int findNextUnlocked(int from) {
		int next = from + 1;
		while (isBlockingTile(next)) {
			if (next >= 11) return -1;
			next++;
		}
		return next;
	}
	/**
	 * True when the next open position falls in another toCell group than pos; a -1 from
	 * findNextUnlocked is passed to toCell unchanged.
	 */
	public final boolean isNewTier(int pos) {
		return toCell(pos) != toCell(findNextUnlocked(pos));
	}
	/**
	 * Moves position to the next open position. Once none is left it parks at 11, and later calls
	 * do nothing. In campaign mode 1 the page cursor follows position and raises maxPageIndex.
	 */
	public final void advanceSelection() {
		if (position >= 11) return;
		position = findNextUnlocked(position);
		if (position == -1) {
			position = 11;
			return;
		}
		if (campaignMode == 1) {
			pageIndex = position;
			if (position > maxPageIndex) maxPageIndex = position;
		}
	}
	/**
	 * Same walk for pageIndex alone. At 11 or beyond it wraps to -1, and it also becomes -1 when
	 * no open position follows.
	 */
	public final void advanceCursor() {
		if (pageIndex >= 11) {
			pageIndex = -1;
			return;
		}
		pageIndex = findNextUnlocked(pageIndex);
		if (pageIndex == -1) return;
		if (pageIndex > maxPageIndex) maxPageIndex = pageIndex;
	}
	/**
	 * Keeps the chosen stage both in stage and in lastEp.
	 */
	public final void setEp(final int epSelection) {
		this.stage = epSelection;
		lastEp = epSelection;
	}
	public final void setBestScore(final int slot, final int count) {
		bestScores[slot] = count;
	}
	public final int getBestScore(final int slot) {
		return bestScores[slot];
	}
	/**
	 * Folds the current stage counters into the round totals. updateGrade reads each pair as done
	 * over total, so stageClears over deathCount makes up the miss share weighted 30.
	 */
	public final void accumulateStats() {
		roundScore += this.score;
		hitsTotal += this.killCount;
		hitsDone += this.useCount;
		missTotal += this.deathCount;
		missDone += this.stageClears;
		dodgeTotal += this.bulletHits;
		dodgeDone += this.stompCount;
		guardTotal += this.specialHits;
		guardDone += this.enemyKills;
	}
	/**
	 * Clears the loadout through resetProgress and zeroes every round total; enterMode calls this
	 * when a round starts at sub position 0.
	 */
	public final void resetStats() {
		resetProgress();
		roundScore = 0;
		hitsTotal = 0;
		hitsDone = 0;
		missTotal = 0;
		missDone = 0;
		dodgeTotal = 0;
		dodgeDone = 0;
		guardTotal = 0;
		guardDone = 0;
		this.paused = false;
	}
	/**
	 * One step of a staged load, chosen by screen id. Id 22 resets and reads the map, 24 to 31
	 * load sheets, 32 to 36 load item sheets, 37 finishes the stage setup, 19 frees images and 20
	 * loads text. Ids with their own loader return its result; every other id returns true.
	 */
	public final boolean runStageLoadStep(final int screenId) {
		switch (screenId) {
			default:
				break;
			case 22:
				resetState();
				return loadMap(position);
			case 23:
				return true;
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
				return loadAssets(position, screenId);
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
				return loadItems(screenId);
			case 37:
				// enterBonus builds icons from images[34], loaded by step 30, and layoutHud reads
				// images[30] from step 25, so this step comes after those.
				enterBonus(position);
				this.resetStates();
				// Starting the count at the current score leaves nothing to count off.
				startScoreCount(this.score);
				TileMap.clearCache();
				layoutHud();
				clearFlash();
				break;
			case 19:
				TileMap.clearCache();
				this.world.cachedData = null;
				releaseImages();
				ScaledCanvas.collectGarbage();
				break;
			case 20:
				ScaledCanvas.collectGarbage();
				GameUtils.loadText(2);
				break;
		}
		return true;
	}
	// decide which rank, if any, the finished round earns
	private void computeRank() {
		// A new best for the current position is stored and saved, and rank becomes the sum of all
		// three best scores; otherwise a pending score is reused. When needsNetwork is false, rank
		// is recomputed as the three bests with the current one replaced by roundScore, and kept
		// only if it reaches at least one entry of getScores. Example: bests 100, 200, 300 at
		// position 1 with roundScore 250 give 650, which stays only if some listed score is 650 or
		// less.
		rank = -1;
		if (roundScore > getBestScore(getPosition())) {
			rank = 0;
			setBestScore(getPosition(), roundScore);
			this.saveScores(-1);
			for (int i = 0; i < 3; i++) rank += getBestScore(i);
		} else if (this.pendingScore != -1) {
			rank = this.pendingScore;
		}
		if (!this.needsNetwork()) {
			rank = 0;
			for (int i = 0; i < 3; i++) {
				rank += (i != getPosition()) ? getBestScore(i) : roundScore;
			}
			boolean found = false;
			int[] scores = getScores();
			for (int i = 0; i < scores.length && !found; i++) if (rank >= scores[i]) found = true;
			if (found == false) rank = -1;
		}
	}
	// has rank
	public final boolean hasRank() { return rank != -1; }
	// update grade
	public final void updateGrade() {
		// Weighted percentage of the four round ratios, with weights 30, 20, 30 and 20 that sum to
		// 100; a pair with a zero total counts as 100. Example: misses 5 done of 10 with the rest
		// full give (50*30 + 100*20 + 100*30 + 100*20) / 100 = 85, which is grade 4.
		int total = ((missTotal == 0 ? 100 : missDone * 100 / missTotal) * 30
					+ (hitsTotal == 0 ? 100 : hitsDone * 100 / hitsTotal) * 20
					+ (dodgeTotal == 0 ? 100 : dodgeDone * 100 / dodgeTotal) * 30
					+ (guardTotal == 0 ? 100 : guardDone * 100 / guardTotal) * 20) / 100;
		// Totals up to 60 give grade 1, and each further 10 add one grade. A total above 100
		// matches no branch and leaves grade as it was.
		if (total <=  60) this.grade = 1;
		else if (total <=  70) this.grade = 2;
		else if (total <=  80) this.grade = 3;
		else if (total <=  90) this.grade = 4;
		else if (total <= 100) this.grade = 5;
		// Only an improvement is kept for the position.
		if (grade > grades[getPosition()]) grades[getPosition()] = grade;
	}
	// has level
	public final boolean reachedLevel(int required) {
		// level starts at -1, so no required value of 0 or more passes before the first level up.
		return required <= this.level;
	}
	// can level up
	public final boolean canLevelUp() {
		// level starts at -1, so the first check reads levelThresholds[0]; the sum of the three
		// best grades must reach the next threshold.
		int total = 0;
		for (int i = 0; i < 3; i++) total += grades[i];
		return level < 5 && this.levelThresholds[level + 1] <= total; // six ranks (0-5): levelUp, paintChoice and the rank list stop at 5
	}
	// level up
	public final void levelUp() {
		// Raises level past every threshold the grade sum reaches and stops at the first one it
		// misses, so several levels can be gained at once. Example: at level 1 with sum 9 and
		// thresholds 6, 8 and 10 for levels 2 to 4, the loop ends at level 3.
		int total = 0;
		for (int i = 0; i < 3; i++) total += grades[i];
		for (int i = level + 1; i < 6; i++) {
			if (this.levelThresholds[i] > total) break;
			level = i;
		}
	}
	// reset upgrade screen loadout
	public final void resetProgress() {
		// Empties all five slots and marks slot 0 with -1. It then gives the starting slot its
		// default ammo and leaves the player not held.
		for (int i = 0; i < 5; i++) this.slotAmmo[i] = 0;
		this.slotAmmo[0] = -1;
		this.currentSlot = this.startingSlot();
		this.slotAmmo[this.currentSlot] = PlayerState.slotDefault(this.currentSlot);
		this.setHeld(false);
	}
	// save state
	public final void saveState(boolean saveTimer) {
		// savedState layout: 0 to 4 hold slot ammo, 5 the reload timer, 6 the current slot, 7 the
		// vehicle flag as 1 or 0, 8 body health and 9 shield energy. With saveTimer false, entry 5
		// keeps its earlier value.
		this.savedState[7] = this.isInVehicle() ? 1 : 0;
		if (saveTimer) this.savedState[5] = this.reloadTimer;
		this.savedState[6] = this.currentSlot;
		this.savedState[8] = this.bodyHealth;
		this.savedState[9] = this.shieldEnergy;
		for (int i = 0; i < 5; i++) this.savedState[i] = this.slotAmmo[i];
	}
	// restore state
	public final void restoreState() {
		// Reverses saveState. setHeld runs first because the shield is restored only when
		// isInVehicle is then true. Each slot other than 0 that comes back with ammo adds one to
		// switchCount.
		this.setHeld(this.savedState[7] != 0);
		this.reloadTimer = this.savedState[5];
		this.currentSlot = this.savedState[6];
		this.bodyHealth = this.savedState[8];
		if (this.isInVehicle()) this.shieldEnergy = this.savedState[9];
		for (int i = 0; i < 5; i++) {
			this.slotAmmo[i] = this.savedState[i];
			if (i != 0 && this.slotAmmo[i] > 0) this.switchCount++;
		}
	}
	// prepare counting the score down to the given value
	private void startScoreCount(final int target) {
		// Stores the distance to count off and the starting score; a negative target is raised to
		// 0. Example: score 5000 and target 0 give 5000 left and 5000 total.
		int clamped = target < 0 ? 0 : target;
		scoreCountLeft = this.score - clamped;
		scoreCountTotal = scoreCountLeft;
		scoreCountStart = this.score;
	}
	// move the score towards its target, the whole distance taking about a second
	private void stepScoreCount(final int delay) {
		// Each frame removes delay times total over 1000, so the full distance takes about 1000 ms
		// of delays. With total 5000 and delay 50 that is 250 per frame over 20 frames. An
		// overshoot snaps score to start minus total, which is the target.
		int delta = (delay * scoreCountTotal) / 1000;
		if (scoreCountLeft > 0) {
			scoreCountLeft -= delta;
			this.score -= delta;
			if (scoreCountLeft < 0) {
				scoreCountLeft = 0;
				this.score = scoreCountStart - scoreCountTotal;
			}
		}
		if (scoreCountLeft < 0) {
			scoreCountLeft += delta;
			this.score += delta;
			if (scoreCountLeft > 0) {
				scoreCountLeft = 0;
				this.score = scoreCountStart - scoreCountTotal;
			}
		}
	}
	// update for the current mode
	public final void updateMode(final int delay) {
		// Per-frame work for the current mode; modes without a case do nothing here.
		switch (screenMode) {
			case 1:
				// Mode 1 is the running stage; pairs of startTiming and stopTiming with the same
				// id bracket its sections.
				elapsed += this.getDelay();
				// While the world's bonus intro is up, a press in mask 2097152 skips the intro and
				// drops the tutorial flag and the left caption. It also sets drawFlags to -1. The
				// same press cycles the slot below.
				if (this.world.hasBonus && this.isAnyPressed(2097152)) {
					skipIntro();
					this.world.tutorialPending = false;
					this.leftCaption = null;
					drawFlags = -1;
				}
				// Pause only opens when mask 4194304 is pressed without mask 2097152.
				if (this.isAnyPressed(4194304) && !this.isAnyPressed(2097152)) {
					pauseGame(false);
				}
				if (this.isAnyPressed(2097152)) this.cycleSlot(true);
				stepScoreCount(delay);
				tick++;
				this.startTiming(14);
				updateObjects();
				this.stopTiming(14);
				this.startTiming(11);
				// On foot, updateMovement's result advances the ticks and the unmanned update
				// follows; in a vehicle, step's result does.
				if (!this.isInVehicle()) {
					advanceTicks(this.updateMovement(delay, false));
					this.updateUnmanned(delay);
				} else {
					advanceTicks(this.step(delay, false));
				}
				if (!this.world.isInVehicle()) this.updateSpritePosition();
				else {
					this.updateBounds();
					this.getScreenRect();
				}
				this.stopTiming(11);
				this.startTiming(9);
				// Boarding takes priority; only an on-foot player who cannot board nudges the
				// view.
				if (this.canBoard()) this.boardVehicle();
				else if (!this.isInVehicle()) this.nudgeView();
				updateEvent(delay);
				this.startTiming(15);
				updateSpawners();
				this.stopTiming(15);
				// The boss update runs only on a final stage.
				if (isFinalStage(position)) this.updateStageBoss(delay);
				updateEntities(delay);
				updatePickups(delay);
				this.stopTiming(9);
				this.startTiming(10);
				updateDecals(delay);
				this.stopTiming(10);
				this.startTiming(12);
				updateCombat(delay, delay);
				updatePhysicsAll(delay, delay);
				compactProjectiles();
				this.stopTiming(12);
				this.startTiming(13);
				updateParticles(delay);
				// When a typing animation ends with its done flag set while flying, the stage is
				// marked as landed.
				if (typeStep(delay)) {
					if (this.flying) {
						this.landed = true;
					}
				}
				this.stopTiming(13);
				advanceHintTimer(delay);
				tickBonus(delay);
				// A pending recovery sends the game to the continue prompt of mode 9. Otherwise a
				// landed stage saves its state, including the reload timer, and moves to mode 4.
				if (this.tickRecovery(delay)) {
					setScreenMode(9);
				} else if (this.landed) {
					if (this.world.isInVehicle()) {
						// In a vehicle, when the next position is a final stage and is blocked,
						// the world is released from hold. Unless it is dropping, it is also put
						// in mode 1 and paused.
						if (isFinalStage(position + 1) && isBlockingTile(position + 1)) {
							if (!this.world.dropping) {
								this.world.setMode(1);
								this.world.paused = true;
							}
							this.world.setHeld(false);
						}
					}
					saveState(true);
					this.landed = false;
					setScreenMode(4);
				}
				break;
			case 5:
				tickTimers(false, delay);
				// Mode 5, the stage tally: counters run each frame, and a press in mask 2113568
				// moves the world to screen 4.
				if (this.isAnyPressed(2113568)) {
					ScaledCanvas.collectGarbage();
					this.world.pushScreen(4);
				}
				break;
			case 6:
				tickTimers(true, delay);
				// Mode 6, the round tally, decides on the press. It goes to screen 2 when an
				// upgrade is needed. Otherwise a rank or a possible level up shows mode 7, the
				// first visit at position 11 shows mode 8, and anything else goes to screen 5.
				if (this.isAnyPressed(2113568)) {
					ScaledCanvas.collectGarbage();
					if (this.isUpgradeNeeded()) this.world.pushScreen(2);
					else {
						computeRank();
						if (hasRank() || canLevelUp()) setScreenMode(7);
						else if (position == 11 && !warned) {
							setScreenMode(8);
							warned = true;
						} else this.world.pushScreen(5);
					}
				}
				break;
			case 7:
				// Mode 7 applies the level up on the press. It then shows mode 8 once at position
				// 11 and goes to mode 13 otherwise.
				if (this.isAnyPressed(2113568)) {
					levelUp();
					if (position == 11 && !warned) {
						setScreenMode(8);
						warned = true;
						return;
					}
					setScreenMode(13);
				}
				break;
			case 8:
				if (this.isAnyPressed(2113568)) {
					setScreenMode(13);
				}
				break;
			case 9:
				// Mode 9, the continue prompt, acts once the blink has run out. Choice 1 spends a
				// continue, resets the reload, counts the score down to 0 and resumes mode 1.
				// Choice 0 goes to screen 2.
				if (!tickBlink(delay)) {
					if (continueChoice == 1) {
						this.continuesUsed++;
						continueChoice = -1;
						this.reloadDone = false;
						this.resetReload();
						startScoreCount(0);
						setScreenMode(1);
					}
					if (continueChoice == 0) {
						continueChoice = -1;
						this.world.pushScreen(2);
					}
				}
				// A key is only taken while no choice is pending. It starts a rising blink, so the
				// choice takes effect about 500 ms later.
				if (this.isAnyPressed(2097152) && continueChoice == -1) {
					setBlink(1);
					continueChoice = 1;
				}
				if (this.isAnyPressed(4194304) && continueChoice == -1) {
					setBlink(1);
					continueChoice = 0;
				}
				break;
			default:
				break;
		}
	}
	// paint for the current mode
	public final void paintMode(Graphics g) {
		// Mode 9 draws the game and then the bonus prompt; modes without a case draw nothing here.
		switch(screenMode) {
			case 1:
				paintGame(g, true);
				break;
			case 5:
				paintMenu(g, false);
				break;
			case 6:
				paintMenu(g, true);
				break;
			case 7:
				paintChoice(g);
				break;
			case 8:
				paintResult(g);
				break;
			case 9:
				paintGame(g, true);
				paintBonus(g);
			default:
				break;
		}
	}
	// paint game
	private final void paintGame(Graphics g, boolean withFooter) {
		// Draws the 120 by 112 play field, offset by viewOffsetX and viewOffsetY, from back to
		// front. The order is scrolling layers, layer 2 objects, pickups and boss, entities, then
		// the player sprite and bonus icons. Decals and projectiles, glow, particles, layer 3
		// objects, HUD and typing come after. Last come the black side bars and the overlay.
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(0);
		g.translate(this.viewOffsetX, this.viewOffsetY);
		// The clip starts below the top band at layout[0], so the field keeps 112 minus that
		// height.
		g.setClip(0, layout[0], 120, 112 - (layout[0]));
		
		drawScrollingLayers(g);
		this.startTiming(2);
		drawObjects(g, 2);
		this.stopTiming(2);
		this.startTiming(3);
		drawPickups(g);
		if (isFinalStage(position)) this.paintStageBoss(g);
		this.stopTiming(3);
		this.startTiming(6);
		drawEntities(g);
		this.stopTiming(6);
		this.startTiming(5);
		this.drawSprite(g);
		if (!this.isInVehicle()) this.paintSprite(g);
		drawBonusIcons(g);
		this.stopTiming(5);
		this.startTiming(7);
		drawDecals(g);
		drawProjectiles(g);
		this.stopTiming(7);
		this.startTiming(4);
		this.drawGlow(g);
		drawParticles(g);
		drawObjects(g, 3);
		if (isFlashOn()) drawHud(g);
		paintTyping(g);
		this.stopTiming(4);
		// Translation and clip return to the whole screen before the side bars, which cover
		// everything left of viewOffsetX and right of the 120 wide field.
		g.translate(-this.viewOffsetX, -this.viewOffsetY);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.startTiming(8);
		g.setColor(0);
		int sidebarX = this.viewOffsetX + 120;
		g.fillRect(sidebarX, 0, this.screenWidth - sidebarX, this.screenHeight);
		g.fillRect(0, 0, this.viewOffsetX, this.screenHeight);
		paintOverlay(g, withFooter);
		if (withFooter) drawPair(g, this.leftCaption, this.rightCaption);
		this.stopTiming(8);
	}
	// start typing text
	public final void startTyping(char[] text, boolean signalDone) {
		// A call while typing is already running is ignored, so an animation in progress is never
		// replaced.
		if (!isTyping()) {
			typeTimer = 1;
			this.typeText = text;
			this.typeDone = signalDone;
			this.typePos = 0;
			this.typeCount = 0;
		}
	}
	// type step
	private final boolean typeStep(int delay) {
		// Each frame the head moves right by a fixed step. When it reaches the right edge of the
		// settled text, one more character settles and the head moves back by the width of the
		// sample pair. After all characters have settled, typeTimer counts frames; the frame it
		// passes 12 ends the animation and returns typeDone, and every other frame returns false.
		if (!isTyping()) return false;
		final char[] sample = {'M', ' '};
		int stepWidth = font.charsWidth(sample);
		int width = font.charsWidth(typeText);
		int typedWidth = font.charsWidth(typeText, 0, typeCount);
		// The text starts at 60 minus half its width, which centres it in the 120 wide field; a
		// width of 40 starts at 20.
		int start = 60 - (width / 2);
		typePos += ScaledCanvas.identityAlt(ScaledCanvas.scale120(65536));
		int headX = FixedMath.fixedToInt(typePos);
		if (typeCount < typeText.length) {
			if (headX >= (start + typedWidth)) {
				typeCount++;
				typePos -= FixedMath.intToFixed(stepWidth);
			}
		} else {
			typeTimer++;
		}
		if (typeTimer <= 12) return false;
		typeTimer = 0;
		return typeDone;
	}
	// clear typing animation
	public final void clearTyping() {
		typeTimer = 0;
	}
	// is typing
	public final boolean isTyping() {
		return typeTimer > 0;
	}
	// paint typing animation
	private final void paintTyping(Graphics g) {
		// Draws the settled characters from the centred start, then every unsettled one spaced by
		// the sample width leftwards from the head.
		if (!isTyping()) return;
		char[] sample = {'M', ' '};
		int stepWidth = font.charsWidth(sample);
		int width = font.charsWidth(typeText);
		int start = 60 - (width / 2);
		int headX = FixedMath.fixedToInt(typePos);

		// Once every character has settled, the text blinks: it is hidden on frames where
		// typeTimer modulo 4 is 0 or 1.
		if (typeTimer > 1 && (typeTimer % 4) < 2) return;
		
		font.drawChars(g, typeText, 0, typeCount, start, 56, 0);
		for (int i = 0; (typeCount + i) < typeText.length; i++) {
			font.drawChars(g, typeText, typeCount + i, 1, headX - (i * stepWidth), 56, 0);
		}
	}
	// reset timers (level grading)
	public final void resetTimers(boolean roundTotals) {
		// Sets up the five tally counters. With roundTotals they count to the round done values
		// and the grade; otherwise they count to the current stage counters and 0 for the grade.
		timeAcc = 0;
		ticks = new int[5];
		limits = new int[5];
		ticks[0] = 0;
		limits[0] = roundTotals ? dodgeDone : this.stompCount;
		ticks[1] = 0;
		limits[1] = roundTotals ? guardDone : this.enemyKills;
		ticks[2] = 0;
		limits[2] = roundTotals ? missDone : this.stageClears;
		ticks[3] = 0;
		limits[3] = roundTotals ? hitsDone : this.useCount;
		ticks[4] = 0;
		limits[4] = roundTotals ? grade : 0;
		wasGuard = false;
		lastTime = 0;
	}
	// update timers (level grading)
	public final void tickTimers(boolean roundTotals, int delay) {
		// Only the first unfinished counter is updated on a call. It steps when the time since the
		// last step reaches 1000 over its limit, so a counter fills in about a second. A running
		// counter cannot have a limit of 0, since it starts at 0 and must stay below its limit.
		timeAcc += delay;
		for(int i = 0; i < 5; i++) {
			if(ticks[i] < limits[i]) {
				int stepTime = Math.max(1, 1000 / limits[i]);
				if(timeAcc - lastTime >= stepTime) {
					lastTime = timeAcc;
					// In the round tally, the grade counter first pays 100000 once whenever paused
					// differs from wasGuard, and that frame adds no grade step.
					if(roundTotals && i == 4 && wasGuard != this.paused) {
						wasGuard = this.paused;
						roundScore += 100000;
						return;
					}
					// several steps passed within one frame
					if(stepTime < delay) {
						// With limit 40 the step time is 25 ms; a delay of 50 adds 50 / 25 + 1 = 3
						// steps, clamped to the limit.
						ticks[i] += (delay / stepTime) + 1;
						int[] source = (ticks[i] > limits[i]) ? limits : ticks;
						ticks[i] = source[i];
					} else {
						ticks[i]++;
					}
					// Each step of counter 2 adds 10000 to the score being tallied, roundScore or
					// score.
					if (i == 2) {
						if (roundTotals) roundScore += 10000;
						else this.score += 10000;
					}
					if (this.entries[8] != "") {
						this.playSound(8, 1);
					}
				}
				// Returning here keeps the later counters waiting until this one reaches its
				// limit.
				return;
			}
		}
		// After all counters are full, a change in paused still pays 100000 once more than a
		// second has passed since the last step.
		if(roundTotals && wasGuard != this.paused) {
            if(timeAcc - lastTime > 1000){
            	lastTime = timeAcc;
                wasGuard = this.paused;
                roundScore += 100000;
                return;
            }
        }
	}
	// end of stage tally screen
	public final void paintMenu(Graphics g, boolean last) {
		// Lays out the tally table from measured heights. Rows take their height from icon sizes
		// in images[32] and images[30], or one font line when a sheet is missing, and spare room
		// is spread between the sections. last selects the round tally, which adds the exploration
		// row and the rating row and shows roundScore instead of the stage score.
		int smallLine = smallFont().getHeight();
		int largeLine = largeFont().getHeight();
		int screenH = this.screenHeight;
		int screenW = this.screenWidth;
		ListItemRenderer panel = (ListItemRenderer) this.world;
		panel.paintBackground(g);
		char[][] page = new char[1][];
		if(last) page[0] = GameUtils.readText(131245);
		else page[0] = GameUtils.readText(131246);
		int titleH = 0 + panel.drawCenteredText(g, 0, page, 0, false, false);
		int bodyH = screenH - titleH - drawPair(g, this.leftCaption, this.rightCaption);
		int top = titleH + gap;
		int avail = bodyH - 2 * gap;
		int ratingValueH = largeLine + lineGap;
		int ratingPanelGap = last ? ratingValueH : 0;
		int[] row2LeftRect = Rect.newRect();
		int[] row1RightRect = Rect.newRect();
		int[] row1LeftRect = Rect.newRect();
		int[] exploreRect = Rect.newRect();
		int[] flagRect = Rect.newRect();
		int[] clockRect = Rect.newRect();
		int row2LeftH;
		if (images[32] != null) {
			images[32].getTileRect(3, row2LeftRect);
			row2LeftH = row2LeftRect[3] + gap;
		} else {
			row2LeftH = smallLine + lineGap;
		}
		int row1RightH;
		if (images[32] != null) {
			images[32].getTileRect(1, row1RightRect);
			row1RightH = row1RightRect[3] + gap;
		} else {
			row1RightH = smallLine + lineGap;
		}
		int row1LeftH;
		if (images[32] != null) {
			images[32].getTileRect(0, row1LeftRect);
			row1LeftH = row1LeftRect[3] + gap;
		} else {
			row1LeftH = smallLine + lineGap;
		}
		int exploreH = 0;
		int flagH = 0;
		if (last) {
			if (images[32] != null) {
				images[32].getTileRect(2, exploreRect);
				exploreH = exploreRect[3] + gap;
				images[32].getTileRect(5, flagRect);
				flagH = flagRect[3] + gap;
			} else {
				exploreH = smallLine + lineGap;
			}
		}
		int row2RightH;
		if (images[30] != null) {
			images[30].getTileRect(13, clockRect);
			row2RightH = clockRect[3] + gap;
		} else {
			row2RightH = smallLine + lineGap;
		}
		// The table height is the score row, the rating gap, the taller cell of each icon row, the
		// exploration row and 4 for the border.
		int totalHeight = ratingValueH + ratingPanelGap
				+ (row1RightH > row1LeftH ? row1RightH : row1LeftH)
				+ (row2LeftH > row2RightH ? row2LeftH : row2RightH)
				+ exploreH;
		totalHeight += 4;//border
		boolean showExploreIcon = true;
		if (totalHeight > avail) {
			// not enough room: the explore row becomes wrapped text without its icon
			showExploreIcon = false;
			int withoutExplore = totalHeight - exploreH;
			int textW = screenW - 2 * margin - flagRect[2];
			char[][] explorePage = GameUtils.buildPage(largeFont(), GameUtils.readText(87), textW, null);
			// The exploration row is remeasured as its wrapped text lines or the flag height,
			// whichever is taller.
			exploreH = explorePage.length * largeLine > flagH ? explorePage.length * largeLine : flagH;
			totalHeight = withoutExplore + exploreH;
		}
		int frameX = 0 + margin;
		int frameW = screenW - 2 * margin;
		int spacerCount = 0;
		if (row1RightH != 0 || row2LeftH != 0) spacerCount++;
		if (row1LeftH != 0 || row2RightH != 0) spacerCount++;
		if (exploreH != 0) spacerCount++;
		// Spare height is shared among the sections; avail 100, total 70 and 3 sections give 10
		// each. With gap 4 that is capped at 8, top moves down by (100 - 70 - 24) / 2 = 3, and
		// avail shrinks to 94.
		int divGap = totalHeight > avail ? 0 : (avail - totalHeight) / spacerCount;
		if (divGap > 2 * gap) {
			// cap spacing at 2x, centre the remainder
			divGap = 2 * gap;
			top += (avail - totalHeight - spacerCount * divGap) / 2;
			avail = totalHeight + spacerCount * divGap;
		}
		// Inside the 2 pixel frame border the grid is drawn: a line under each row and a centre
		// divider between the two cells of each icon row.
		int x = frameX;
		int y = top;
		x += 2;
		y += 2;
		frameW -= 4;
		avail -= 4;
		g.setColor(11976694);
		int row1Left = row1LeftH + divGap;
		int row1Right = row1RightH + divGap;
		int topH = row1Left > row1Right ? row1Left : row1Right;
		g.drawLine(x, y + topH, x + frameW, y + topH);
		g.drawLine(x + frameW / 2, y, x + frameW / 2, y + topH);
		int lineY = y + topH;
		int row2Left = row2LeftH + divGap;
		int row2Right = row2RightH + divGap;
		int botH = row2Left > row2Right ? row2Left : row2Right;
		g.drawLine(x, lineY + botH, x + frameW, lineY + botH);
		// The second row's divider appears only when the clock sheet is loaded.
		if(images[30] != null) g.drawLine(x + frameW / 2, lineY, x + frameW / 2, lineY + botH);
		lineY += botH;
		panel.paintRoundFrame(g, frameX, top, frameW + 4, avail + 4);
		if (last) {
			exploreH += divGap;
			g.drawLine(x, lineY + exploreH, x + frameW, lineY + exploreH);
			lineY += exploreH;
		}
		g.drawLine(x, lineY + ratingPanelGap, x + frameW, lineY + ratingPanelGap);

		int cx = frameX + 2;
		int cy = top + 2;
		String prefix = "x ";
		int cellH = row1Left > row1Right ? row1Left : row1Right;
		int iconX = cx + row1LeftRect[0] + margin;
		int iconY = cy + row1LeftRect[1] + (cellH - row1LeftRect[3]) / 2;
		images[32].paintTile(g, 0, -1, iconX, iconY, 0);
		int valueX = cx + frameW / 2 - margin;
		int valueY = cy + cellH / 2;
		// Values are zero-padded to two digits and right-aligned at the cell's inner edge, with a
		// small "x " drawn just to their left.
		String value = padNumber("", ticks[0], 2);
		largeFont().drawString(g, value, valueX, valueY, Graphics.RIGHT | Graphics.VCENTER);
		int prefixX = valueX - largeFont().charsWidth(value.toCharArray());
		smallFont().drawString(g, prefix, prefixX, valueY, Graphics.RIGHT | Graphics.VCENTER);
		iconX = cx + row1RightRect[0] + frameW / 2 + margin;
		iconY = cy + row1RightRect[1] + (cellH - row1RightRect[3]) / 2;
		images[32].paintTile(g, 1, -1, iconX, iconY, 0);
		valueX = cx + frameW - margin;
		valueY = cy + cellH / 2;
		value = padNumber("", ticks[1], 2);
		largeFont().drawString(g, value, valueX, valueY, Graphics.RIGHT | Graphics.VCENTER);
		prefixX = valueX - largeFont().charsWidth(value.toCharArray());
		smallFont().drawString(g, prefix, prefixX, valueY, Graphics.RIGHT | Graphics.VCENTER);
		int rowY = cy + cellH;
		if (images[30] != null) {
			int cell2H = row2Left > row2Right ? row2Left : row2Right;
			iconX = cx + row2LeftRect[0] + margin;
			iconY = rowY + row2LeftRect[1] + (cell2H - row2LeftRect[3]) / 2;
			images[32].paintTile(g, 3, -1, iconX, iconY, 0);
			valueX = cx + frameW / 2 - margin;
			valueY = rowY + cell2H / 2;
			value = padNumber("", ticks[2], 2);
			largeFont().drawString(g, value, valueX, valueY, Graphics.RIGHT | Graphics.VCENTER);
			prefixX = valueX - largeFont().charsWidth(value.toCharArray());
			smallFont().drawString(g, prefix, prefixX, valueY, Graphics.RIGHT | Graphics.VCENTER);
			iconX = cx + frameW / 2 + margin;
			iconY = rowY + (cell2H - clockRect[3]) / 2;
			images[30].paintTile(g, 13, -1, iconX, iconY, 0);
			valueX = cx + frameW - margin;
			valueY = rowY + cell2H / 2;
			value = padNumber("", ticks[3], 2);
			largeFont().drawString(g, value, valueX, valueY, Graphics.RIGHT | Graphics.VCENTER);
			prefixX = valueX - largeFont().charsWidth(value.toCharArray());
			smallFont().drawString(g, prefix, prefixX, valueY, Graphics.RIGHT | Graphics.VCENTER);
			rowY += cell2H;
		}
		if (last) {
			int exploreRowH = exploreH;
			// Without room for the icon, the wrapped text starts at the left margin instead.
			if (showExploreIcon) {
				iconX = cx + exploreRect[0] + margin;
				iconY = rowY + exploreRect[1] + (exploreRowH - exploreRect[3]) / 2;
				images[32].paintTile(g, 2, -1, iconX, iconY, 0);
			}
			int textY = rowY + exploreRowH / 2;
			int maxW = frameW - 2 * margin - (showExploreIcon ? exploreRect[2] : 0) - flagRect[2];
			char[][] explorePage = GameUtils.buildPage(largeFont(), GameUtils.readText(87), maxW, null);
			padNumber("", dodgeDone, 2);
			int textX;
			if (showExploreIcon) {
				textX = iconX + exploreRect[2] + maxW / 2;
			} else {
				textX = cx + margin + maxW / 2;
			}
			int lineTop = textY - (explorePage.length - 1) * largeLine / 2;
			for (int i = 0; i < explorePage.length; i++) {
				if (i > 0) lineTop += largeLine;
				largeFont().drawChars(g, explorePage[i], textX, lineTop, Graphics.HCENTER | Graphics.VCENTER);
			}
			int flagX = cx + frameW - margin - flagRect[2];
			int flagY = rowY + exploreRowH / 2 - flagRect[3] / 2;
			// wasGuard from the tally picks which flag tile is drawn.
			if (wasGuard) {
				images[32].paintTile(g, 5, -1, flagX, flagY, 0);
			} else {
				images[32].paintTile(g, 4, -1, flagX, flagY, 0);
			}
			rowY += exploreRowH;
		}
		// grade row (if last), then the score row
		int scoreTop;
		// In the round tally the rating from the grade counter comes first, and the score row sits
		// below it.
		if (last) {
			int ratingH = ratingPanelGap;
			defaultFont().drawChars(g, GameUtils.readText(131256), cx + margin, rowY + ratingH / 2, Graphics.LEFT | Graphics.VCENTER);
			panel.paintRating(g, ticks[4], cx + frameW - margin, rowY + ratingH / 2, Graphics.RIGHT | Graphics.VCENTER);
			scoreTop = rowY + ratingH + lineGap;
		} else {
			scoreTop = rowY + lineGap;
		}
		defaultFont().drawChars(g, GameUtils.readText(131255), cx + margin, scoreTop + ratingValueH / 2, Graphics.LEFT | Graphics.VCENTER);
		int scoreValue = last ? roundScore : this.score;
		largeFont().drawChars(g, new StringBuffer().append("").append(scoreValue).toString().toCharArray(), cx + frameW - margin, scoreTop + ratingValueH / 2, Graphics.RIGHT | Graphics.VCENTER);

		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}
	// left-pads the number with zeros to the given width
	public static String padNumber(String prefix, int number, int width) {
		// Pads with leading zeros to width characters and prepends prefix. padNumber("", 7, 2)
		// gives "07"; a number already that wide, or a negative one like -5 at width 2, is left
		// unpadded.
		String s = new StringBuffer().append("").append(number).toString();
		int len = s.length();
		for (int i = len; i < width; i++) {
			s = new StringBuffer().append('0').append(s).toString();
		}
		return new StringBuffer().append(prefix).append(s).toString();
	}
	// set blink
	public final void setBlink(int mode) {
		// Mode 0 runs blinkTime down from 500 and mode 1 runs it up from 0; any other value only
		// changes blinkMode.
		blinkMode = mode;
		if(mode == 0) blinkTime = 500;
		if(mode == 1) blinkTime = 0;
	}
	// step blink
	public final boolean tickBlink(int delay) {
		// Returns true on every frame a blink runs, including the frame that finishes it and sets
		// blinkMode back to -1; after that it returns false.
		if(blinkMode == 1) {
			if(blinkTime + delay < 500) {
				blinkTime += delay;
			} else {
				blinkTime = 500;
				blinkMode = -1;
			}
			return true;
		}
		if(blinkMode == 0) {
			if(blinkTime - delay > 0) {
				blinkTime -= delay;
			} else {
				blinkTime = 0;
				blinkMode = -1;
			}
			return true;
		}
		return false;
	}
	// paint the game with the bonus prompt on top
	public final void paintBonus(Graphics g) {
		// Repaints the game without its footer and blacks out the area below the field. It then
		// draws the prompt in a framed box under the header, with the lines centred on the screen.
		paintGame(g, false);
		int y = this.viewOffsetY + 112;
		g.setColor(0);
		g.fillRect(0, y, this.screenWidth, this.screenHeight - y);
		this.world.drawCenteredText(g, 0, null, 0, false, false);
		drawPairAlt(g, this.leftCaption, this.rightCaption);
		int w = this.screenWidth - (2 * this.margin);
		char[][] page;
		page = GameUtils.buildPage(smallFont(), GameUtils.readText(131251), w, null);
		int headerH = ScaledCanvas.scale120(24);
		int boxX = this.world.viewOffsetX + this.margin; 
		int boxW = 120 - (2 * this.margin); 
		int boxY = this.world.viewOffsetY + headerH + gap; 
		int boxH = 112 - headerH - (2 * gap) - this.world.getFooterHeight(); 
		this.world.paintRoundFrame(g, boxX, boxY, boxW, boxH);
		for(int i = 0; i < page.length; i++) {
			// Line i sits at the screen centre plus (2i + 1 - n) half lines; with 3 lines that is
			// one line up, centred, and one line down.
			largeFont().drawChars(g, page[i], this.screenWidth / 2, this.screenHeight / 2 + (2 * i + 1 - page.length) * largeFont().getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	// paint result
	public final void paintResult(Graphics g) {
		// Stacks two wrapped texts in one frame, centred between the title and the caption pair.
		int screenH = this.screenHeight;
		int lineSpacing = smallFont().getHeight();
		ListItemRenderer panel = (ListItemRenderer) this.world;
		panel.paintBackground(g);
		char[][] title = new char[1][];
		title[0] = GameUtils.readText(131252);
		int y = 0 + panel.drawCenteredText(g, 0, title, 0, false, false);
		y += gap;

		int h = screenH - y;
		h -= drawPair(g, this.leftCaption, this.rightCaption);
		int boxW = this.screenWidth - (2 * margin);
		char[][] leftPage = GameUtils.buildPage(smallFont(), GameUtils.readText(131253), boxW - 4, null);
		int boxH = (leftPage.length * lineSpacing) + 2 + (2 * gap);
		char[][] rightPage = GameUtils.buildPage(smallFont(), GameUtils.readText(131254), boxW - 4, null);
		boxH += (rightPage.length * lineSpacing) + (2 * gap);
		// boxH counts both texts, 2 for the border and two gaps around each text.
		int boxY = y + (h - boxH) / 2;
		panel.paintRoundFrame(g, margin, boxY, boxW, boxH);
		int textY = boxY + (1 + lineGap);
		for (int i = 0; i < leftPage.length; i++) {
			defaultFont().drawChars(g, leftPage[i], this.screenWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
			textY += lineSpacing;
		}
		textY += 2 * gap;
		for (int i = 0; i < rightPage.length; i++) {
			smallFont().drawChars(g, rightPage[i], this.screenWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
			textY += lineSpacing;
		}
	}
	// paint level advance choice
	public final void paintChoice(Graphics g) {
		// Lays out the level up box and the rank box in the space below the title. The loop runs
		// at most twice; the second pass drops the level descriptions when the first measurement
		// does not fit.
		ListItemRenderer panel = (ListItemRenderer) this.world;
		panel.paintBackground(g);
		int screenH = this.screenHeight;
		char[][] title = new char[1][];
		title[0] = GameUtils.readText(131248);
		int y = 0 + panel.drawCenteredText(g, 0, title, 0, false, false);
		y += gap;
		int totalH = screenH - y;
		totalH -= drawPair(g, this.leftCaption, this.rightCaption);

		boolean showDescriptions = true;
		int contentW = this.screenWidth - (2 * this.margin);
		int left = this.margin;
		char[][] upgradePage = GameUtils.buildPage(smallFont(), GameUtils.readText(131249), contentW, null);
		char[][] levelPage = GameUtils.buildPage(smallFont(), GameUtils.readText(131250), contentW, null);

		int pass = 0;
		// second pass drops the level descriptions if everything does not fit
		while (pass <= 1) {
			int upgradeH = 0;
			int levelH = 0;
			int gradeTotal = 0;
			if (canLevelUp()) {
				// Level up box height is the border, gaps and heading, then one title and, when
				// shown, one description for each level the grade sum now reaches.
				upgradeH = 4 + 2 * gap + measureLines(smallFont(), upgradePage, 0) + gap;
				for (int k = 0; k < 3; k++) {
					gradeTotal += grades[k];
				}
				for (int k = level + 1; k < 6 && this.levelThresholds[k] <= gradeTotal; k++) {
					// Title text ids run upward from 65 by level, except level 0, which uses 64;
					// descriptions use 72 plus the level.
					int titleId = 65 + k;
					if (titleId == 65) titleId = 64;
					char[][] lines = GameUtils.buildPage(defaultFont(), GameUtils.readText(titleId), contentW, null);
					int lineH = upgradeH + measureLines(defaultFont(), lines, 0);
					if (showDescriptions) {
						lines = GameUtils.buildPage(smallFont(), GameUtils.readText(72 + k), contentW, null);
						lineH += measureLines(smallFont(), lines, 0);
					}
					upgradeH = lineH + gap;
				}
			}
			if (hasRank()) {
				levelH = 4 + 2 * gap + measureLines(smallFont(), levelPage, 0) + gap + largeFont().getHeight();
			}
			// An overflow with descriptions retries without them; an overflow without them is
			// drawn anyway.
			if (upgradeH + gap + levelH > totalH && showDescriptions) {
				showDescriptions = false;
				pass++;
				continue;
			}
			// Leftover height is split into three parts, used above the first box and between the
			// boxes.
			int spare = (totalH - (upgradeH + gap + levelH)) / 3;
			int rowY = y + spare;
			int scoreTop = rowY;
			if (canLevelUp()) {
				int textY = rowY + panel.paintRoundFrame(g, left, rowY, contentW, upgradeH);
				scoreTop += upgradeH;
				rowY = drawLines(g, smallFont(), upgradePage, 0, this.screenWidth / 2, textY + gap, Graphics.HCENTER | Graphics.TOP) + gap;
				for (int k = level + 1; k < 6 && this.levelThresholds[k] <= gradeTotal; k++) {
					int titleId = 65 + k;
					if (titleId == 65) titleId = 64;
					char[][] lines = GameUtils.buildPage(defaultFont(), GameUtils.readText(titleId), contentW, null);
					int lineY = drawLines(g, defaultFont(), lines, 0, this.screenWidth / 2, rowY, Graphics.HCENTER | Graphics.TOP);
					if (showDescriptions) {
						lines = GameUtils.buildPage(smallFont(), GameUtils.readText(72 + k), contentW, null);
						lineY = drawLines(g, smallFont(), lines, 0, this.screenWidth / 2, lineY, Graphics.HCENTER | Graphics.TOP);
					}
					rowY = lineY + gap;
				}
			}
			int rankTop = rowY + spare;
			// The rank box starts at least scaleX(4) below the bottom of the level up box.
			if (rankTop < scoreTop + this.scaleX(4)) rankTop = scoreTop + this.scaleX(4);
			if (hasRank()) {
				panel.paintRoundFrame(g, left, rankTop, contentW, levelH);
				rankTop++;
				int textY = drawLines(g, smallFont(), levelPage, 0, this.screenWidth / 2, rankTop + gap, Graphics.HCENTER | Graphics.TOP);
				largeFont().drawString(g, new StringBuffer().append("").append(rank).toString(), this.screenWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
				return;
			}
			break;
		}
	}
	// position the HUD sprites above and below the play field
	public final void layoutHud() {
		// Builds a seven int record per HUD part and places each part relative to either the top
		// band or the band under the play field.
		for (int i = 0; i < sprites.length; ++i) sprites[i] = new int[7];
		int headerH = ScaledCanvas.scale120(24);
		int[] box = this.aimPoint;

		// Band choice in entry 6: parts 8 to 13 and 15 use the bottom band, and all others the
		// top.
		for (int i = 0; i <= 14; ++i) sprites[i][6] = 0;
		for (int i = 8; i <= 13; ++i) sprites[i][6] = 1;
		sprites[14][6] = 0;
		sprites[15][6] = 1;

		images[30].getTileRect(0, box);
		
		// The top band covers at least the scaled header height below viewOffsetY and at least the
		// height of sheet tile 0. layout[0] is the part below viewOffsetY, which paintGame uses as
		// the clip top.
		int topH = Math.max(headerH + this.viewOffsetY, box[3]);
		int bandH = Math.max(topH, box[3]);
		int x = this.screenWidth / 2;
		
		int topRowY = Math.max((this.viewOffsetY + headerH) / 2 - box[3] / 2, 0);
		
		images[30].getTileRect(1, box);
		int footerTop = this.viewOffsetY + 112;
		int labelH = smallFont().getHeight();
		Math.min(this.screenHeight, (footerTop + (this.screenHeight - labelH)) / 2 + box[3] / 2);

		layout[6] = x;
		layout[7] = topRowY;
		layout[8] = x;
		layout[9] = footerTop;
		layout[1] = bandH;
		layout[0] = topH - this.viewOffsetY;
		layout[9] = footerTop + Rect.bottom(box);
		
		for (int i = 0; i < 16; ++i) {
			// match sprite order on spritesheet to the order in sprites[]
			images[30].matchTileCells(sprites[i], sprites[i][6], spriteOrder[i]);
			// The band origin is added to the matched rectangle and also kept in entries 4 and 5.
			if (sprites[i][6] == 0) {
				sprites[i][0] += layout[6];
				sprites[i][1] += layout[7];
				sprites[i][4] = layout[6];
				sprites[i][5] = layout[7];
			} else {
				sprites[i][0] += layout[8];
				sprites[i][1] += layout[9];
				sprites[i][4] = layout[8];
				sprites[i][5] = layout[9];
			}
		}
		for (int i = 0; i < hudValues.length; i++) hudValues[i] = -1;
	}
	// update hud
	public final int updateHud() {
		// In campaign mode the score shown includes the round total.
		int shownScore = campaignMode == 1
				? roundScore + this.score
				: this.score;
		int progress = -1;
		// On a final stage, progress is scaled to 0 to 128; elsewhere -1 hides the bar.
		if (isFinalStage(position))
			progress = 128 * this.progressCurrent / this.progressTotal;

		int iconId;
		int flags;
		int health;
		int gauge;
		int ammo;
		if (!this.isInVehicle()) {
			iconId = this.currentSlot;
			flags = 0;
			health = this.bodyHealth;
			// Gauges use a 0 to 128 scale; energy 30 of 60 gives 64.
			gauge = 128 * this.energy / this.maxEnergy;
			ammo = this.slotAmmo[this.currentSlot];
		}
		else {
			// In a vehicle the icon is 0, health shows the shield, the gauge shows the clip, and
			// ammo is -1, which is drawn as the infinity sign.
			iconId = 0;
			flags = 1;
			health = this.shieldEnergy;
			gauge = 128 * this.clipCount / this.maxClip;
			ammo = -1;
		}

		// The reload timer is shown one lower, never below 0.
		int reloadLeft = Math.max(0, this.world.reloadTimer - 1);
		if (hudValues[0] != reloadLeft) hudValues[0] = reloadLeft;
		if (hudValues[1] != gauge) hudValues[1] = gauge;
		if (hudValues[2] != shownScore) hudValues[2] = shownScore;
		if (hudValues[3] != iconId) {
			hudValues[3] = iconId;
		}
		if (hudValues[4] != ammo) hudValues[4] = ammo;
		if (hudValues[5] != flags) hudValues[5] = flags;
		if (hudValues[6] != health) hudValues[6] = health;
		if (hudValues[9] != this.stageClears) hudValues[9] = this.stageClears;
		if (hudValues[10] != -1) {
			hudValues[10] = -1;
		}
		if (hudValues[13] != progress) hudValues[13] = progress;
		// Always -1, which paintOverlay ORs into drawFlags.
		return -1;
	}
	// paint values
	public final void paintHudValues(Graphics g, TileMap sheet) {
		// Draws hudValues 0 to 13 at their sprites rectangles, using tiles for the icon and flag
		// values and numbers for the rest. Parts 11 and 12 are skipped and part 10 draws nothing.
		for (int i = 0; i < 14; ++i) {
			int[] rect = sprites[i];
			int val = hudValues[i];
			boolean low = false;
			if(i==1) low = val < 50;
			if(i == 11 || i == 12) continue;
			String s = new StringBuffer().append("").append(val).toString();
			int len = s.length();
			numText = s.toCharArray();
			switch(i) {
				case 1:
					sheet.paintTile(g, this.isInVehicle() ? 11 : 10, -1, rect[0], rect[1], 0);
					// A positive gauge under 50 shows the warning tile on frames where tick modulo
					// 8 is 5 to 7.
					if(val > 0 && low && (tick % 8) > 4) {
						sheet.paintTile(g, 9, -1, rect[0], rect[1], 0);
					}
					int[] bar = sprites[14];
					g.setColor(0);
					if(val < 128) {
						// The bar is drawn full and its empty part blacked out from the right.
						// Gauge 96 on a 40 wide bar blanks 40 * 32 / 128 = 10.
						int blankW = bar[2] * (128 - val) / 128;
						g.fillRect(Rect.right(bar) - blankW, bar[1], blankW, bar[3]);
					}
					break;
				case 2:
					darkFont().drawChars(g, numText, 0, len, Rect.right(rect), rect[1], Graphics.RIGHT | Graphics.TOP);
					break;
				case 3:
					sheet.paintTile(g, 12 + val, -1, rect[0], rect[1], 0);
					break;
				case 4:
					// Ammo -1 becomes a single infinity sign, then falls through to the default
					// number drawing.
					if(val == -1) {
						len = 1;
						numText[0] = '\u221e';
					}
				default:
					defaultFont().drawChars(g, numText, 0, len, Rect.centerX(rect), rect[1], Graphics.HCENTER | Graphics.TOP);
					break;
				case 5:
					sheet.paintTile(g, 17 + val, -1, rect[0], rect[1], 0);
					break;
				case 7:
					sheet.paintTile(g, this.stage == 0 ? 3 : 4, -1, rect[0], rect[1], 0);
					break;
				case 8:
					sheet.paintTile(g, 5, -1, rect[0], rect[1], 0);
					break;
				case 10:
					break;
				case 13:
					// The progress bar uses the same right-side blanking on sprites[15]. The label
					// is drawn over it only when it fits in the bar.
					if(val >= 0) {
						int labelW = defaultFont().charsWidth(GameUtils.readText(131242));
						sheet.paintTile(g, 7, -1, rect[0], rect[1], 0);
						int[] clock = sprites[15];
						int blankW = clock[2] * (128 - val) / 128;
						g.fillRect(Rect.right(clock) - blankW, clock[1], blankW, clock[3]);
						if(labelW < clock[2]) {
							defaultFont().drawChars(
								g, GameUtils.readText(131242), 
								Rect.centerX(rect), Rect.centerY(rect), Graphics.HCENTER | Graphics.VCENTER
							);
						}
					}
					break;
			}
		}
	}
	// paint footer
	private final void paintFooter(Graphics g, TileMap sheet) {
		// Draws footer tile 20 at the bottom-right corner and the bonus text while the world's
		// bonus is on, then refreshes the left caption.
		sheet.paintTile(g, 20, -1, this.screenWidth, this.screenHeight, 0);
		if(this.world.hasBonus) {
			defaultFont().drawChars(g, GameUtils.readText(131258), 1, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		}
		updateLabel();
	}
	// restart the hint timer
	public final void resetHint() {
		hintTimer = 0;
	}
	// advance the hint timer up to about two seconds
	public final void advanceHintTimer(int delay) {
		// The timer stops adding once it is past 2000, so it ends just above that; -1 keeps it
		// off.
		if (hintTimer <= 2000 && hintTimer != -1) hintTimer += delay;
	}
	// update caption
	public final void updateLabel() {
		// Mode 9 keeps its own captions. Elsewhere the left caption shows only when the player has
		// switched slots, is on foot and no world bonus is on.
		if(screenMode != 9) {
			this.leftCaption = this.switchCount > 0 && !this.isInVehicle()
					&& !this.world.hasBonus 
					? GameUtils.readText(131241)
					: null;
		}
	}
	// paint the HUD frame, its values and the footer
	public final void paintOverlay(Graphics g, boolean withFooter) {
		// Clears the top band and the area below the field and draws the header tile and the edge
		// tiles with id -1. It then draws the values and the footer, and finally resets drawFlags
		// for the next frame.
		int[] box = this.aimPoint;
		TileMap sheet = images[30];
		if (isFinalStage(position)) drawFlags |= 0x2000;
		drawFlags |= 0x100;
		drawFlags |= 0x200;
		// updateHud returns -1, so drawFlags is -1 from here on and the header tile below is drawn
		// on every paint.
		drawFlags |= updateHud();
		sheet.getTileRect(0, box);
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, (layout[1]));
		int y = this.viewOffsetY + 112;
		g.fillRect(0, y, this.screenWidth, this.screenHeight - y);
		if(drawFlags == -1) sheet.paintTile(g, 0, -1, layout[6], layout[7], 0);
		sheet.paintTile(g, -1, -1, 0, layout[0] + this.viewOffsetY, 0);
		sheet.paintTile(g, -1, -1, this.screenWidth, layout[0] + this.viewOffsetY, 0);
		sheet.paintTile(g, -1, -1, 0, this.viewOffsetY + 112, 0);
		sheet.paintTile(g, -1, -1, this.screenWidth, this.viewOffsetY + 112, 0);
		paintHudValues(g, sheet);
		drawFlags = 0;
		if(withFooter) paintFooter(g, sheet);
	}
	// release everything of the stage
	public final void cleanup() {
		// Unloads text group 2, frees the whole stage together with its images, and drops the
		// bonus arrays.
		GameUtils.unloadText(2);
		releaseStage(true);
		clearBonus();
	}
	// release all slots
	public static void releaseAll(SlotStore[] stores) {
		// Clears each non-null store and nulls every entry, leaving the array itself in place; a
		// null array is ignored.
		if (stores != null) {
			for (int i = 0; i < stores.length; ++i) {
				if (stores[i] != null) {
					stores[i].clearSlots();
				}
				stores[i] = null;
			}
		}
	}
	// release slot
	public static void release(SlotStore store) {
		if (store != null) store.clearSlots();
	}
	// cleanup after stage ends
	private final void releaseStage(boolean withImages) {
		// Frees every stage table and store and nulls their fields. withImages also empties all
		// image slots; mode 4 passes false when going straight to the next stage.
		TileMap.clearCache();
		releaseAll(spawners);
		spawners = null;
		releaseAll(entities);
		entities = null;
		tileFlagsShort = null;
		objectTable = null;
		eventScript = null;
		releaseAll(projectiles);
		projectiles = null;
		releaseAll(particles);
		particles = null;
		releaseAll(pickups);
		pickups = null;
		releaseAll(decals);
		decals = null;
		release(this.tileLayer);
		this.tileLayer = null;
		release(this.tileset);
		this.tileset = null;
		release(this.tilesetAlt);
		this.tilesetAlt = null;
		releaseAll(this.tileLayers);
		this.tileLayers = null;
		release(this.sprite);
		this.sprite = null;
		release(this.animator);
		this.animator = null;
		if (withImages) releaseImages();
	}
	// cleanup tiles
	public final void releaseImages() {
		releaseAll(images);
	}
	// load upgrade screen
	public final void restart(boolean full) {
		// Counters are reset before entering mode 2 for a full restart, or mode 0 otherwise; both
		// set up the stage and end in mode 1.
		this.resetCounters();
		setScreenMode(full ? 2 : 0);
	}
	// re-enter the current mode
	public final void reload() { setScreenMode(screenMode); }
	// update screen
	private void setScreenMode(int nextMode) {
		// The mode is stored before enterMode runs because enterMode can itself call
		// setScreenMode, and the last call wins.
		screenMode = nextMode;
		enterMode(screenMode);
	}
	// set up the given mode
	private void enterMode(final int newMode) {
		// Sets up a new mode. Modes 0, 2 and 3 chain into other modes, and modes 4 and 13 hand
		// over to other world screens.
		switch(newMode) {
			default:
				return;
			case 1:
				// Mode 1 starts with drawFlags -1 and no captions.
				drawFlags = -1;
				this.rightCaption = null;
				this.leftCaption = null;
				return;
			case 3:
				setScreenMode(1);
				return;
			case 0:
			case 2:
				clearTyping();
				// Typing uses the large font unless it is the same as the small one.
				font = largeFont() == smallFont()
				? defaultFont()
				: largeFont();
				if (toSub(position) == 0) {
					if(this.world.hasBonus) {
						startTyping(GameUtils.readText(131257), false);
					} 
					else if (campaignMode == 1) {
						showRoundText();
					}
				}
				// A mode 2 entry while already firing only resets the turn. Otherwise the stage is
				// reset, and at sub position 0 the round statistics and loadout are reset first.
				if (this.firing && newMode == 2) this.resetTurn();
				else {
					this.firing = true;
					if(getSubPosition() == 0) {
						resetStats();
						resetProgress();
					}
					this.resetStage();
				}
				// Later sub positions of a campaign start from the state saved when the previous
				// stage ended.
				if (campaignMode == 1 && getSubPosition() != 0) {
					restoreState();
				}
				startLevel(getPosition(), getSubPosition(), false);
				this.reset();
				if (this.isInVehicle()) {
					this.init(4, this.posX, this.posY, true);
				} else {
					this.init(0, 0, 0, false);
				}
				if(!tutorialPending && position == 0) skipIntro();
				// Mode 3 passes straight on to mode 1.
				setScreenMode(3);
				return;
			case 4:
				// Mode 4, the end of a stage: in campaign mode the stage counters join the round
				// totals. If the next open position starts a new group, the round is graded and
				// the round tally of mode 6 follows. Otherwise the selection advances, scores are
				// saved, and the stage is freed while its images are kept. The world then moves to
				// screen 10 for a final stage or 11 otherwise.
				if (campaignMode == 1) {
					accumulateStats();
					if (isNewTier(position)) {
						advanceCursor();
						updateGrade();
						this.saveScores(-1);
						setScreenMode(6);
						return;
					}
					advanceSelection();
					this.saveScores(-1);
					releaseStage(false);
					if (isFinalStage(position)) this.world.pushScreen(10);
					else this.world.pushScreen(11);
					return;
				} 
				// Outside campaign mode the stage tally of mode 5 follows.
				setScreenMode(5);
				return;
			case 5:
				// The tally icon sheet is loaded once and then kept.
				if(images[32] == null) {
					images[32] = TileMap.load("?13?", "?14?");
				}
				if (this.entries[8] != "") {
					this.loadSound(this.entries[8], loadSoundsMime(8), 8);
				}
				this.stopAllSounds();
				resetTimers(false);
				this.leftCaption = ((GameScreen2) this).getCaption();
				this.rightCaption = null;
				return;
			case 6:
				if(images[32] == null) {
					images[32] = TileMap.load("?13?", "?14?");
				}
				if (this.entries[8] != "") {
					this.loadSound(this.entries[8], loadSoundsMime(8), 8);
				}
				this.stopAllSounds();
				resetTimers(true);
				this.leftCaption = ((GameScreen2) this).getCaption();
				this.rightCaption = null;
				return;
			case 7:
				this.leftCaption = ((GameScreen2) this).getCaption();
				this.rightCaption = null;
				return;
			case 8:
				this.leftCaption = ((GameScreen2) this).getCaption();
				this.rightCaption = null;
				return;
			case 9:
				setBlink(0);
				this.leftCaption = ((GameScreen2) this).getCaption();
				this.rightCaption = ((GameScreen2) this).getSubCaption();
				return;
			case 10:
			case 12:
				this.leftCaption = ((GameScreen2) this).getCaption();
				this.rightCaption = null;
				return;
			case 11:
				computeRank();
				this.leftCaption = ((GameScreen2) this).getCaption();
				this.rightCaption = null;
				return;
			case 13:
				// Mode 13 routes on, to screen 2 when an upgrade is needed. With a rank and
				// network scoring, an unconfirmed name stores the rank as pendingScore and goes to
				// screen 5; a confirmed one records it and goes to screen 3. Without network the
				// rank becomes the last score before screen 3. No rank goes to screen 5.
				if (!this.isUpgradeNeeded()) {
					if(hasRank()) {
						if(this.needsNetwork()) {
							if(this.nameUnconfirmed) {
								this.pendingScore = rank;
								this.saveScores(-1);
								this.world.pushScreen(5);
							} else {
								recordScore(getRecordName(), rank);
								this.world.pushScreen(3);
							}
						} else {
							setLastScore(rank);
							this.world.pushScreen(3);
						}
					} else {
						this.world.pushScreen(5);
					}
				} else {
					this.world.pushScreen(2);
				}
				return;
		}
	}
	// show pause menu
	public final void pauseGame(boolean area) {
		// Ignored in modes 5, 6, 7 and 10 to 13. In other modes it sets drawFlags to -1 and moves
		// the world to state 8.
		if (screenMode == 5 || screenMode == 6 || screenMode == 7 || screenMode == 13 || screenMode == 10 || screenMode == 11 || screenMode == 12)
			return;
		drawFlags = -1;
		this.world.pushState(8, area);
	}
	/**
	 * Positions 0 to 15 name map files by two digits, position / 4 and then position % 4, so 6
	 * gives "/map12". Any other position gives null.
	 */
	private static String mapPath(int position) {
		return position == 0 ? "/map00"
				: position == 1 ? "/map01"
				: position == 2 ? "/map02"
				: position == 3 ? "/map03"
				: position == 4 ? "/map10"
				: position == 5 ? "/map11"
				: position == 6 ? "/map12"
				: position == 7 ? "/map13"
				: position == 8 ? "/map20"
				: position == 9 ? "/map21"
				: position == 10 ? "/map22"
				: position == 11 ? "/map23"
				: position == 12 ? "/map30"
				: position == 13 ? "/map31"
				: position == 14 ? "/map32"
				: position == 15 ? "/map33" : null;
	}
	// little-endian 16-bit value
	private static int readShort(DataInputStream dis) throws IOException {
		// Reads two bytes, low byte first, and sign-extends through the short cast: bytes 0x34
		// 0x12 give 0x1234, and 0xFF 0xFF give -1. read returns -1 at the end of the stream, so an
		// OR below 0 means a byte was missing.
		int b1 = dis.read();
		int b2 = dis.read();
		if ((b1 | b2) < 0) {
			throw new EOFException();
		}
		return ((short) (((b2 & 0xFF) << 8) + (b1 << 0)));
	}

	// little-endian 32-bit value
	private static int readInt(DataInputStream dis) throws IOException {
		// Same for four bytes, low byte first: 0x78 0x56 0x34 0x12 give 0x12345678.
		int b1 = dis.read();
		int b2 = dis.read();
		int b3 = dis.read();
		int b4 = dis.read();
		if ((b1 | b2 | b3 | b4) < 0) {
			throw new EOFException();
		}
		return (((b4 & 0xFF) << 24) + ((b3 & 0xFF) << 16) + ((b2 & 0xFF) << 8) + ((b1 & 0xFF) << 0));
	}
	/**
	 * Reads one map in this order: header modes and size, per-cell flags, layer data, row bounds,
	 * column flags, object table, spawners, events and stats. A flagged section is skipped when
	 * its mode byte is 1, and the event section also needs the spawner section. Exceptions are
	 * caught and dropped, and true is returned in every case.
	 */
	private final boolean loadMap(int index) {
		String file = mapPath(index);
		// objectBounds is cleared first, so copyObjectBounds does nothing until the object table
		// has been read.
		objectBounds = null;
		try {
			byte[] columnBytes = null;
			DataInputStream dis = ResourceLoader2.openResource(file);
			try {
				tileMode = dis.read();
				layerMode = dis.read();
				pathMode = dis.read();
				skipSpawners = dis.read();
				skipEvents = dis.read();
				mapWidth = readInt(dis);
				mapHeight = readInt(dis);
				if (tileMode != 1) {
					// Four bytes per cell: the first two form the low 16 bits and the next two the
					// high 16, each low byte first.
					byte[] flagBytes = new byte[(mapWidth * mapHeight) * 4];
					dis.readFully(flagBytes);
					tileFlagsInt = new int[mapWidth * mapHeight];
					int idx = 0;
					for (int i = 0; i < tileFlagsInt.length; i++) {
						tileFlagsInt[i] = (flagBytes[idx + 0] & 0xFF)
								+ ((flagBytes[idx + 1] & 0xFF) << 8);
						tileFlagsInt[i] |= ((flagBytes[idx + 2] & 0xFF) + ((flagBytes[idx + 3] & 0xFF) << 8)) << 16;
						idx += 4;
					}
				}
				// Layer data is kept as read, and rowBounds holds one signed 16-bit bound per row.
				int layerDataLength = readInt(dis);
				rleData = null;
				rleData = new byte[layerDataLength];
				dis.read(rleData, 0, layerDataLength);
				int rowCount = readInt(dis);
				rowBounds = new short[rowCount];
				for (int i = 0; i < rowCount; i++) {
					rowBounds[i] = (short) readShort(dis);
				}
				rowOffset = 0;
				rowWidth = 100;
				// The row buffer holds 100 bytes per row for four rows per map row, and scrollRows
				// fills it starting from row 0.
				this.rowCount = mapHeight * 4;
				rowBuffer = new byte[this.rowCount * rowWidth];
				scrollRows(0, true);
				if (layerMode != 1) {
					columnBytes = new byte[mapWidth * 2];
					dis.read(columnBytes);
				}
				if (pathMode != 1) {
					skippedRecords = readShort(dis);

					// skipped records of eight values each
					for (int i = 0; i < skippedRecords; i++) {
						readShort(dis);
						readShort(dis);
						readShort(dis);
						readShort(dis);
						readShort(dis);
						readShort(dis);
						readShort(dis);
						readShort(dis);
					}

					// Each object takes eight ints. Entries 0 and 1 start as 1 and 0, 2 is its id,
					// 3 and 4 are scaled with scale120, 5 is read as it is, 6 is multiplied by
					// 256, and 7 stays 0.
					objectCount = readShort(dis);
					animations = new Animator[objectCount];
					objectTable = new int[objectCount * 8];
					int maxId = 0;
					for (int i = 0; i < objectCount; i++) {
						int idx = i * 8;
						objectTable[idx + 0] = 1;
						objectTable[idx + 1] = 0;
						objectTable[idx + 2] = readShort(dis);
						objectTable[idx + 3] = ScaledCanvas.scale120(readShort(dis));
						objectTable[idx + 4] = ScaledCanvas.scale120(readShort(dis));
						objectTable[idx + 5] = readShort(dis);
						objectTable[idx + 6] = (readShort(dis) * 256);
						// Maps of toCell group 3 carry one extra value per object, which is read
						// and dropped to keep the reading in step.
						if (toCell(index) == 3) {
							readShort(dis);
						}
						maxId = Math.max(maxId, objectTable[idx + 2] + 1);
					}
					// Bounds get four ints per id up to the largest id plus one, with room for two
					// more ids at position 0.
					objectBounds = new int[
						(position == 0) 
						? 4 * (maxId + 2)
						: 4 * maxId
					];
					// If the palette sheet is already loaded, its tile rectangles are copied now;
					// otherwise step 24 of loadAssets copies them.
					if(images[29] != null) {
						copyObjectBounds();
					}
				}
				if(skipSpawners != 1) {
					spawnerCount = readInt(dis);
					spawners = new Spawner[spawnerCount];
					for(int i = 0; i < spawnerCount; i++) {
						int entityType = readInt(dis);
						int range = readInt(dis);
						int refreshTime = readInt(dis);
						int xDir = dis.readUnsignedByte();
						int yDir = dis.readUnsignedByte();
						int entityHealth = dis.readUnsignedByte();
						int entityMoveSpeed = dis.readUnsignedByte();
						int bulletHealth = dis.readUnsignedByte();
						int maxEntities = dis.readUnsignedByte();
						// Range gets 8192 added at position 2 and 4096 elsewhere, then is scaled
						// by 4096 / 256, with the multiplication done in long.
						int scaledRange = (int) (4096L * ScaledCanvas.scale120(range + (getPosition() == 2 ? 8192 : 4096)) / 256L);
						int scaledRefreshTime = ScaledCanvas.scale120(4096 * refreshTime);
						spawners[i] = new Spawner(maxEntities);
						spawners[i].configure(
							entityType, scaledRange, scaledRefreshTime, 
							xDir, yDir, 
							entityHealth, entityMoveSpeed, 
							bulletHealth, maxEntities
						);
						// Each spawn entry reads six unsigned bytes: a minimum and a maximum
						// delay, then four spray values.
						for(int j = 0; j < maxEntities; j++) {
							short minDelay = (short)dis.readUnsignedByte();
							short maxDelay = (short)dis.readUnsignedByte();
							short[] bulletSpray = new short[4];
							for(int k = 0; k < bulletSpray.length; k++) {
								bulletSpray[k] = (short)dis.readUnsignedByte();
							}
							spawners[i].setEntry((byte) j, minDelay, maxDelay, bulletSpray[0], bulletSpray[1], bulletSpray[2], bulletSpray[3]);
						}
					}
					if (skipEvents != 1) {
						eventIndex = 0;
						resetEvent();
						eventCount = readShort(dis);
						eventScript = new int[eventCount * 5];
						for(int i = 0; i < eventCount; i++) {
							int base = (i * 5);
							// Each event takes five ints. The file stores the trigger value first,
							// and it lands in entry 1 with 32 added at position 2 and 16
							// elsewhere; skipIntro compares this entry with the scroll position.
							eventScript[base + 1] = (getPosition() == 2 ? 32 : 16) + readShort(dis);
							eventScript[base + 0] = readShort(dis);
							eventScript[base + 2] = readShort(dis);
							eventScript[base + 3] = readShort(dis);
							eventScript[base + 4] = readShort(dis);
						}
					}
					// Stats 0 to 14 come from the file, with one added to stat 14, and stat 16 is
					// always set to 5. loadItems later reads these stats to choose which item
					// sheets to load.
					this.setStat(0, readShort(dis));
					this.setStat(1, readShort(dis));
					this.setStat(2, readShort(dis));
					this.setStat(3, readShort(dis));
					this.setStat(4, readShort(dis));
					this.setStat(5, readShort(dis));
					this.setStat(6, readShort(dis));
					this.setStat(7, readShort(dis));
					this.setStat(8, readShort(dis));
					this.setStat(9, readShort(dis));
					this.setStat(10, readShort(dis));
					this.setStat(11, readShort(dis));
					this.setStat(12, readShort(dis));
					this.setStat(13, readShort(dis));
					this.setStat(14, readShort(dis) + 1);
					this.setStat(16, 5);
				}
			}
			finally {
				dis.close();
			}
			if(tileFlagsShort != null) {
				tileFlagsShort = null;
			}
			// Column flags are two bytes per column, low byte first, combined into one short each.
			if(layerMode != 1) {
				tileFlagsShort = new short[mapWidth];
				int idx = 0;
				for(int i = 0; i < mapWidth; i++) {
					tileFlagsShort[i] = (short)(columnBytes[idx + 0] & 0xff);
					tileFlagsShort[i] |= (short)(columnBytes[idx + 1] & 0xff) << 8;
					idx += 2;
				}
			}
		}
		catch (Exception e) {
		}
		return true;
	}
	// is final level
	public final boolean isFinalStage(int pos) {
		// A final stage is sub position 3 in toSub; boss update, boss painting and the progress
		// display depend on it.
		return toSub(pos) == 3;
	}
	// load map tiles
	public final boolean loadAssets(int position, int screenId) {
		// Picks sheet names by toCell group and by final stage, then loads only what screenId asks
		// for. Slots are reloaded on each call, except the HUD sheet of step 25, which is loaded
		// only while empty.
		int zone = toCell(position);
		String sheetName = "", sheetFiles = "", paletteName = "", paletteFiles = "", bossSheetName = "", bossSheetFiles = "";
		// Non-final stages have sheets for groups 0 to 2. A final stage has them only for group 2,
		// which also gets the boss sheet.
		if(!isFinalStage(position)) {
			if(zone == 0) {
				sheetName = "?216?";
				sheetFiles = "?50?,?51?,?52?";
				paletteName = "?220?";
				paletteFiles = "?53?";
			}
			else if(zone == 1) {
				sheetName = "?217?";
				sheetFiles = "?60?,?61?,?62?";
				paletteName = "?221?";
				paletteFiles = "?63?";
			}
			else if(zone == 2) {
				sheetName = "?218?";
				sheetFiles = "?70?,?71?";
				paletteName = "?222?";
				paletteFiles = "?74?,?75?";
			}
		}
		else {
			if(zone == 2) {
				sheetName = "?219?";
				sheetFiles = "?72?,?73?";
				paletteName = "?222?";
				paletteFiles = "?74?,?75?";
				bossSheetName = "?224?";
				bossSheetFiles = "?76?,?77?";
			}
		}
		if(screenId == 24) {
			images[27] = TileMap.load(sheetName, sheetFiles);
			// The palette sheet feeds copyObjectBounds, so the bounds are refreshed right after it
			// loads.
			if(paletteName.length() > 0) {
				images[29] = TileMap.load(paletteName, paletteFiles);
				copyObjectBounds();
			}
		}
		if(screenId == 25 && images[30] == null) images[30] = TileMap.load("?223?", "?316?");
		if(screenId == 26) images[23] = TileMap.load("?21?", "/player1.png");
		if(screenId == 27) images[20] = TileMap.load("?22?", "?11?,?12?");
		if(screenId == 28 && isFinalStage(position) && bossSheetName.length() > 0) {
			images[33] = TileMap.load(bossSheetName, bossSheetFiles);
		}
		if(screenId == 29) {
			images[24] = TileMap.load("?214?", "?38?,?39?,?310?");
			images[25] = TileMap.load("?215?", "?311?,?312?");
		}
		if(screenId == 30) {
			images[21] = TileMap.load("?212?", "?35?,?36?");
			images[26] = TileMap.load("?213?", "?37?");
			// The bonus icon sheet is loaded only for positions 0 and 1, the stages where
			// enterBonus builds icons from it.
			if(position == 0 || position == 1) {
				images[34] = TileMap.load("?225?", "?314?,?315?");
			}
		}
		return true;
	}
	// copy the tile rectangles of the object sprites into objectBounds
	public final void copyObjectBounds() {
		// For each id, the palette sheet's cell value at that column names a tile whose rectangle
		// becomes four entries of objectBounds; aimPoint serves as scratch space.
		if(objectBounds == null || images[29] == null) return;
		for(int index = 0; index < this.world.objectBounds.length / 4; index++) {
			int tileId = this.world.images[29].getCellValue(0 + index, 0, 0);
			images[29].getTileRect(tileId, this.aimPoint);
			this.world.objectBounds[(index * 4) + 0] = this.aimPoint[0];
			this.world.objectBounds[(index * 4) + 1] = this.aimPoint[1];
			this.world.objectBounds[(index * 4) + 2] = this.aimPoint[2];
			this.world.objectBounds[(index * 4) + 3] = this.aimPoint[3];
		}
	}
	// load the item images needed by the stage
	public final boolean loadItems(int screenId) {
		// Loads each item sheet only when its stat from the map is positive and its slot is empty,
		// so repeated calls do not reload. Step 32 loads the shared sheet when any of stats 0 to 7
		// is positive.
		if(screenId == 32 && (
				   this.getStat( 0) > 0
				|| this.getStat( 1) > 0
				|| this.getStat( 2) > 0
				|| this.getStat( 3) > 0
				|| this.getStat( 4) > 0
				|| this.getStat( 5) > 0
				|| this.getStat( 6) > 0
				|| this.getStat( 7) > 0
		)) {
		    if( images[ 0] == null) { images[ 0] = TileMap.load("?20?", "?30?,?31?,?32?,?33?");}
		    if(this.getStat( 3) > 0 && images[ 3] == null) { images[ 3] = TileMap.load("?24?", "?40?");}
			if(this.getStat( 5) > 0 && images[ 5] == null) { images[ 5] = TileMap.load("?23?", "?34?");}
		}
		if(screenId == 33) {
			if (this.getStat(8) > 0 && images[8] == null) { images[8] = TileMap.load("?28?", "?42?"); }
			if (this.getStat(9) > 0 && images[9] == null) { images[9] = TileMap.load("?25?", "?41?"); }
		}
		if(screenId == 34) {
			if (this.getStat(10) > 0 && images[10] == null) { images[10] = TileMap.load("?26?", "?313?"); }
			if (this.getStat(11) > 0 && images[11] == null) { images[11] = TileMap.load("?27?", "?43?"); }
		}
		if(screenId == 35) {
			if (this.getStat(12) > 0 && images[12] == null) { images[12] = TileMap.load("?29?", "?45?,?46?"); }
			if (this.getStat(13) > 0 && images[13] == null) { images[13] = TileMap.load("?211?", "?47?"); }
		}
		if(screenId == 36) {
			if (this.getStat(14) > 0 && images[14] == null) { images[14] = TileMap.load("?210?", "?44?"); }
		}
		return true;
	}
	/**
	 * Indexes 0 to 8 give MIDI and 9 upward give WAV; a negative index gives null.
	 */
	public static String loadSoundsMime(int index) {
		String mime = null;
		if(index >= 0 && index < 1) {
			mime = "audio/midi";
		}
		else if(index >= 1 && index < 2) {
			mime = "audio/midi";
		}
		else if(index >= 2 && index < 9) {
			mime = "audio/midi";
		}
		else if(index >= 9) {
			mime = "audio/x-wav";
		}
		return mime;
	}
	// select a hint to show for this stage
	public final void selectHint() {
		// Entry 2 is the default hint. On a final stage, or at positions 1 to 3, entry 6, 3, 4 or
		// 5 replaces it when that entry is set. The chosen hint plays after all sounds stop, but
		// only if canPlay allows it.
		hintIndex = -1;
		if(this.entries[2] != "") {
			hintIndex = 2;
		}
		if(isFinalStage(position) && this.entries[6] != "") {
			hintIndex = 6;
		} else if(getPosition() == 1 && this.entries[3] != "") {
			hintIndex = 3;
		} else if(getPosition() == 2 && this.entries[4] != "") {
			hintIndex = 4;
		} else if(getPosition() == 3 && this.entries[5] != "") {
			hintIndex = 5;
		}
		if(hintIndex != -1 && this.canPlay(hintIndex)) {
			this.stopAllSounds();
			this.playSound(hintIndex, 0);
		}
	}
	// clear the currently shown hint
	public final void clearHint() {
		// Stops the sound of the current hint, if there is one, and marks no hint as current.
		if(hintIndex >= 0) this.stopSound(hintIndex);
		hintIndex = -1;
	}
	// stop currently active hint
	public final void stopHint() {
		clearHint();
	}
	/**
	 * Slots index the array built by enterBonus, so these calls need position 0 or 1 to have been
	 * entered.
	 */
	public final boolean isTutorialStepDone(int slot) {
		if(tutorialStepsDone[slot] == 1) return true;
		return false;
	}
	public final void unlock(int slot) {
		tutorialStepsDone[slot] = 1;
	}
	public final void lock(int slot) {
		tutorialStepsDone[slot] = 0;
	}
	// set up the bonus icons for the first two stages
	public final void enterBonus(int position) {
		// Positions 0 and 1 get twelve icons from images[34], tutorial flags and cooldowns.
		// Position 0 starts hasBonus from tutorialPending, and position 1 starts bonusActive from
		// it. Every position clears the mask, the queue, the timer and the stepping state.
		bonusActive = false;
		if(position == 0) {
			hasBonus = tutorialPending;
			bonusIcons = new Animator[12];
			for(int i = 0; i < bonusIcons.length; i++) {
				bonusIcons[i] = new Animator(images[34], 0 + i, true);
			}
			tutorialStepsDone = new int[13];
			bonusCool = new int[12];
		}
		else if(position == 1) {
			bonusIcons = new Animator[12];
			for(int i = 0; i < bonusIcons.length; i++) {
				bonusIcons[i] = new Animator(images[34], 0 + i, true);
			}
			tutorialStepsDone = new int[13];
			bonusCool = new int[12];
			hasBonus = false;
			bonusActive = tutorialPending;
		}
		else {
			hasBonus = false;
			bonusActive = false;
		}
		bonusMask = 0;
		bonusSlot = -1;
		bonusTimer = 0;
		konamiPos = -1;
		konamiDir = true;
	}
	public final void clearBonus() {
		bonusIcons = null;
		tutorialStepsDone = null;
		bonusCool = null;
	}
	// a negative power is applied after a one second delay with input locked
	public final void pressBonus(int slot, int power) {
		// Does nothing unless a bonus mode is on. Slot -1 clears every positive cooldown. A power
		// of 0 or more shows the slot's icon, plays its animation once and sets its cooldown. A
		// negative power queues the slot with the power made positive for 1000 ms, masks all input
		// and locks it.
		if(!hasBonus && !bonusActive) return;
		if(slot != -1) {
			int bit = 1 << slot;
			if(power >= 0) {
				bonusMask |= bit;
				bonusIcons[slot].play(bonusIcons[slot].getAnimation(), 1, 0, true);
				bonusCool[slot] = power;
			} else {
				bonusSlot = slot;
				bonusPower = -power;
				bonusTimer = 1000;
				this.setMask(-1L);
				((InputState) this).lock();
			}
		} else {
			for(int i = 0; i < 12; i++) {
				if(bonusCool[i] > 0) {
					bonusCool[i] = 0;
				}
			}
		}
	}
	/**
	 * Slot -1 asks whether no icon is shown at all.
	 */
	public final boolean isBonusHeld(int slot) {
		if(slot == -1) {
			if(bonusMask == 0) return true;
			return false;
		}
		if((bonusMask & 1 << slot) != 0) return true;
		return false;
	}
	/**
	 * Acts on every other call. An acting call lowers the previous object in bonusOrder by 2 and
	 * raises the next one by 2, up to the sixth; the call after it only flips konamiDir back.
	 */
	public final void stepKonami() {
		if(konamiDir) {
			if(konamiPos >= 0) {
				int objectIndex = bonusOrder[konamiPos];
				setObjectValue(objectIndex, objectTable[(objectIndex * 8) + 2] - 2);
			}
			if(konamiPos < 5) {
				konamiPos++;
				try {
					int objectIndex = bonusOrder[konamiPos];
					setObjectValue(objectIndex, objectTable[(objectIndex * 8) + 2] + 2);
				} catch (Exception e) { }
			}
			konamiDir = false;
		} else {
    		konamiDir = true;
    	}
	}
	/**
	 * Counts cooldowns down. While a queued press waits, nothing else happens. Once its timer runs
	 * out, the press is replayed with positive power, input is unlocked and stepKonami may act.
	 */
	public final void tickBonus(int delay) {
		if(!hasBonus && !bonusActive) return;
		for (int i = 0; i < 12; i++) {
			if (bonusCool[i] > 0) {
				bonusCool[i] -= delay;
				if ((bonusMask & 1 << i) != 0)
					bonusIcons[i].isFinished();
			} else {
				// A slot's bit is cleared on the frame after its cooldown reaches 0 or below.
				bonusMask &= ~(1 << i);
			}
		}
		if (bonusTimer > 0) {
			bonusTimer -= delay;
			return;
		}
		if (bonusSlot != -1) {
			pressBonus(bonusSlot, bonusPower);
			bonusSlot = -1;
			((InputState) this).unlock();
			if(konamiDir) stepKonami();
		}
	}
	// draw the active bonus icons with their key labels
	public final void drawBonusIcons(Graphics g) {
		// Icons sit over the player's screen position relative to the scroll. Each key label is
		// drawn from keyLabels at the point matched for that icon's current frame.
		if(!hasBonus && !bonusActive || bonusMask == 0) return;
		final int px = FixedMath.fixedToInt(
			(this.getScreenX() 
			- ((Battlefield) this.world).scrollX)
		);
		final int py = FixedMath.fixedToInt(this.getScreenY());
		for(int i = 0; i < 12; i++) {
			if((bonusMask & 1 << i) != 0) {
				images[34].searchCells(this.aimPoint, 18, 10, i);
				this.aimPoint[0] += px;
				this.aimPoint[1] += py;
				this.targetPoint = images[34].matchTileCells(this.targetPoint, bonusIcons[i].getFrame(), 11);
				// The icon is anchored at the middle of its cell's bottom edge.
				this.aimPoint[0] += (this.aimPoint[2] / 2);
				this.aimPoint[1]  = this.aimPoint[1] + this.aimPoint[3];
				this.targetPoint[0] += this.aimPoint[0];
				this.targetPoint[1] += this.aimPoint[1];
				bonusIcons[i].paint(g, this.aimPoint[0], this.aimPoint[1], 0);
				darkFont().drawChars(g, keyLabels, i, 1, this.targetPoint[0], this.targetPoint[1], Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}
	// skip the stage intro and jump to the current scroll position
	public final void skipIntro() {
		// Restarts the level in its skip variant and resumes events at the first one whose trigger
		// lies past the current scroll. It then splits the scroll into 8-unit steps and a
		// remainder and refills the rows from shortly before the scroll position.
		hasBonus = false;
		clearTyping();
		startLevel(getPosition(), getSubPosition(), true);
		for (int i = 0; i < this.world.eventScript.length; i += 5) {
			if (scrollX < ScaledCanvas.scaleFixed(this.world.eventScript[i + 1])) {
				this.world.eventIndex = i;
				break;
			}
		}
		// With the 8-unit step written as S, a scroll of 2.5 S gives tickCount 2 and subTick 0.5
		// S.
		subTick = scrollX % FixedMath.intToFixed(8);
		tickCount = scrollX / FixedMath.intToFixed(8);
		// Rows are refilled from 24 before the scroll row, but not below 0.
		int row = PlayerState.shiftFixedDown(scrollX) - 24;
		if (row < 0) {
			row = 0;
		}
		scrollRows(row, true);
		this.reset();
		this.resetStates();
		if (campaignMode == 1 && toSub(position) == 0) {
			showRoundText();
		}
	}
	public final void showRoundText() {
		// Substitutes position + 1 into the round text, wraps it to 120 and types its first line
		// on the world.
		char[][] args = new char[1][];
		args[0] = Integer.toString(
				this.world.getPosition() + 1
			).toCharArray();
		char[][] page = GameUtils.buildPage(largeFont(), GameUtils.readText(131243), 120, args);
		this.world.startTyping(page[0], false);
	}
	public static int measureLines(Font f, char[][] lines, int gap) {
		// Each line takes the font height plus gap; 3 lines of height 10 with gap 2 give 36.
		return lines.length * (f.getHeight() + gap);
	}
	// draws the lines from y on and returns the y below the last line
	public static int drawLines(Graphics g, Font f, char[][] lines, int gap, int x, int y, int anchor) {
		// VCENTER and BOTTOM anchors are turned into TOP by moving y up by half or all of the
		// block; 3 lines of 10 with gap 2 and VCENTER start 18 higher. The returned y lies below
		// the last line and its gap.
		int totalHeight = lines.length * (f.getHeight() + gap);
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= totalHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
			y -= totalHeight;
		}
		for (int i = 0; i < lines.length; i++) {
			f.drawChars(g, lines[i], x, y, anchor);
			y += f.getHeight() + gap;
		}
		return y;
	}

	public abstract void recordScore(char[] title, int score);
	public abstract void setLastScore(final int pos);
	public abstract int[] getScores();
	/**
	 * Callers subtract the height drawPair returns from the space left below the title.
	 */
	public abstract int drawPair(Graphics g, char[] key, char[] value);
	public abstract int drawPairAlt(Graphics g, char[] key, char[] value);
	public abstract Font smallFont();
	public abstract Font defaultFont();
	public abstract Font largeFont();
	public abstract Font darkFont();
	public abstract char[] getRecordName();
}
