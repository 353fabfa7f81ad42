/*
 * Keeps the player's per-run numbers: energy, clip, reload countdown, weapon slots and their ammo,
 * health and shield, score and tally counters, along with tables indexed by difficulty 0 to 2.
 * Most getters combine a table entry with difficulty and with perks read from world.reachedLevel,
 * often adding half again, so world must be set before these are used. resetStage derives the
 * stage maxima and resetTurn refills from them, so resetStage must run first for each stage.
 * pushClip and popClip save and restore Graphics clip rectangles on a fixed stack.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class PlayerState extends GameUtils { 

	public int aimIndex;
    
	public int energy;
	public int bodyHealth;
	public int shieldEnergy;
	public int chargeTime;
	public int maxEnergy;

	public int difficulty;
	public int stage;

	public int[] aimPoint = Rect.newRect(); 
	public int[] targetPoint = Rect.newRect();
 

	public int clipCount;
	public int maxClip;
	public int selectedIndex;
	public int selectedOption;

	public final short[] reloadTimes;
	public final short[] reloadFrames;
	public int reloadDelay;
	public int reloadTimer;

	public int viewOffsetX;
	public int viewOffsetY = 0;
	public boolean reloadDone;
	public boolean firing;
	public int currentSlot;

	/**
	 * Indexed by difficulty; addPoints multiplies by entry/10, which gives 1.0, 1.5 or 2.0 times.
	 */
	public final short[] scoreMultipliers = {10, 15, 20};
	public final int[] maxMagazine = {7, 5, 3};
	public final int[] levelThresholds = {1, 2, 6, 8, 10, 12, 15};
	/**
	 * Rows by stage and columns by difficulty; there are only two rows, so resetStage needs a
	 * stage below 2.
	 */
	public final int[][] burstCounts = {{5, 3, 1}, {5, 3, 1}};

	public int[] statLevels;
    /**
     * One row per difficulty and one column per statLevels index; setStat adds these to positive
     * rates.
     */
    public final short[][] statMods;

	public final short[] armorPerLevel; 
	public final short[] armorCaps;
	public final short[] powerTable;

	public final short[] ammoGain; 
	public final short[] ammoGainAlt;
	public final short[] ammoCaps; 
	public short[] slotIcons;
	public final short[] costTable;
	public final short[] damageTable;
	public final short[] scoreTable;
	public final short[] energyCosts;

	public int[] savedState = new int[10];
	/**
	 * Ammo for weapon slots 0 to 4; slotDefault gives slot 0 the value -1.
	 */
	public int[] slotAmmo = new int[5];

	public int switchCount = 0;
	public int killCount = 0;
	public int useCount = 0;
	public int deathCount = 0;
	public int stageClears = 0;
	public int bulletHits = 0;
	public int stompCount = 0;
	public int specialHits = 0;
	public int enemyKills = 0;
	public int score;

	/**
	 * Holds four ints per saved clip rectangle, so at most ten pushClip calls may be open at once.
	 */
	public int[] clipStacks;
	public int clipDepth;
	public boolean paused = false;
	/** 1 while the player rides the vehicle. */
	public int inVehicle;
	/** Continues used in the current run. */
	public int continuesUsed;

	public PlayerState() {
		short[] scoreSteps = {10000, 15000, 20000};
		difficulty = 0;
		stage = 0;
		reloadTimes = new short[]{5, 4, 3};
		reloadFrames = new short[]{3, 3, 3};
		statLevels = new int[17];
		statMods = new short[][]{{0, 0, 0, 0, 0, 0, -3, -3, 0, -6, -6, -6, -4, -1, -1, 0, -1},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0, 0, 2, 2, 0, 6, 6, 6, 6, 1, 2, 0, 2}};
		armorPerLevel = new short[]{0, 16, 16, 16};
		armorCaps = new short[]{64, 120, 120, 120};
		powerTable = new short[]{120, 170, 220, 160, 160, 200, 240, 200, 200, 240, 280, 240};
		ammoGain = new short[]{0, 200, 15, 30, 30, 200, 10, 10};
		ammoGainAlt = new short[]{0, 200, 5, 5, 5, 20, 5, 5};
		ammoCaps = new short[]{0, 500, 100, 100, 100, 500, 100, 100};
		slotIcons = new short[]{4, 1, 4, 8, 8, 0};
		costTable = new short[]{256, 256, 2560, 3840, 512, 384, 3072, 768, 3072, 1280, 3840};
		damageTable = new short[]{1536, 512, 256, 768, 768, 1536, 768, 768, 768, 1536, 768, 256, 768, 768, 768, 256, 768, 1536,
				512, 1536, 1536, 256, 768, 1536, 512, 1536, 1536, 256, 512, 1536, 256, 512, 1536, 256, 768, 1536, 256,
				512, 1536, 512, 768, 1536, 256, 768, 1536, 256, 256, 1536, 768, 1024, 1536};
		scoreTable = new short[]{1, 2, 3, 4, 5, 10, 0, 0, 500, 10000, 10, 1000, 1500, 10000, 3000, 15000, 30000, 500, 25000, 50,
				200, 1000, 5000, 10000, 15000, 30000};
		energyCosts = new short[]{256, 256, 256, 1280, 2560, 5120, 1280, 2560, 5120, 1280, 2560, 5120, 1280, 2560, 5120};
		clipStacks = new int[40];
	}

	/**
	 * switchCount doubles as the last starting slot: drawFlags is set to -1 whenever the slot
	 * about to be stored differs from it. Slot 1 needs level 4 reached and no bonus.
	 */
	public final int startingSlot() {
		if (world.reachedLevel(4) && !world.hasBonus) {
			if (switchCount != 1) {
				world.drawFlags = -1;
			}
			switchCount = 1;
			return 1;
		}
		if (switchCount != 0) {
			world.drawFlags = -1;
		}
		switchCount = 0;
		return 0;
	}
	
	public static short slotDefault(int slot) {
		if (slot == 0) return (short) -1;
		else if (slot == 1) return (short) 60;
		else return 0;
	}

	public final void resetStage() {
		world.setInVehicle(false);
		currentSlot = startingSlot();
		resetReload();
		// Example: stage 0, difficulty 1 and level 1 reached gives (3 + 1) * 256 = 1024.
		maxEnergy = (burstCounts[stage][difficulty] + (world.reachedLevel(1) ? 1 : 0)) * 256;
		energy = maxEnergy;
		maxClip = maxMagazine[difficulty] + (world.reachedLevel(5) ? 1 : 0);
		clipCount = maxClip;
		reloadDelay = reloadFrames[difficulty];
		reloadDone = false;
		chargeTime = 0;
		slotAmmo[currentSlot] = slotDefault(currentSlot);
		// Body and shield start from ammoGain entries 6 and 7 (both 10), and addEnergy caps them
		// with ammoCaps entries 6 and 7.
		bodyHealth = ammoGain[6];
		shieldEnergy = ammoGain[7];
	}

	/**
	 * Refills to the maxima last set by resetStage and leaves reload timing as it is.
	 */
	public final void resetTurn() {
		world.setInVehicle(false);
		currentSlot = startingSlot();
		energy = maxEnergy;
		clipCount = maxClip;
		chargeTime = 0;
		slotAmmo[currentSlot] = slotDefault(currentSlot);
		bodyHealth = ammoGain[6];
		shieldEnergy = ammoGain[7];
	}

	public final int armorValue() {
		// scaleFixed multiplies by 2048, so armor 16 gives 32768; selectedIndex must be 0 to 3.
		return scaleFixed(armorPerLevel[selectedIndex]);
	}
	public final int maxArmorValue() {
		return scaleFixed(armorCaps[selectedIndex]);
	}

	public final void setStat(int index, int rate) {
		// Only positive rates are adjusted, and a result at or below 0 becomes 1. Example:
		// difficulty 0, index 9, rate 4 gives 4 - 6 = -2, which is stored as 256.
		if (rate > 0 && (rate += statMods[difficulty][index]) <= 0) {
			rate = 1;
		}
		statLevels[index] = rate * 256;
	}
	public final int getStat(int index) {
		return statLevels[index];
	}

	public final void clearScoreAccum() {
		score = 0;
	}
	public final void addScoreBonus(int points, int kind) {
		if (kind == 0 && world.reachedLevel(2)) {
			// Uses integer halving: 15 points become 22.
			points += (points * 5) / 10;
		}
		if ((kind == 6 || kind == 2) && world.reachedLevel(6)) {
			points += (points * 5) / 10;
		}
		addPoints(points);
	}
	public final void addPoints(int points) {
		// Example: difficulty 1 turns 100 points into 150; the running total is capped at
		// 99999999.
		int scaled = points * scoreMultipliers[difficulty] / 10;
		 score += scaled;
		if (score > 99999999) {
			score = 99999999;
		}
	}

	public final void countHit(int type) {
		if (isRangedSlot(type)) {
			enemyKills++;
		} else {
			stompCount++;
		}
	}
	public final void countMiss(int type) {
		// Type 16 counts as ranged in countHit but is never tallied as a miss.
		if (type != 16) {
			if (isRangedSlot(type)) {
				specialHits++;
			} else {
				bulletHits++;
			}
		}
	}

	public static boolean isBasicSlot(int slot) {
		return slot >= 0 && slot <= 4;
	}
	public static boolean isRangedSlot(int slot) {
		return slot >= 9 && slot <= 16;
	}

	public final void resetCounters() {
		clearScoreAccum();
		killCount = 0;
		useCount = 0;
		deathCount = 0;
		stageClears = 0;
		bulletHits = 0;
		stompCount = 0;
		specialHits = 0;
		enemyKills = 0;
	}

	public final void cycleSlot(boolean forward) {
		// Forward wraps from 4 to 0, and backward stops at 0. Empty slots are skipped, but
		// reaching slot 0 ends the loop whatever its ammo, so the loop always terminates.
		do {
			if (forward) {
				currentSlot = (currentSlot + 1) % 5;
			} else if (--currentSlot <= 0) {
				currentSlot = 0;
			}
		} while (slotAmmo[currentSlot] <= 0 && currentSlot != 0);
	}

	public final void addSlotAmmo(int slot) {
		useCount++;
		// A pickup for an empty slot that is not selected switches to that slot and counts a
		// switch.
		if (currentSlot != slot && slotAmmo[slot] <= 0) {
			currentSlot = slot;
			switchCount++;
		}
		// Position 11 uses the smaller ammoGainAlt gains. Example: slot 2 with level 3 reached
		// gives 15 + 7 = 22.
		short amount = ((world.position == 11) ? ammoGainAlt : ammoGain)[slot];
		if (world.reachedLevel(3)) {
			amount += (amount * 5) / 10;
		}
		// Filling an empty slot skips the cap check.
		if (slotAmmo[slot] <= 0) {
			slotAmmo[slot] = amount;
			world.resetHint();
		} else {
			slotAmmo[slot] += amount;
			if (slotAmmo[slot] > ammoCaps[slot]) {
				slotAmmo[slot] = ammoCaps[slot];
			}
		}
		if (currentSlot != 1) {
			world.frameTimer = 0;
		}
	}

	public final void addEnergy(int amount) {
		if (world.reachedLevel(3)) {
			amount += (amount * 5) / 10;
		}
		if (world.isInVehicle()) {
			shieldEnergy += amount;
			if (shieldEnergy > ammoCaps[7]) {
				shieldEnergy = ammoCaps[7];
			}
		} else {
			bodyHealth += amount;
			if (bodyHealth > ammoCaps[6]) {
				bodyHealth = ammoCaps[6];
			}
		}
	}
	public final void spendEnergy(int amount) {
		energy -= amount;
		if (energy < 0) {
			energy = 0;
		}
	}

	public final void boostSlot() {
		 // Adds half the normal gain, capped; slot 0 gains nothing because its gain is 0.
		 int amount = ((ammoGain[currentSlot] * 5) / 10);
		slotAmmo[currentSlot] += amount;
		if (slotAmmo[currentSlot] > ammoCaps[currentSlot]) {
			slotAmmo[currentSlot] = ammoCaps[currentSlot];
		}
	}
	public final boolean incrementClip() {
		// Outside the vehicle the clip is left untouched and false is returned.
		if (!(world.isInVehicle())) {
			return false;
		}
		int clip = clipCount + 1;
		clipCount = clip;
		if (clip > maxClip) {
			clipCount = maxClip;
		}
		return true;
	}
	public final boolean decrementClip() {
		// Returns true once the clip is empty, clamping it at 0.
		int clip = clipCount - 1;
		clipCount = clip;
		if (clip <= 0) {
			clipCount = 0;
			return true;
		}
		return false;
	}

	public final void resetReload() {
		// Adds one extra tick when level 0 is reached. tickReload counts this down and sets
		// reloadDone, which among these methods only resetStage clears.
		reloadTimer = reloadTimes[difficulty] + (world.reachedLevel(0) ? 1 : 0);
	}
	public final void tickReload() {
		reloadTimer--;
		if (reloadTimer <= 0) {
			reloadTimer = 0;
			reloadDone = true;
		}
	}
	public final boolean hasEnergy() {
		if (energy > 0) {
			return true;
		}
		return false;
	}
	public final void refillEnergy() {
		energy = maxEnergy;
	}

	public final void countStageClear() {
		stageClears++;
	}
	public final int currentSlotIcon() {
		return slotIcons[currentSlot];
	}

	public final int costFor(int costIndex) {
		int cost = costTable[costIndex];
		// Bonuses apply before halving: index 6 with level 6 reached is 3072 + 1536 = 4608, or
		// 2304 on a final stage.
		if (costIndex == 0 && world.reachedLevel(2)) {
			cost += (cost * 5) / 10;
		}
		if ((costIndex == 6 || costIndex == 2) && world.reachedLevel(6)) {
			cost += (cost * 5) / 10;
		}
		if (world.isFinalStage(world.position) && (costIndex == 6 || costIndex == 8)) {
			cost /= 2;
		}
		return cost;
	}
	public final int damageFor(int damageIndex) {
		return damageTable[damageIndex];
	}
	public final int powerFor(int powerIndex) {
		// Three entries per index, one per difficulty; the 15 entries allow indices 0 to 4. Hero
		// uses this value as starting health by kind.
		return energyCosts[(powerIndex * 3) + difficulty];
	}
	public final int scoreFor(int scoreIndex) {
		return scoreTable[scoreIndex];
	}

	public final int stageDistance(int position) {
		// Counts eight units per map cell between position and the map width, then converts the
		// result to fixed point.
		int distance = (world.mapWidth - position) * 8;
		return FixedMath.intToFixed(distance);
	}

	/**
	 * Shifts by 13, which is 8192 per unit; >> rounds negative values toward minus infinity.
	 */
	public static int shiftFixedDown(int value) {
		return value >> 13;
	}

	public static int fixedFloor(int value) {
		return (value >> 13);
	}
	public static int shiftFixedUp(int value) {
		return (value << 13);
	}
	public static int floorToFixed(int value) {
		return value << 13;
	}


	public static int levelNumber(int dx, int dy) {
		// Example: dx 20000 and dy -5000 give 20000 / 8192 + 1 = 3.
		int max = Math.max(Math.abs(dx), Math.abs(dy));
		return max / 8192 + 1;
	}

	public final int powerCost(int powerIndex) {
		// Four entries per difficulty; for example, difficulty 1 and index 2 give 220 * 256 =
		// 56320.
		return powerTable[(difficulty * 4) + powerIndex] * 256;
	}

	public final void pointerPressed(int x, int y) {}

	public final void pointerReleased(int x, int y) {}

	public final void pointerDragged(int x, int y) {}

	public final void pushClip(Graphics graphics) {
		// Must be paired with popClip in reverse order.
		clipStacks[clipDepth + 0] = graphics.getClipX();
		clipStacks[clipDepth + 1] = graphics.getClipY();
		clipStacks[clipDepth + 2] = graphics.getClipWidth();
		clipStacks[clipDepth + 3] = graphics.getClipHeight();
		clipDepth += 4;
	}
	public final void popClip(Graphics graphics) {
		this.clipDepth -= 4;
		graphics.setClip(clipStacks[clipDepth + 0], clipStacks[clipDepth + 1], clipStacks[clipDepth + 2], clipStacks[clipDepth + 3]);
	}

}
