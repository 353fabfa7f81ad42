/*
 * Drives one enemy-side figure through a numbered state machine kept in vars[27]. Its kind is in
 * vars[0], where -1 means the slot is free, its fixed-point position is in vars[14]/vars[15], and
 * its health is in vars[22]. spawn picks the start state from the kind, and takeDamage moves a
 * standing figure into its death state. update walks state 3 back and forth and moves state 7 off
 * to the left, and each finished animation chains to the next state through advanceState. worldBox
 * fills the shared Actor2.tmpRect, which update and checkHit read right after calling it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor2 {
	
	public Hero() {
		super(21, 9, 0);
		vars[19] = 1;
		vars[0] = -1;
		setSlot(1, game.images[21]);
	}

	private final void setAnim(int anim, boolean loop) {
		play(anim, ((loop) ? 1 : 0), 0, true);
	}

	private final void updateState() {
		if (!step()) return;
		advanceState();
	}
	/**
	 * Switches on the animation number, not the state: state 2 plays animation 1, so when that
	 * ends the figure enters state 3. States 4, 5 and 6 chain through animations 3, 4 and 5 to
	 * state 7, and state 9's animation 8 ends by freeing the slot.
	 */
	private final void advanceState() {
		switch (getAnimation()) {
		case 1:
			setState(3);
			return;
		case 4:
			setState(6);
			return;
		case 3:
			setState(5);
			return;
		case 5:
			setState(7);
			return;
		case 8:
			freeSlot();
			return;
		default: return;
		}
	}

	public final void spawn(int x, int y, int kind, int drop, int bullet) {
		vars[0] = kind;
		setSlot(1, game.images[21]);
		vars[14] = x;
		vars[15] = y;
		vars[16] = 0;
		vars[20] = -1;
		// Drop value 4 is stored as 3; state 5 spends vars[24] once as a decal and then sets it to
		// -1.
		vars[24] = ((drop != 4) ? drop : 3);
		vars[25] = bullet;
		vars[21] = 0;
		vars[22] = game.powerFor(vars[0]);
		// State 0 plays nothing; an unknown kind stays at state 0 with its slot marked free.
		setState(0);
		if (vars[0] == 0) {
			setState(1);
		} else if (vars[0] == 1) {
			setState(8);
		} else if (vars[0] == 2) {
			setState(10);
		} else if (vars[0] == 3) {
			setState(11);
		} else if (vars[0] == 4) {
			setState(12);
		} else {
			vars[0] = -1;
		}
	}
	private void setState(int state) {
		Hero hero;
		int anim = 0;
		boolean loop = false;
		vars[27] = state;
		if (state == 0) return;
		if (state == 2) {
			vars[26] = 0;
			hero = this;
			anim = 1;
		} else if (state == 1) {
			vars[26] = 0;
			hero = this;
			loop = true;
		} else if (state == 3) {
			vars[26] = 1;
			vars[28] = 0;
			hero = this;
			anim = 2;
			loop = true;
		} else if (state == 4) {
			// Faces 0 when right of the screen X and 1 otherwise; vars[26] selects bounds and
			// paint mode 0 or 2.
			vars[26] = ((vars[14] > game.getScreenX()) ? 0 : 1);
			game.countStageClear();
			hero = this;
			anim = 3;
		} else if (state == 5) {
			if (vars[24] > -1) {
				game.addDecal(vars[14], vars[15], vars[24]);
				vars[24] = -1;
			}
			hero = this;
			anim = 4;
		} else if (state == 6) {
			hero = this;
			anim = 5;
		} else if (state == 7) {
			vars[26] = 0;
			hero = this;
			anim = 6;
			loop = true;
		} else if (state == 8) {
			hero = this;
			anim = 7;
			loop = true;
		} else if (state == 9) {
			game.spawnFromFlags(9, FixedMath.fixedToInt(vars[14]), FixedMath.fixedToInt(vars[15]) - 23, ScaledCanvas.scale120(35), ScaledCanvas.scale120(35), 6);
			hero = this;
			anim = 8;
		} else if (state == 10) {
			setSlot(1, game.images[29]);
			hero = this;
			anim = 10;
			loop = true;
		} else if (state == 11) {
			setSlot(1, game.images[29]);
			hero = this;
			anim = 11;
			loop = true;
		} else if (state != 12) {
			return;
		} else {
			setSlot(1, game.images[29]);
			hero = this;
			anim = 6;
			loop = true;
		}
		hero.setAnim(anim, loop);
	}

	public final int[] worldBox() {
		getBounds(Actor2.tmpRect, ((vars[26] == 0) ? 0 : 2));
		Actor2.tmpRect[0] += FixedMath.fixedToInt(vars[14]);
		Actor2.tmpRect[1] += FixedMath.fixedToInt(vars[15]);
		return Actor2.tmpRect;
	}

	public final void update(int dt) {
		worldBox();
		// Visibility test on the box from worldBox: positive x, right edge at or past scrollX, and
		// top above 112. While visible, a positive vars[20] counts down and frees the slot on
		// reaching 0.
		if (vars[14] > 0 && FixedMath.intToFixed(Rect.right(Actor2.tmpRect)) >= ((Battlefield) game).scrollX && FixedMath.intToFixed(Rect.top(Actor2.tmpRect)) < FixedMath.intToFixed(112)) {
			if (vars[20] > 0) {
				vars[20]--;
	            if (vars[20] > 0) {
	                
	            } else {
					freeSlot();
				}
			}
		} else if (game.hasSelection) {
            if (!(vars[0] != 0)) {   
            
                if (vars[27] == 7) {
		            freeSlot();
                }
		    } else {
				freeSlot();
            }
        } else {
			freeSlot();
		}
		if (vars[27] == 3) {
			// scale120(512) is 256 per frame. vars[28] sums the distance: passing 8192 sets it to
			// -1 so the next frame walks left, and passing -8192 resets it to 0 so it walks right.
			int step = ScaledCanvas.scale120(512);
			if (vars[28] < 0) {
				vars[26] = 1;
				vars[14] -= step;
				vars[28] -= step;
				if (vars[28] < ScaledCanvas.scale120(-16384)) {
					vars[28] = 0;
				}
			} else {
				vars[26] = 0;
				vars[14] += step;
				vars[28] += step;
				if (vars[28] > ScaledCanvas.scale120(16384)) {
					vars[28] = -1;
				}
			}
			// The box tested here was computed before this frame's step.
			if (game.isInVehicle()) {
				if (Rect.intersects(game.screenPos, Actor2.tmpRect)) {
					setState(4);
				}
			} else if (Rect.intersects(game.spritePos, Actor2.tmpRect)) {
				setState(4);
			}
		} else if (vars[27] == 7) {
			runOff(dt);
		}
        updateState();
	}

	/**
	 * Points are added on every hit, even after health has reached 0. States 1 and 8 go on to
	 * death animations, states 10 to 12 vanish at once with sparks, and any other state does
	 * nothing more.
	 */
	public final void takeDamage(int dmg, int points) {
		game.addPoints(points);
		vars[22] -= dmg;
		if (vars[22] <= 0) {
			vars[22] = 0;
			if (vars[27] == 1) {
				setState(2);
				if (game.hasBonus) {
					game.unlock(11);
				}
			} else if (vars[27] == 8) {
				setState(9);
			} else if (vars[27] == 10) {
				game.spawnSparkBurst(FixedMath.fixedToInt(vars[14]), FixedMath.fixedToInt(vars[15]) - 20, 3, 3);
				freeSlot();
			} else if (vars[27] == 11) {
				game.spawnSparkBurst(FixedMath.fixedToInt(vars[14]), FixedMath.fixedToInt(vars[15]) - 20, 3, 3);
				freeSlot();
			} else if (vars[27] == 12) {
				game.spawnSparkBurst(FixedMath.fixedToInt(vars[14]), FixedMath.fixedToInt(vars[15]) - 40, 3, 3);
				freeSlot();
			}
		}
	}
    
    public final void checkHit(EnemyActor shot, int dt) {
        worldBox();
        if (vars[27] == 1 || vars[27] == 8 || vars[27] == 10 || vars[27] == 11 || vars[27] == 12) {
            if (shot.moveIfClear(Actor2.tmpRect, dt, false)) {
                takeDamage(shot.getDamage(), 100);            
            }
        }
    }

	private void runOff(int dt) {
		// Moves left at scale120(-32768), which is -16384, with vars[16] as vertical speed.
		int vx = ScaledCanvas.identity(ScaledCanvas.scale120(-32768));
		int vy = ScaledCanvas.identity(vars[16]);
		resolveMove(false, vars[14], vars[15], -1, vx, vy, dt);
	}

	private void freeSlot() {
		// Kinds 1 to 4 also clear game.lastSpawnIndex.
		if (vars[0] >= 1) {
			game.lastSpawnIndex = -1;
		}
		vars[0] = -1;
	}

	public final void draw(Graphics graphics, int scrollX) {
		// blink: skip every other frame while the timer in vars[20] runs low
		if (vars[20] >= 0 && vars[20] <= 8 && (vars[20] & 1) != 0) return;
		int x = FixedMath.fixedToInt(vars[14]) - FixedMath.fixedToInt(scrollX);
		int y = FixedMath.fixedToInt(vars[15]);
		paint(graphics, x, y, ((vars[26] == 0) ? 0 : 2)); 
		// Tutorial hint: places the bonus icon at a cell found in image 34 relative to the figure,
		// then draws the key label at a second cell offset from the icon.
		if (game.hasBonus && !game.isTutorialStepDone(11)) {
			game.bonusIcons[4].reset();
			game.images[34].searchCells(game.aimPoint, 18, 10, 4);
			game.aimPoint[0] += x;
			game.aimPoint[1] += y;
			game.targetPoint = game.images[34].matchTileCells(game.targetPoint, game.bonusIcons[4].getFrame(), 11);
			game.targetPoint[0] += game.aimPoint[0];
			game.targetPoint[1] += game.aimPoint[1];
			game.bonusIcons[4].paint(graphics, game.aimPoint[0], game.aimPoint[1], 0);
			game.darkFont().drawChars(graphics, game.keyLabels, 4, 1, game.targetPoint[0], game.targetPoint[1], 33);
		}
	}
}
