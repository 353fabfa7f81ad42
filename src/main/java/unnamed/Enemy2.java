/*
 * Drives a boss that glides between twelve fixed waypoints, hides, reappears and then runs one of
 * three randomly chosen attack patterns. setState switches the top-level mode (-1 inactive, 0
 * entry glide, 1 hidden, 2 waiting to reappear, 3 attacking, 4 defeat), setSubState arms the
 * attack pattern, and updateBoss advances whichever is active each frame, handing waypoint travel
 * to updateMove and moveTo. Three Animator slots in tileLayers share the tilesetAlt sheet, and
 * updateAnims chains their sequences, returning the boss to mode 2 when an attack animation ends.
 * Hit tests, painting and projectile placement all read cell rectangles from that sheet into the
 * shared aimPoint buffer and offset them by the bobbing position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Boss enemy that drifts between waypoints and cycles through three attack patterns. */
public abstract class Enemy2 extends EnemyBase {
   /** Waypoint coordinates as x, y pairs. */
   public short[] waypoints = {345, 68, 166, 111, 177, 84, 143, 97, 164, 131, 193, 110, 235, 98, 223, 133, 117, 84, 240, 84,
         123, 121, 143, 145};
   /**
    * Slot-2 frame recorded at the start of each pattern-2 update; spawnProjectile fires the beam
    * only when the frame it reads differs from this one.
    */
   public int weaponFrame;
   /**
    * Frames left on the current leg; while positive, updateMove adds stepX/stepY once per frame,
    * and at 0 it counts down pauseTimer instead.
    */
   public int moveSteps;
   /**
    * Pair indices into waypoints, so waypoint i sits at elements 2i and 2i+1.
    */
   public int fromPoint;
   public int toPoint;
   /**
    * Leg start and end in fixed point; moveTo starts the next leg from endX/endY, not from the
    * boss's actual offset.
    */
   public int startX;
   public int startY;
   public int endX;
   public int endY;
   /**
    * Per-frame fixed-point delta, (end - start) / moveSteps with integer truncation.
    */
   public int stepX;
   public int stepY;
   /**
    * Rest time at the destination before updateMove decides what comes next, reduced by the
    * elapsed argument.
    */
   public int pauseTimer;
   /**
    * Moves since the last attack, capped at 3 by moveTo; updateMove narrows its attack roll as
    * this climbs.
    */
   public int restCount;
   /**
    * Set on entering mode 3 and cleared by mode 0 and moveTo, so the first decision after an
    * attack is always a move.
    */
   public boolean justAttacked;
   /**
    * Bob angle advanced every update; bobOffset is twice its sine and is added to offsetY wherever
    * the boss is drawn or hit-tested, without changing offsetY itself.
    */
   public int phase;
   public int bobOffset;

   /**
    * Mode 0 snaps the boss to waypoint 0 and starts the 20-frame glide to waypoint 1.
    */
   public final void startIdle() {
      this.setState(0, 0);
   }

   /**
    * While busy is set, every state except 4 is ignored, so defeat can always take over. param is
    * a frame count used only by modes 1 and 2.
    */
   public final void setState(int state, int param) {
      if (this.busy && state != 4) {
         return;
      }
      this.mode = state;
      switch (state) {
         case 0:
            this.justAttacked = false;
            this.visible = true;
            this.timer = 0;
            // When this glide and its pause finish, updateMove enters mode 1 with 10 frames.
            this.startMove(1, 0, 20);
            return;
         case 1:
            // updateBoss counts this down and then enters mode 2 with 8 frames.
            this.visible = false;
            this.timer = ScaledCanvas.identity(param);
            return;
         case 2:
            // Visibility is left as it is; updateBoss makes the boss visible once this timer runs
            // out.
            this.timer = ScaledCanvas.identity(param);
            return;
         case 3:
            this.justAttacked = true;
            this.visible = false;
            this.timer = 0;
            // Choices below 5 give pattern 0 either way. When screenY is at most the scaled
            // threshold, 5-7 give pattern 1 and 8 or more pattern 2; otherwise 5-7 give pattern 2
            // and the rest pattern 1. E.g. choice 6 gives pattern 1 in the first case and pattern
            // 2 in the second.
            int choice = RandomUtil.randomRange(0, 9);
            if (this.world.getScreenY() <= ScaledCanvas.scale120(696320)) {
               this.setSubState(choice < 5 ? 0 : (choice >= 8 ? 2 : 1));
            } else {
               this.setSubState(choice < 5 ? 0 : (choice < 8 ? 2 : 1));
            }
         // Case 3 falls through to here; state -1, used by initEnemy, also ends here having only
         // set mode.
         default:
            break;
         case 4:
            // Timer 0 lets the first countdown step fire on the next update, and countdown 10
            // yields ten steps, 9 down to 0.
            this.visible = false;
            this.countdown = 10;
            this.timer = 0;
      }
   }

   /**
    * progress from healthEighths tunes each pattern: pattern 0 fires 6 shots instead of 3 at 4 or
    * less, pattern 1's interval drops from 8 to 5 to 3 frames, and pattern 2 picks slot-2 sequence
    * 8, 9 or 10. Pattern -1 clears stage and counters on defeat.
    */
   public final void setSubState(int pattern) {
      this.attackPattern = pattern;
      int progress = this.healthEighths();
      switch (this.attackPattern) {
         case -1:
            this.bossStage = -1;
            this.limit = 0;
            this.count = 0;
            this.interval = 0;
            this.attackTimer = 0;
            break;
         case 0:
            this.interval = ScaledCanvas.identity(3);
            // The first shot waits one interval, and updateBoss counts it down only while slot 0
            // plays sequence 2, which advanceAnim chains after sequence 1.
            this.attackTimer = this.interval;
            this.limit = progress <= 4 ? 6 : 3;
            this.count = 0;
            this.playAnim(0, 1);
            break;
         case 1:
            // Stage 0 is the approach to a fixed target; slot 1 chains 5 to 6, and the approach
            // waits for 6 before charging.
            this.bossStage = 0;
            this.limit = 0;
            this.count = 0;
            this.interval = ScaledCanvas.identity(progress <= 2 ? 3 : (progress <= 4 ? 5 : 8));
            this.attackTimer = this.interval;
            this.playAnim(1, 5);
            break;
         case 2:
            if (progress <= 2) {
               this.playAnim(2, 8);
            } else if (progress <= 4) {
               this.playAnim(2, 9);
            } else {
               this.playAnim(2, 10);
            }
      }
   }

   /** Places the boss on waypoint fromPoint and sets up a move to toPoint over moveSteps frames. */
   public final void startMove(int toPoint, int fromPoint, int moveSteps) {
      // The start is rounded to whole pixels for setOffset and only then turned into fixed point,
      // while the end goes straight through scaleFixed. moveSteps must be nonzero. E.g. waypoint 0
      // (345, 68) to 1 (166, 111) over 20 steps moves -179/20 and 43/20 waypoint units per frame
      // before scaling, and truncation can leave up to moveSteps - 1 fixed units uncovered.
      this.restCount = 0;
      this.moveSteps = moveSteps;
      this.fromPoint = fromPoint;
      this.toPoint = toPoint;
      this.startX = ScaledCanvas.scale120(this.waypoints[fromPoint * 2 + 0]);
      this.startY = ScaledCanvas.scale120(this.waypoints[fromPoint * 2 + 1]);
      this.setOffset(this.startX, this.startY);
      this.startX = FixedMath.intToFixed(this.startX);
      this.startY = FixedMath.intToFixed(this.startY);
      this.endX = ScaledCanvas.scaleFixed(this.waypoints[toPoint * 2 + 0]);
      this.endY = ScaledCanvas.scaleFixed(this.waypoints[toPoint * 2 + 1]);
      this.stepX = (this.endX - this.startX) / moveSteps;
      this.stepY = (this.endY - this.startY) / moveSteps;
      this.pauseTimer = ScaledCanvas.identity(4);
   }

   /**
    * Leaves moveSteps and pauseTimer at 0, so once the boss is visible updateMove makes its next
    * decision right away.
    */
   public final void resetMove() {
      this.fromPoint = 0;
      this.toPoint = 0;
      this.moveSteps = 0;
      this.startX = 0;
      this.startY = 0;
      this.endX = 0;
      this.endY = 0;
      this.stepX = 0;
      this.stepY = 0;
      this.pauseTimer = 0;
      this.restCount = 0;
   }

   /**
    * Must run before any update, paint or hit test, since it builds the three tileLayers
    * animators. It parks the boss on waypoint 0, sets the slots to base sequences 0, 4 and 7
    * (advanceAnim returns to these), leaves mode -1 so updateBoss only bobs, and caches groundY
    * for the beam.
    */
   public final void initEnemy() {
      this.setOffset(ScaledCanvas.scale120(this.waypoints[0]), ScaledCanvas.scale120(this.waypoints[1]));
      this.tileLayers = new Animator[3];
      this.tileLayers[0] = new Animator(this.tilesetAlt, 1, true);
      this.tileLayers[1] = new Animator(this.tilesetAlt, 5, true);
      this.tileLayers[2] = new Animator(this.tilesetAlt, 7, true);
      this.resetMove();
      this.playAnim(0, 0);
      this.playAnim(1, 4);
      this.playAnim(2, 7);
      this.setState(-1, 0);
      super.groundY = this.world.findGroundY(0, 0);
   }

   public final void playAnim(int slot, int anim) {
      this.tileLayers[slot].play(anim, 0, 0, true);
   }

   /**
    * Tests an enemy hitbox against weak-spot cells 64, 62, 63 and 65 of frame 0, each moved to
    * world pixels. Hitting spot 64 while slot 0 shows frame 25-27 is critical: harm from vars[30]
    * becomes 5/2 as much (10 gives 25), the flash starts and the score factor is 5. Other hits
    * halve harm (10 gives 5). Returns true only when damageBoss succeeds; otherwise the loop goes
    * on to the later spots.
    */
   public final boolean checkAttackHit(EnemyActor enemy, int dmg) {
      int baseX = FixedMath.fixedToInt(this.offsetX);
      int baseY = FixedMath.fixedToInt(this.offsetY + this.bobOffset);
      int harm = enemy.vars[30];
      int[] weakSpots = new int[]{64, 62, 63, 65};

      for(int i = 0; i < weakSpots.length; ++i) {
         if (this.tilesetAlt.matchTileCells(this.aimPoint, 0, weakSpots[i]) != null) {
            int scoreFactor = 1;
            // The cell rectangle is relative to the boss origin, so the bobbed pixel position is
            // added before intersecting.
            this.aimPoint[0] += baseX;
            this.aimPoint[1] += baseY;
            if (Rect.intersects(this.aimPoint, enemy.getHitBox())) {
               if (weakSpots[i] == 64
                  && (this.tileLayers[0].getFrame() == 25
                     || this.tileLayers[0].getFrame() == 26
                     || this.tileLayers[0].getFrame() == 27)) {
                  this.flashTimer = 10;
                  harm = 5 * harm / 2;
                  scoreFactor = 5;
               } else {
                  harm /= 2;
               }

               // The enemy receives its impact, with vars 26 and 16 halved, before the boss takes
               // damage.
               enemy.impact(true, 4, enemy.vars[26] >> 1, enemy.vars[16] >> 1, dmg);
               if (this.damageBoss(harm, enemy)) {
                  this.world.addScoreBonus(scoreFactor * 100, enemy.getType());
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Cell 37 is checked only when cell 36 misses. Any contact deals world.costFor(10) and returns
    * true even if damageBoss declines, but the 100 points are added only when it succeeds.
    */
   public final boolean checkTouch(int[] box) {
      int baseX = FixedMath.fixedToInt(this.offsetX);
      int baseY = FixedMath.fixedToInt(this.offsetY + this.bobOffset);
      boolean hit = false;
      this.aimPoint = this.tilesetAlt.getTileRect(36, this.aimPoint);
      this.aimPoint[0] += baseX;
      this.aimPoint[1] += baseY;
      if (Rect.intersects(this.aimPoint, box)) {
         hit = true;
      }

      if (!hit) {
         this.aimPoint = this.tilesetAlt.getTileRect(37, this.aimPoint);
         this.aimPoint[0] += baseX;
         this.aimPoint[1] += baseY;
         if (Rect.intersects(this.aimPoint, box)) {
            hit = true;
         }
      }

      if (hit) {
         if (this.damageBoss(this.world.costFor(10), null)) {
            this.world.addPoints(100);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Damage is ignored while pattern 1 runs in mode 3. The first time healthEighths drops to 4 or
    * less, enabled is set, which swaps body tile 37 for 38 in paintBoss, and spawnFromFlags type
    * 18 fires around the body. At 0 health is clamped, slots return to base sequences and mode 4
    * is entered, which setState accepts even while busy.
    */
   public final void takeDamage(int amount) {
      if (this.mode != 3 || this.attackPattern != 1) {
         this.progressCurrent -= amount;
         if (!this.enabled && this.healthEighths() <= 4) {
            this.enabled = true;
            ((Battlefield)this.world)
               .spawnFromFlags(
                  18,
                  FixedMath.fixedToInt(this.offsetX) - 8,
                  FixedMath.fixedToInt(this.offsetY + this.bobOffset) - 36,
                  ScaledCanvas.scale120(111),
                  ScaledCanvas.scale120(77),
                  8
               );
         }

         if (this.progressCurrent <= 0) {
            this.progressCurrent = 0;
            this.playAnim(0, 0);
            this.playAnim(1, 4);
            this.playAnim(2, 7);
            this.setState(4, 0);
            this.setSubState(-1);
            this.startDefeat();
         }
      }
   }

   /**
    * Draws back to front at offsetX minus scroll and offsetY plus bob: two four-frame cycles
    * driven by frameCounter, the body (37, or 38 once enabled), cell 36, slot 0, the flash, then
    * slots 1 and 2. aimPoint is overwritten here, so it carries nothing between calls.
    */
   public final void paintBoss(Graphics g) {
      int x = FixedMath.fixedToInt(this.offsetX) - FixedMath.fixedToInt(((Battlefield)this.world).scrollX);
      int y = FixedMath.fixedToInt(this.offsetY + this.bobOffset);
      this.tilesetAlt.paintTile(g, 5 + (this.frameCounter % 4), -1, x, y, 0);
      this.tilesetAlt.paintTile(g, 1 + (this.frameCounter % 4), -1, x, y, 0);
      this.aimPoint = this.tilesetAlt.getTileRect(37, this.aimPoint);
      this.tilesetAlt.paintTile(g, !this.enabled ? 37 : 38, -1, x, y, 0);
      this.tilesetAlt.paintTile(g, 36, -1, x, y, 0);
      this.tileLayers[0].paint(g, x, y, 0);
      // flashTimer drops once per paint; while it is non-negative the overlay shows only on even
      // world ticks, and tiles 28-30 match slot-0 frames 25-27.
      if (--this.flashTimer >= 0 && this.world.tick % 2 * 1 < 1) {
         int flash = -1;
         if (this.tileLayers[0].getFrame() == 25) {
            flash = 28;
         }

         if (this.tileLayers[0].getFrame() == 26) {
            flash = 29;
         }

         if (this.tileLayers[0].getFrame() == 27) {
            flash = 30;
         }

         this.tilesetAlt.paintTile(g, flash, -1, x, y, 0);
      }

      this.tileLayers[1].paint(g, x, y, 0);
      this.tileLayers[2].paint(g, x, y, 0);
      // During pattern-2 sequences a tile alternating between 39 and 40 by frameCounter parity is
      // drawn at cell 56 of the current slot-2 frame.
      if (this.attackPattern == 2) {
         int seq = this.tileLayers[2].getAnimation();
         if (seq == 8 || seq == 9 || seq == 10) {
            int frame = this.tileLayers[2].getFrame();
            if (this.tilesetAlt.matchTileCells(this.aimPoint, frame, 56) != null) {
               this.tilesetAlt.paintTile(g, 39 + (this.frameCounter & 1), -1, x + this.aimPoint[0], y + this.aimPoint[1], 0);
            }
         }
      }
   }

   /**
    * goalX, goalY, goalWidth and the bob are refreshed even in mode -1, which skips all else.
    * updateMove runs in every active mode but only acts while visible.
    */
   public final void updateBoss(int elapsed) {
      this.frameCounter++;
      this.goalX = this.offsetX;
      this.goalY = this.offsetY;
      this.goalWidth = ScaledCanvas.scaleFixed(60);
      this.phase += ScaledCanvas.identityAlt(2144);
      this.bobOffset = FixedMath.sin(this.phase) * 2;
      if (this.mode != -1) {
         if (this.mode == 1) {
            this.timer -= ScaledCanvas.one();
            if (this.timer <= 0) {
               this.setState(2, 8);
            }
         }

         this.updateMove(elapsed);
         if (this.mode == 2) {
            if (this.timer > 0) {
               this.timer -= ScaledCanvas.one();
               if (this.timer <= 0) {
                  this.visible = true;
               }
            }
         } else if (this.mode == 3) {
            // With limit 6, shots fire at count 0-5 before each increment; after the third the
            // wait is 22 frames instead of the interval, and after the sixth slot 0 plays sequence
            // 3, whose end sends the boss back to mode 2.
            if (this.attackPattern == 0) {
               if (this.tileLayers[0].getAnimation() == 2) {
                  this.attackTimer -= ScaledCanvas.one();
                  if (this.attackTimer <= 0) {
                     this.spawnProjectile();
                     if (++this.count >= this.limit) {
                        this.playAnim(0, 3);
                     } else {
                        this.attackTimer = this.count % 3 == 0 ? ScaledCanvas.identity(22) : this.interval;
                     }
                  }
               }

               this.updateAnims();
            } else if (this.attackPattern == 1) {
               // The target is screen-relative on X only: relX subtracts the scroll, relY does
               // not. Each axis steps toward the target and snaps onto it if the step would
               // overshoot.
               int targetX = ScaledCanvas.scale120(925696);
               int targetY = ScaledCanvas.scale120(106496);
               int reached = 0;
               if (this.bossStage == 0) {
                  int relX = this.offsetX - ((Battlefield)this.world).scrollX;
                  int relY = this.offsetY;
                  if (relX < targetX) {
                     relX += ScaledCanvas.identityAlt(this.scaleHalfAlt(24576));
                     if (relX > targetX) {
                        this.offsetX = targetX + ((Battlefield)this.world).scrollX;
                        relX = targetX;
                     } else {
                        this.offsetX += ScaledCanvas.identityAlt(this.scaleHalfAlt(24576));
                     }
                  } else if (relX > targetX) {
                     relX -= ScaledCanvas.identityAlt(this.scaleHalfAlt(24576));
                     if (relX < targetX) {
                        this.offsetX = targetX + ((Battlefield)this.world).scrollX;
                        relX = targetX;
                     } else {
                        this.offsetX -= ScaledCanvas.identityAlt(this.scaleHalfAlt(24576));
                     }
                  }

                  if (relY < targetY) {
                     relY += ScaledCanvas.identityAlt(this.scaleHalfAlt(36864));
                     if (relY > targetY) {
                        this.offsetY = targetY;
                     } else {
                        this.offsetY += ScaledCanvas.identityAlt(this.scaleHalfAlt(36864));
                     }
                  } else if (relY > targetY) {
                     relY -= ScaledCanvas.identityAlt(this.scaleHalfAlt(36864));
                     if (relY < targetY) {
                        this.offsetY = targetY;
                     } else {
                        this.offsetY -= ScaledCanvas.identityAlt(this.scaleHalfAlt(36864));
                     }
                  }

                  // The charge begins only once slot 1 plays sequence 6 and both axes sit exactly
                  // on the target.
                  if (this.tileLayers[1].getAnimation() == 6 && relX == targetX && relY == targetY) {
                     this.bossStage = 2;
                     this.spawnProjectile();
                  }
               } else if (this.bossStage == 2) {
                  // Stage 2 slides left every frame, fires once per interval while relX is still
                  // above 0, and ends once relX reaches scaled -90.
                  this.offsetX -= ScaledCanvas.identityAlt(this.scaleHalfAlt(36864));
                  int relX = this.offsetX - ((Battlefield)this.world).scrollX;
                  int passed = 0;
                  if (relX <= ScaledCanvas.scaleFixed(-90)) {
                     this.bossStage = 3;
                     this.attackTimer = ScaledCanvas.identity(12);
                  } else if (relX > 0) {
                     this.attackTimer -= ScaledCanvas.one();
                     if (this.attackTimer <= 0) {
                        this.attackTimer = this.interval;
                        this.spawnProjectile();
                     }
                  }
               } else if (this.bossStage == 3) {
                  // After 12 frames the boss is reset to waypoint 0 heading for waypoint 1, and
                  // mode 2 reveals it after one frame.
                  this.attackTimer -= ScaledCanvas.one();
                  if (this.attackTimer <= 0) {
                     this.playAnim(1, 4);
                     this.startMove(1, 0, 20);
                     this.setState(2, 1);
                  }
               }

               this.updateAnims();
            } else if (this.attackPattern == 2) {
               // Taken before updateAnims so spawnProjectile can compare against it.
               this.weaponFrame = this.tileLayers[2].getFrame();
               int seq = this.tileLayers[2].getAnimation();
               if (seq == 8 || seq == 9 || seq == 10) {
                  this.updateAnims();
                  this.spawnProjectile();
               } else {
                  this.updateAnims();
               }
            }
         } else if (this.mode == 4 && this.countdown > 0) {
            this.timer -= ScaledCanvas.one();
            if (this.timer <= 0) {
               this.tilesetAlt.getTileRect(37, this.aimPoint);
               int areaX = this.aimPoint[0] + FixedMath.fixedToInt(this.offsetX);
               int areaY = this.aimPoint[1] + FixedMath.fixedToInt(this.offsetY + this.bobOffset);
               int areaW = this.aimPoint[2];
               int areaH = this.aimPoint[3];
               switch (--this.countdown) {
                  case 0:
                     this.setAction(3, this.actionParam);
                     break;
                  case 1:
                     this.actionParam = 0;
                     this.timer = ScaledCanvas.identity(12);
                     this.world.spawnFromFlags(36, areaX, areaY, areaW, areaH, this.timer);
                     break;
                  case 2:
                     this.timer = ScaledCanvas.identity(3);
                     this.world.spawnFromFlags(36, areaX, areaY, areaW, areaH, this.timer);
                     RandomUtil.randomRange(areaX, areaX + areaW);
                     RandomUtil.randomRange(areaY, areaY + areaH);
                     break;
                  case 3:
                  case 4:
                  case 5:
                     this.timer = ScaledCanvas.identity(4);
                     this.world.spawnFromFlags(18, areaX, areaY, areaW, areaH, this.timer);
                     RandomUtil.randomRange(areaX, areaX + areaW);
                     RandomUtil.randomRange(areaY, areaY + areaH);
                     break;
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                     this.timer = ScaledCanvas.identity(6);
                     this.world.spawnFromFlags(9, areaX, areaY, areaW, areaH, this.timer);
               }
            }
         }
      }
   }

   /**
    * After the entry glide in mode 0 the boss hides. Otherwise a move always follows an attack;
    * else randomRange(0, 3 - restCount) returning 0 starts an attack, and with restCount at 3 that
    * range is 0 to 0.
    */
   public final void updateMove(int elapsed) {
      if (this.visible) {
         if (this.moveSteps > 0) {
            this.offsetX += this.stepX;
            this.offsetY += this.stepY;
            this.moveSteps--;
         } else {
            this.pauseTimer -= elapsed;
            if (this.pauseTimer <= 0) {
               if (this.mode == 0) {
                  this.setState(1, 10);
               } else if (this.justAttacked) {
                  this.moveTo(RandomUtil.randomRange(10, 20));
               } else if (0 == RandomUtil.randomRange(0, 3 - this.restCount)) {
                  this.restCount = 0;
                  this.setState(3, 0);
               } else {
                  this.moveTo(RandomUtil.randomRange(10, 20));
               }
            }
         }
      }
   }

   /**
    * Shots start from a sheet cell placed against the unbobbed offset and are skipped when the
    * cell is absent. Pattern 0 uses cells 58-60 of frame 27 by count % 3, with the fourth argument
    * stepping 8041, 6433, 4825; pattern 1 uses cell 55 of frame 35.
    */
   public final void spawnProjectile() {
      if (this.attackPattern == 0) {
         int partId = this.count % 3;
         if (this.tilesetAlt.matchTileCells(this.aimPoint, 27, 58 + partId) != null) {
            ((Battlefield)this.world)
               .spawnProjectile(
                  24,
                  this.offsetX + FixedMath.intToFixed(this.aimPoint[0]),
                  this.offsetY + FixedMath.intToFixed(this.aimPoint[1]),
                  8041 - partId * 1608,
                  ScaledCanvas.scale120(24576),
                  0,
                  0,
                  this.damageFor(30 + this.difficulty)
               );
         }
      } else if (this.attackPattern == 1) {
         if (this.tilesetAlt.matchTileCells(this.aimPoint, 35, 55) != null) {
            ((Battlefield)this.world)
               .spawnProjectile(
                  25,
                  this.offsetX + FixedMath.intToFixed(this.aimPoint[0]),
                  this.offsetY + FixedMath.intToFixed(this.aimPoint[1]),
                  19300,
                  0,
                  0,
                  0,
                  this.damageFor(30 + this.difficulty)
               );
         }
      } else if (this.attackPattern == 2) {
         // Both cells 56 and 57 must exist on this frame, which must differ from weaponFrame.
         int frame = this.tileLayers[2].getFrame();
         if (this.weaponFrame != frame && this.tilesetAlt.matchTileCells(this.aimPoint, frame, 56) != null && this.tilesetAlt.matchTileCells(this.targetPoint, frame, 57) != null
            )
          {
            // Extend the beam line down to the ground and clamp it to the stage.
            int top = this.offsetY + FixedMath.intToFixed(this.targetPoint[1]);
            // The line through cells 57 and 56 is extended from cell 57's height down to groundY;
            // e.g. with cell 56 10 pixels left of and 20 below cell 57, beamX is offsetX minus
            // half the drop. The two cells must differ in Y, or this divides by zero.
            int beamX = this.offsetX + (super.groundY - top) * (this.aimPoint[0] - this.targetPoint[0]) / (this.aimPoint[1] - this.targetPoint[1]);
            // Clamped to 0 through stageDistance(1), then set on the ground at that X.
            int hitX = Math.min(Math.max(beamX, 0), this.world.stageDistance(1));
            int hitY = this.world.findGroundY(hitX, 0);
            this.world.spawnProjectile(26, hitX, hitY, 0, 0, 0, 0, this.damageFor(36 + this.difficulty));
         }
      }
   }

   /**
    * Chains a leg from the previous destination to a random other waypoint over steps frames, with
    * a 2-frame pause instead of the 4 that startMove sets.
    */
   public final void moveTo(int steps) {
      if (++this.restCount > 3) {
         this.restCount = 3;
      }

      this.justAttacked = false;
      this.moveSteps = steps;
      this.fromPoint = this.toPoint;
      this.startX = this.endX;
      this.startY = this.endY;
      this.toPoint = pickOtherPoint(this.fromPoint);
      this.endX = ScaledCanvas.scaleFixed(this.waypoints[this.toPoint * 2 + 0]);
      this.endY = ScaledCanvas.scaleFixed(this.waypoints[this.toPoint * 2 + 1]);
      this.stepX = (this.endX - this.startX) / steps;
      this.stepY = (this.endY - this.startY) / steps;
      this.pauseTimer = ScaledCanvas.identity(2);
   }

   /**
    * Collects indices 1-11 except fromIdx and draws from the front with randomRange(0, 9), so
    * waypoint 0 is never picked. E.g. fromIdx 3 gives 1, 2, 4, ..., 11, ten entries; fromIdx 0
    * keeps all eleven.
    */
   public static int pickOtherPoint(int fromIdx) {
      int[] others = new int[12];
      int count = 0;

      for(int i = 1; i < 12; ++i) {
         if (i != fromIdx) {
            others[count++] = i;
         }
      }

      return others[RandomUtil.randomRange(0, 9)];
   }

   /**
    * Slot 0 chains 1 to 2 and 3 back to 0, slot 1 chains 5 to 6, and slot 2 chains 8, 9 or 10 to
    * 11 and 11 back to 7. Ending sequence 3 or 11 closes an attack by entering mode 2 with 4
    * frames.
    */
   public final void advanceAnim(int slot) {
      int seq = this.tileLayers[slot].getAnimation();
      if (slot == 0) {
         if (seq == 1) {
            this.playAnim(0, 2);
            return;
         }

         if (seq == 3) {
            this.playAnim(0, 0);
            this.setState(2, 4);
         }
      } else if (slot == 1) {
         if (seq == 5) {
            this.playAnim(1, 6);
         }
      } else if (slot == 2) {
         if (seq == 8 || seq == 9 || seq == 10) {
            this.playAnim(2, 11);
            return;
         }

         if (seq == 11) {
            this.playAnim(2, 7);
            this.setState(2, 4);
         }
      }
   }

   /**
    * Slots are checked in order 0 to 2, so a transition on slot 0 runs before slots 1 and 2 in the
    * same frame.
    */
   public final void updateAnims() {
      for(int slot = 0; slot < 3; ++slot) {
         if (this.tileLayers[slot].isFinished()) {
            this.advanceAnim(slot);
         }
      }
   }
}
