/*
 * Drives one enemy through a phase machine: update dispatches on phase each tick, and draw stores
 * the animator's return value in pendingCommand, which most phase handlers wait to see as -1
 * before moving on. The enemy waits in phase 0 until its pool reports it visible, makes a short
 * entry move, then in phase 1 runs one of eight stage-specific routines that, on frame counters or
 * position checks, fire a formation of shots into its own EntityPool or switch to phase 2 or 14.
 * Positions live in state[17] and state[18], and every step also carries the global world scroll.
 * Going offscreen, or phase 18, leads to phase 6, where drops and score are granted once if
 * state[0] is at or below zero before the enemy flags itself removed. The static context is shared
 * by all instances and supplies the target position and the hit area.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class EnemyPattern extends Body {
   /**
    * Indexed by actionState (0 to 4). Only states 0 and 3 loop; for the others, setting the same
    * phase again restarts the animation in setState, and draw passes false to the animator.
    */
   private final boolean[] loopFlags = new boolean[]{true, false, false, true, false};
   /**
    * Static, so every instance shares one battlefield. It supplies the aim and homing target and
    * the hit area in isCollidable, and each full constructor overwrites it.
    */
   public static Battlefield context;
   /**
    * Selects the movement routine in updateStage and the pool size in initShotPool, and enables
    * special cases for stages 0, 5 and 6.
    */
   public int stage = 0;
   /**
    * Tick counter for the modulo timers and the leg boundaries of the movement routines;
    * movePattern resets it to 0 at the end of each loop.
    */
   public int frameCount = 0;
   /**
    * Counts ticks of the entry move, and of the aim wait for stage 5; it is compared with
    * waitLimit.
    */
   public int pauseTimer = 0;
   /**
    * Refreshed from context in draw, so between draws it holds the position from the last frame.
    */
   public int targetX = 0;
   public int targetY = 0;
   public SpriteSheet targetNode;
   public int startDx = 0;
   public int startDy = 0;
   public int waitLimit = 0;
   /**
    * Per-tick x step. For stage 5 it first serves as the speed passed to setMoveVector, which then
    * overwrites it with the x component.
    */
   public int dx = 0;
   /**
    * Per-tick y step; moveBouncing flips its sign at each cycle boundary.
    */
   public int dy = 0;
   public int shootInterval = 0;
   public int phaseLength = 0;
   public int cycleLength = 0;
   public int mode = 0;
   public int formation = 0;
   /**
    * Divisor of the shooting timer. It must not be 0, or the modulo in updateShoot and updateWave
    * throws ArithmeticException.
    */
   public int interval = 0;
   public int dropType = 0;
   public int scrollStep = 0;
   public int pointValue = 0;
   /**
    * The shot fields from here on are a staging area: setFrameParams fills them and flushFrame
    * passes them to spriteSet.spawn, so each flushFrame needs its own preceding setFrameParams.
    */
   public int shotFrame = 0;
   public int shotX = 0;
   public int shotY = 0;
   public int shotStepX = 0;
   public int shotStepY = 0;
   public int shotDamage = 0;
   public int shotType = 0;
   public int shotMoveDelay = 0;
   public int shotMoveInterval = 0;
   public boolean shotSnapToTarget = false;
   public int shotNextStepX = 0;
   public int shotNextStepY = 0;
   public int shotPathMode = 0;
   public int tickCount = 0;
   public int shotTargetX = 0;
   public int shotTargetY = 0;
   public EntityPool spriteSet;
   public Animator animation;
   /**
    * Counts visible ticks in phase 0; initShotPool runs only when it reaches 1.
    */
   public int activeCount = 0;
   /**
    * Counts phase 6 ticks after the animation reports -1; drops, score, scroll reset and the
    * death-animation reset happen only at 1.
    */
   public int updateCount = 0;
   /**
    * Y at which drops spawn: state[18] minus half the bounding height, recomputed in draw.
    */
   public int centerY = 0;
   /**
    * Number of dy flips done so far by moveBouncing; the next flip is due at phaseLength +
    * cycleLength * loopCount.
    */
   public int loopCount = 0;

   /**
    * Only records the shared battlefield. It must run before the two-argument constructor, which
    * reuses context as its target.
    */
   public EnemyPattern(Battlefield target) {
      context = target;
   }

   public EnemyPattern(Body source, int stage) {
      this(source, stage, context);
   }

   /**
    * Unpacks the spawn record's extraValues into state[0], state[1], state[8] and the movement,
    * timing and reward fields, then enters phase 0. Note that index 13 goes to scrollStep and
    * index 14 goes to dropType.
    */
   private EnemyPattern(Body source, int stage, Battlefield target) {
      this.animation = new Animator(BattleScene.bombAnim);
      this.kind = 1;
      this.stage = stage;
      context = target;
      // Creates the shot pool here; it stays uninitialized until initShotPool sizes it on first
      // visibility.
      if(this.spriteSet == null) {
         this.spriteSet = new EntityPool(this.pool);
      }

      this.state[0] = source.extraValues[0];
      this.state[1] = source.extraValues[0];
      this.state[8] = source.extraValues[1];
      this.startDx = source.extraValues[2];
      this.startDy = source.extraValues[3];
      this.waitLimit = source.extraValues[4];
      this.dx = source.extraValues[5];
      this.dy = source.extraValues[6];
      this.shootInterval = source.extraValues[7];
      this.phaseLength = source.extraValues[8];
      this.cycleLength = source.extraValues[9];
      this.mode = source.extraValues[10];
      this.formation = source.extraValues[11];
      this.interval = source.extraValues[12];
      // At save level 4, every pattern fires on a fixed 10-tick interval regardless of its data.
      if(GameCanvas.saveLevel == 4) {
         this.interval = 10;
      }

      this.dropType = source.extraValues[14];
      this.scrollStep = source.extraValues[13];
      this.pointValue = source.extraValues[15];
      this.frameCount = 0;
      this.loopCount = 0;
      this.activeCount = 0;
      this.updateCount = 0;
      this.initCategory();
      this.setPhase((byte)0);
      this.copyFrom(source);
   }

   private void initCategory() {
      if(this.stage == 5) {
         this.state[10] = 4;
      } else {
         this.state[10] = 3;
      }

   }

   /**
    * Initializes the pool with 4, 2, 6, 5, 6 and 10 for stages 1, 2, 3, 4, 6 and 7. Stages 0 and 5
    * get nothing, and onUpdate likewise skips waiting on and clearing the pool for those two
    * stages.
    */
   private void initShotPool() {
      this.targetNode = BattleScene.zidanImage;
      if(this.stage == 1) {
         this.spriteSet.initialize(this.targetNode, 4);
      } else if(this.stage == 2) {
         this.spriteSet.initialize(this.targetNode, 2);
      } else if(this.stage == 3) {
         this.spriteSet.initialize(this.targetNode, 6);
      } else if(this.stage == 4) {
         this.spriteSet.initialize(this.targetNode, 5);
      } else if(this.stage == 6) {
         this.spriteSet.initialize(this.targetNode, 6);
      } else {
         if(this.stage != 7) {
            return;
         }

         this.spriteSet.initialize(this.targetNode, 10);
      }

   }

   /**
    * Passing -1 for either argument keeps the current value. The phase selects actionState: 0 and
    * 1 give 0, 2 gives 1, 3 gives 2, 14 and 16 give 4, 18 gives 3, and any other phase keeps the
    * previous actionState.
    */
   public final void setState(int newPhase, int newSubPhase) {
      if(newSubPhase == -1) {
         newSubPhase = this.pendingState;
      }

      if(newPhase == -1) {
         newPhase = this.phase;
      }

      switch(newPhase) {
      case 0:
      case 1:
         this.actionState = 0;
         break;
      case 2:
         this.actionState = 1;
         break;
      case 3:
         this.actionState = 2;
         break;
      case 14:
      case 16:
         this.actionState = 4;
         break;
      case 18:
         this.actionState = 3;
      }

      // The animation restarts on any change of phase or sub-phase. It also restarts when the same
      // phase is set again with a non-looping action, so setting phase 2 twice replays that
      // animation.
      if(this.pendingState != newSubPhase || this.phase != newPhase || this.phase == newPhase && !this.loopFlags[this.actionState]) {
         this.restartAnimation();
      }

      if(this.phase != 1 || newPhase != 1) {
         BattleScene.getPlayTime();
      }

      this.phase = (byte)newPhase;
      if(newSubPhase != this.pendingState) {
         this.pendingState = (byte)newSubPhase;
      }

   }

   /**
    * Called once per tick; phases without a case here do nothing.
    */
   public final void update() {
      ++this.tickCount;
      switch(this.phase) {
      case 0:
         // Phase 0 waits until the pool sees the enemy. On each visible tick it enables the enemy,
         // sets the world scroll to scrollStep and advances the entry move.
         if(this.pool.checkVisible(this)) {
            ++this.activeCount;
            if(this.activeCount == 1) {
               this.initShotPool();
            }

            super.active = true;
            Entity.worldDx = this.scrollStep;
            this.onMoveEnd();
         }
         break;
      case 1:
         this.updateStage();
         break;
      case 2:
         this.stepStage();
         break;
      case 3:
         this.retreat();
         break;
      case 6:
         this.onUpdate();
         break;
      case 14:
         this.recordLandingY();
         break;
      case 16:
         this.launch();
         break;
      case 18:
         this.die();
      }

   }

   /**
    * Advances the shot pool by one step; draw only renders it.
    */
   public final void reset() {
      this.spriteSet.update();
   }

   /**
    * Stage 5 skips the entry move and goes straight to phase 1, where updateAim does its own
    * approach. Every other stage first walks by startDx/startDy for waitLimit ticks.
    */
   private void onMoveEnd() {
      if(this.stage == 5) {
         this.finish();
      } else {
         this.updateTimed();
      }
   }

   private void updateStage() {
      this.checkOffscreen();
      switch(this.stage) {
      case 0:
         this.updateEntry();
         break;
      case 1:
         this.updateLine();
         break;
      case 2:
         this.updateSweep();
         break;
      case 3:
         this.updateArc();
         break;
      case 4:
         this.updateHoming();
         break;
      case 5:
         this.updateAim();
         break;
      case 6:
         this.updateWave();
         break;
      case 7:
         this.updateZigzag();
      }

   }

   /**
    * Phase 2 handler. Once the animation reports -1, the enemy returns to phase 1; stage 6 fires
    * its formation first, while stage 5 instead restarts its animator and stays in phase 2, moving
    * along its aimed vector. Stage 1 also fires whenever the animator reports 1.
    */
   private void stepStage() {
      if(this.pendingCommand == -1) {
         if(this.stage == 5) {
            this.animator.reset();
         } else if(this.stage == 6) {
            this.spawnFormation(this.formation);
            this.setPhase((byte)1);
         } else {
            this.setPhase((byte)1);
         }
      }

      switch(this.stage) {
      case 0:
         return;
      case 1:
         if(this.pendingCommand == 1) {
            this.spawnFormation(this.formation);
            return;
         }
         break;
      case 2:
         return;
      case 3:
         return;
      case 4:
         return;
      case 5:
         this.stepMove();
      }

   }

   /**
    * Phase 3 is entered from isCollidable; the enemy holds there until its animation reports -1,
    * then resumes phase 1.
    */
   private void retreat() {
      if(this.pendingCommand == -1) {
         this.setPhase((byte)1);
      }

   }

   /**
    * Phase 18 leads straight to the removal phase 6.
    */
   private void die() {
      this.setPhase((byte)6);
   }

   /**
    * Phase 6 handler. It deactivates at once but acts only when pendingCommand is -1. Rewards
    * require state[0] at or below zero. Shot-firing stages are not removed until every shot in
    * their pool is idle; the pool is then cleared.
    */
   public final void onUpdate() {
      super.active = false;
      if(this.pendingCommand == -1) {
         ++this.updateCount;
         if(this.updateCount == 1) {
            if(this.state[0] <= 0) {
               this.spawnDrops(this.dropType);
               Entity.addScore(this.pointValue);
            }

            // Resets the world scroll to 1 unless the pool level is 4 or input is locked.
            if(this.pool.getLevel() != 4 && !Entity.inputLocked) {
               Entity.worldDx = 1;
            }

            this.animation.reset();
         }

         if(this.stage != 0 && this.stage != 5 && !this.spriteSet.allIdle()) {
            return;
         }

         if(this.stage != 0 && this.stage != 5) {
            this.spriteSet.clear();
         }

         this.removed = true;
      }

   }

   /**
    * Phase 14: after its animation, it sets state[18] to the player's y and moves to phase 16.
    */
   private void recordLandingY() {
      if(this.pendingCommand == -1) {
         this.state[18] = BattleScene.player.getY();
         this.setPhase((byte)16);
      }

   }

   /**
    * Phase 16: after its animation, it fires the formation from the new y and returns to phase 1.
    */
   private void launch() {
      if(this.pendingCommand == -1) {
         this.spawnFormation(this.formation);
         this.setPhase((byte)1);
      }

   }

   /**
    * Registers a hit only while the player is in phase 9 and the battlefield's hit area overlaps
    * this body. A hit also switches enemies other than stage 5 into phase 3, unless they are
    * already there.
    */
   public final boolean isCollidable() {
      if(BattleScene.player.phase == 9 && context.getHitArea().intersects(this.getBounds())) {
         if(this.stage != 5 && this.phase != 3) {
            this.setPhase((byte)3);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Drawing also feeds game logic: it refreshes targetX, targetY and centerY, and stores the
    * animator's return value in pendingCommand, which the update handlers wait on. In phase 6, the
    * death animation is drawn only when state[0] is at or below zero.
    */
   public final void draw(Graphics graphics, int x, int y) {
      long playTime = BattleScene.getPlayTime();
      int rank = BattleScene.getActorRank(this);
      this.targetY = context.getY();
      this.targetX = context.getX();
      // Example: y 120 with a bounding height of 30 gives centerY 105.
      this.centerY = this.getRangeY() - (this.getBounds().height >> 1);
      if(this.phase != 6) {
         this.pendingCommand = this.animator.draw(graphics, rank, playTime, x, y, this.loopFlags[this.actionState]);
      } else if(this.state[0] <= 0) {
         this.pendingCommand = this.animation.draw(graphics, 1, playTime, x, y, false);
      }

      this.spriteSet.render(graphics);
   }

   private int getRangeX() {
      return this.state[17];
   }

   private int getRangeY() {
      return this.state[18];
   }

   /**
    * dropType 0 adds one kind-2 sprite with direction -1 before the waves, 1 gives only the waves,
    * and any other value gives nothing.
    */
   private void spawnDrops(int dropType) {
      switch(dropType) {
      case 0:
         this.spawnBurst();
         break;
      case 1:
         this.spawnRestoreDrops();
      }

   }

   private void spawnRestoreDrops() {
      this.spawnWaves();
   }

   /**
    * Each drop starts at the enemy's x and at centerY, so draw must already have computed centerY.
    */
   private void spawnSprite(SpriteSheet image, int kind, int direction) {
      Bullet bullet = new Bullet(this.pool, image, kind, direction);
      bullet.state[17] = this.getRangeX();
      bullet.state[18] = this.centerY;
      BattleScene.addActor(bullet);
   }

   private void spawnBurst() {
      this.spawnSprite(BattleScene.eatImage, 2, -1);
      this.spawnWaves();
   }

   /**
    * Facing left raises the random count bounds from 0 and 2 to 1 and 3 for each ring. The kind-0
    * ring starts at direction 128 and the kind-1 ring at 64. The offset arrays are scratch space
    * larger than any count these bounds allow.
    */
   private void spawnWaves() {
      byte minCount = 0;
      byte maxCount = 0;
      if(Entity.facingLeft) {
         minCount = 1;
         maxCount = 3;
      } else {
         minCount = 0;
         maxCount = 2;
      }

      int[] outerOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      int[] innerOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.spawnRing(0, minCount, maxCount, outerOffsets, 128);
      this.spawnRing(1, minCount, maxCount, innerOffsets, 64);
   }

   // Spreads a random number of sprites evenly over a 64-step arc starting at baseDirection.
   private void spawnRing(int kind, int minCount, int maxCount, int[] offsets, int baseDirection) {
      int step = 0;
      // Example: count 3 gives step 16 and directions base, base+16 and base+32; count 0 spawns
      // nothing.
      int count = TextUtil.randomRange(minCount, maxCount);
      step = 64 / (count + 1);

      for(int index = 0; index < count; ++index) {
         offsets[index] = step * index;
         this.spawnSprite(BattleScene.eatImage, kind, baseDirection + offsets[index]);
      }

   }

   /**
    * Each case stages one shot per config row and flushes it. Positions are the enemy's x and y
    * plus the row's offsets, shifted left 12 bits (times 4096). shotDamage is row[11] plus 2 per
    * pool level (4 for formation 2, 6 for formation 4), so row[11] 3 at level 2 gives 7. The
    * target point is targetX/targetY from the last draw.
    */
   private void spawnFormation(int formationId) {
      switch(formationId) {
      case 0:
         this.setFrameParams(1, (this.state[17] + GameConfig.skillDataA[0]) << 12, (this.state[18] + GameConfig.skillDataA[1]) << 12, GameConfig.skillDataA[4] << 12, GameConfig.skillDataA[5] << 12, GameConfig.skillDataA[11] + 2 * this.pool.getLevel(), GameConfig.skillDataA[2], GameConfig.skillDataA[6], GameConfig.skillDataA[7], false, GameConfig.skillDataA[8] << 12, GameConfig.skillDataA[9] << 12, GameConfig.skillDataA[10] << 12, this.targetX << 12, this.targetY << 12);
         this.flushFrame();
         this.setFrameParams(1, (this.state[17] + GameConfig.skillDataB[0]) << 12, (this.state[18] + GameConfig.skillDataB[1]) << 12, GameConfig.skillDataB[4] << 12, GameConfig.skillDataB[5] << 12, GameConfig.skillDataB[11] + 2 * this.pool.getLevel(), GameConfig.skillDataB[2], GameConfig.skillDataB[6], GameConfig.skillDataB[7], false, GameConfig.skillDataB[8] << 12, GameConfig.skillDataB[9] << 12, GameConfig.skillDataB[10] << 12, this.targetX << 12, this.targetY << 12);
         this.flushFrame();
         break;
      case 1:
         this.setFrameParams(1, (this.state[17] + GameConfig.skillDataC[0]) << 12, (this.state[18] + GameConfig.skillDataC[1]) << 12, GameConfig.skillDataC[4] << 12, GameConfig.skillDataC[5] << 12, GameConfig.skillDataC[11] + 2 * this.pool.getLevel(), GameConfig.skillDataC[2], GameConfig.skillDataC[6], GameConfig.skillDataC[7], false, GameConfig.skillDataC[8] << 12, GameConfig.skillDataC[9] << 12, GameConfig.skillDataC[10] << 12, this.targetX << 12, this.targetY << 12);
         this.flushFrame();
         this.setFrameParams(1, (this.state[17] + GameConfig.skillDataD[0]) << 12, (this.state[18] + GameConfig.skillDataD[1]) << 12, GameConfig.skillDataD[4] << 12, GameConfig.skillDataD[5] << 12, GameConfig.skillDataD[11] + 2 * this.pool.getLevel(), GameConfig.skillDataD[2], GameConfig.skillDataD[6], GameConfig.skillDataD[7], false, GameConfig.skillDataD[8] << 12, GameConfig.skillDataD[9] << 12, GameConfig.skillDataD[10] << 12, this.targetX << 12, this.targetY << 12);
         this.flushFrame();
         this.setFrameParams(1, (this.state[17] + GameConfig.skillDataE[0]) << 12, (this.state[18] + GameConfig.skillDataE[1]) << 12, GameConfig.skillDataE[4] << 12, GameConfig.skillDataE[5] << 12, GameConfig.skillDataE[11] + 2 * this.pool.getLevel(), GameConfig.skillDataE[2], GameConfig.skillDataE[6], GameConfig.skillDataE[7], false, GameConfig.skillDataE[8] << 12, GameConfig.skillDataE[9] << 12, GameConfig.skillDataE[10] << 12, this.targetX << 12, this.targetY << 12);
         this.flushFrame();
         break;
      case 2:
         this.setFrameParams(0, (this.state[17] + GameConfig.skillDataF[0]) << 12, (this.state[18] + GameConfig.skillDataF[1]) << 12, GameConfig.skillDataF[4] << 12, GameConfig.skillDataF[5] << 12, GameConfig.skillDataF[11] + 4 * this.pool.getLevel(), GameConfig.skillDataF[2], GameConfig.skillDataF[6], GameConfig.skillDataF[7], false, GameConfig.skillDataF[8] << 12, GameConfig.skillDataF[9] << 12, GameConfig.skillDataF[10] << 12, this.targetX << 12, this.targetY << 12);
         this.flushFrame();
         break;
      case 3:
         this.setFrameParams(2, (this.state[17] + GameConfig.skillDataG[0]) << 12, (this.state[18] + GameConfig.skillDataG[1]) << 12, GameConfig.skillDataG[4] << 12, GameConfig.skillDataG[5] << 12, GameConfig.skillDataG[11] + 2 * this.pool.getLevel(), GameConfig.skillDataG[2], GameConfig.skillDataG[6], GameConfig.skillDataG[7], false, GameConfig.skillDataG[8] << 12, GameConfig.skillDataG[9] << 12, GameConfig.skillDataG[10] << 12, this.targetX << 12, this.targetY << 12);
         this.flushFrame();
         this.setFrameParams(2, (this.state[17] + GameConfig.skillDataH[0]) << 12, (this.state[18] + GameConfig.skillDataH[1]) << 12, GameConfig.skillDataH[4] << 12, GameConfig.skillDataH[5] << 12, GameConfig.skillDataH[11] + 2 * this.pool.getLevel(), GameConfig.skillDataH[2], GameConfig.skillDataH[6], GameConfig.skillDataH[7], false, GameConfig.skillDataH[8] << 12, GameConfig.skillDataH[9] << 12, GameConfig.skillDataH[10] << 12, this.targetX << 12, this.targetY << 12);
         this.flushFrame();
         this.setFrameParams(2, (this.state[17] + GameConfig.skillDataI[0]) << 12, (this.state[18] + GameConfig.skillDataI[1]) << 12, GameConfig.skillDataI[4] << 12, GameConfig.skillDataI[5] << 12, GameConfig.skillDataI[11] + 2 * this.pool.getLevel(), GameConfig.skillDataI[2], GameConfig.skillDataI[6], GameConfig.skillDataI[7], false, GameConfig.skillDataI[8] << 12, GameConfig.skillDataI[9] << 12, GameConfig.skillDataI[10] << 12, this.targetX << 12, this.targetY << 12);
         this.flushFrame();
         break;
      case 4:
         this.setFrameParams(5, (this.state[17] + GameConfig.skillDataJ[0]) << 12, (this.state[18] + GameConfig.skillDataJ[1]) << 12, GameConfig.skillDataJ[4] << 12, GameConfig.skillDataJ[5] << 12, GameConfig.skillDataJ[11] + 6 * this.pool.getLevel(), GameConfig.skillDataJ[2], GameConfig.skillDataJ[6], GameConfig.skillDataJ[7], false, GameConfig.skillDataJ[8] << 12, GameConfig.skillDataJ[9] << 12, GameConfig.skillDataJ[10] << 12, this.targetX << 12, this.targetY << 12);
         this.flushFrame();
         break;
      case 5:
         // Formation 5 fires one shot for every row of monsterDataA, however many there are.
         int count = GameConfig.monsterDataA.length;

         for(int index = 0; index < count; ++index) {
            this.setFrameParams(4, (this.state[17] + GameConfig.monsterDataA[index][0]) << 12, (this.state[18] + GameConfig.monsterDataA[index][1]) << 12, GameConfig.monsterDataA[index][4] << 12, GameConfig.monsterDataA[index][5] << 12, GameConfig.monsterDataA[index][11] + 2 * this.pool.getLevel(), GameConfig.monsterDataA[index][2], GameConfig.monsterDataA[index][6], GameConfig.monsterDataA[index][7], false, GameConfig.monsterDataA[index][8] << 12, GameConfig.monsterDataA[index][9] << 12, GameConfig.monsterDataA[index][10] << 12, this.targetX << 12, this.targetY << 12);
            this.flushFrame();
         }
         break;
      case 6:
         this.setFrameParams(3, (this.state[17] + GameConfig.skillDataK[0]) << 12, (this.state[18] + GameConfig.skillDataK[1]) << 12, GameConfig.skillDataK[4] << 12, GameConfig.skillDataK[5] << 12, GameConfig.skillDataK[11] + 2 * this.pool.getLevel(), GameConfig.skillDataK[2], GameConfig.skillDataK[6], GameConfig.skillDataK[7], false, GameConfig.skillDataK[8] << 12, GameConfig.skillDataK[9] << 12, GameConfig.skillDataK[10] << 12, this.targetX << 12, this.targetY << 12);
         this.flushFrame();
      }

   }

   /**
    * Hands all staged values to the pool in one call; the final argument is always false.
    */
   private void flushFrame() {
      this.spriteSet.spawn(this.shotFrame, this.shotX, this.shotY, this.shotStepX, this.shotStepY, this.shotDamage, this.shotType, this.shotMoveDelay, this.shotMoveInterval, this.shotSnapToTarget, this.shotNextStepX, this.shotNextStepY, this.shotPathMode, this.shotTargetX, this.shotTargetY, false);
   }

   /**
    * Only stores the values; nothing is spawned until flushFrame.
    */
   private void setFrameParams(int shotFrame, int shotX, int shotY, int shotStepX, int shotStepY, int shotDamage, int shotType, int shotMoveDelay, int shotMoveInterval, boolean shotSnapToTarget, int shotNextStepX, int shotNextStepY, int shotPathMode, int shotTargetX, int shotTargetY) {
      this.shotFrame = shotFrame;
      this.shotX = shotX;
      this.shotY = shotY;
      this.shotStepX = shotStepX;
      this.shotStepY = shotStepY;
      this.shotDamage = shotDamage;
      this.shotType = shotType;
      this.shotMoveDelay = shotMoveDelay;
      this.shotMoveInterval = shotMoveInterval;
      this.shotSnapToTarget = shotSnapToTarget;
      this.shotNextStepX = shotNextStepX;
      this.shotNextStepY = shotNextStepY;
      this.shotPathMode = shotPathMode;
      this.shotTargetX = shotTargetX;
      this.shotTargetY = shotTargetY;
   }

   /**
    * Turns a speed into per-tick dx and dy aimed at the destination. This replaces dx, so when dx
    * is the speed, it is read as the argument before being overwritten.
    */
   private void setMoveVector(int fromX, int fromY, int toX, int toY, int speed) {
      int[] vector = computeVector(fromX, fromY, toX, toY, speed);
      this.dx = vector[0];
      this.dy = vector[1];
   }

   // Splits the speed into x/y steps pointing from (fromX, fromY) towards (toX, toY).
   private static int[] computeVector(int fromX, int fromY, int toX, int toY, int speed) {
      // The initial {1, 1} is always overwritten by both projections.
      int[] vector = new int[]{1, 1};
      int direction = MathUtil.angleOf(toX - fromX, toY - fromY);
      int stepX = MathUtil.projectX(speed, direction);
      int stepY = MathUtil.projectY(speed, direction);
      vector[0] = stepX;
      vector[1] = stepY;
      return vector;
   }

   /**
    * Every move carries the world scroll, so a step of (0, 0) still shifts the enemy by worldDx
    * and worldDy. While frozen, nothing moves.
    */
   private void moveBy(int stepX, int stepY) {
      stepX += Entity.worldDx;
      stepY += Entity.worldDy;
      if(!Entity.frozen) {
         this.state[17] += stepX;
         this.state[18] += stepY;
      }

   }

   /**
    * Fires on every tick where frameCount is a multiple of interval (with interval 30, at 30, 60,
    * 90, and so on), then enters phase 2.
    */
   private void updateShoot() {
      if(this.frameCount % this.interval == 0) {
         this.spawnFormation(this.formation);
         this.setPhase((byte)2);
      }

   }

   /**
    * Stage 4: updateDescend fires once x is at most context x + 10; this check fires again if x
    * exactly equals targetX.
    */
   private void updateHoming() {
      ++this.frameCount;
      this.updateDescend();
      if(this.state[17] == this.targetX) {
         this.spawnFormation(this.formation);
         this.setPhase((byte)2);
      }

   }

   /**
    * Stage 3: modes 0 and 1 move straight, mode 2 bounces, and other modes stand still; shots
    * follow the interval timer.
    */
   private void updateArc() {
      ++this.frameCount;
      switch(this.mode) {
      case 0:
      case 1:
         this.moveLinear();
         break;
      case 2:
         this.moveBouncing();
      }

      this.updateShoot();
   }

   /**
    * Stage 6 moves like stage 3 but only enters phase 2 on the timer; stepStage fires its
    * formation when that phase's animation ends.
    */
   private void updateWave() {
      ++this.frameCount;
      switch(this.mode) {
      case 1:
         this.moveLinear();
         break;
      case 2:
         this.moveBouncing();
      }

      if(this.frameCount % this.interval == 0) {
         this.setPhase((byte)2);
      }

   }

   /**
    * Stage 1 always bounces and shoots on the interval; in phase 2 it also fires whenever the
    * animator reports 1.
    */
   private void updateLine() {
      ++this.frameCount;
      this.moveBouncing();
      this.updateShoot();
   }

   // Moves in for waitLimit frames, then aims the movement vector at the target.
   private void updateAim() {
      // Example: with waitLimit 3, it moves on ticks 1 and 2 and aims on tick 3; stepMove then
      // keeps it moving along that vector in phase 2.
      ++this.pauseTimer;
      if(this.pauseTimer < this.waitLimit) {
         this.moveBy(this.startDx, this.startDy);
      } else {
         this.setMoveVector(this.state[17], this.state[18], context.getX(), context.getY(), this.dx);
         this.setPhase((byte)2);
      }

   }

   /**
    * Stage 5's phase 0 handler; its start-direction walk happens later, in updateAim.
    */
   private void finish() {
      this.setPhase((byte)1);
   }

   private void stepMove() {
      this.moveLinear();
   }

   /**
    * The phase 6 check stops movement once the enemy is in its removal phase.
    */
   private void updateDescend() {
      if(this.phase != 6) {
         this.moveBy(this.dx, this.dy);
         if(this.state[17] <= context.getX() + 10) {
            this.spawnFormation(this.formation);
            this.setPhase((byte)2);
         }
      }

   }

   /**
    * Stage 0 mode 5: steps by dx/dy for the first phaseLength ticks, then by the fixed
    * GameConfig.afterPhaseStep pair.
    */
   private void moveToTarget() {
      if(this.phase != 6) {
         int stepX;
         int stepY;
         if(this.frameCount < this.phaseLength) {
            stepX = this.dx;
            stepY = this.dy;
         } else {
            stepX = GameConfig.afterPhaseStep[0];
            stepY = GameConfig.afterPhaseStep[1];
         }

         this.moveBy(stepX, stepY);
      }

   }

   // Walks a four-leg loop, flipping the x/y signs after each leg, then restarts.
   private void movePattern() {
      if(this.phase != 6) {
         if(this.frameCount < this.phaseLength) {
            this.moveBy(this.dx, this.dy);
         } else if(this.frameCount >= this.phaseLength && this.frameCount < this.phaseLength + this.cycleLength) {
            this.moveBy(this.dx, -this.dy);
         } else if(this.frameCount >= this.phaseLength + this.cycleLength && this.frameCount < this.phaseLength + this.cycleLength * 2) {
            this.moveBy(-this.dx, -this.dy);
         } else if(this.frameCount >= this.phaseLength + this.cycleLength * 2 && this.frameCount < this.phaseLength + this.cycleLength * 3) {
            this.moveBy(-this.dx, this.dy);
         } else if(this.frameCount == this.phaseLength + this.cycleLength * 3) {
            this.frameCount = 0;
         }
      }

   }

   /**
    * Entry move for every stage but 5; pauseTimer counts only visible ticks. With waitLimit 1, the
    * enemy enters phase 1 on its first visible tick without moving.
    */
   private void updateTimed() {
      ++this.pauseTimer;
      if(this.pauseTimer < this.waitLimit) {
         this.moveBy(this.startDx, this.startDy);
      } else {
         this.setPhase((byte)1);
      }

   }

   private void moveStraight() {
      this.moveLinear();
   }

   private void moveBounce() {
      ++this.frameCount;
      this.moveBouncing();
   }

   // Reverses the vertical step each time another cycle has elapsed.
   private void moveBouncing() {
      if(this.phase != 6) {
         // Example: with phaseLength 20 and cycleLength 30, dy flips at frames 20, 50, 80 and so
         // on.
         if(this.frameCount == this.phaseLength + this.cycleLength * this.loopCount) {
            ++this.loopCount;
            this.dy = -this.dy;
         }

         this.moveBy(this.dx, this.dy);
      }

   }

   private void moveLinear() {
      if(this.phase != 6) {
         this.moveBy(this.dx, this.dy);
      }

   }

   /**
    * Leaving past the view's left edge (x within half a width of viewX), or more than one height
    * above 0 or below worldHeight, sends the enemy to phase 6. Rewards there still depend on
    * state[0].
    */
   private void checkOffscreen() {
      if(this.state[17] <= ScrollingTileMap.viewX + (this.getBounds().width >> 1) || this.state[18] < 0 - this.getBounds().height || this.state[18] > ScrollingTileMap.worldHeight + this.getBounds().height) {
         if(!Entity.inputLocked) {
            Entity.worldDx = 1;
         }

         this.setPhase((byte)6);
      }

   }

   /**
    * Stage 2 never calls moveBy, so it neither moves nor follows the world scroll. Every
    * shootInterval ticks it goes to phase 14, which lines it up with the player's y before firing.
    */
   private void updateSweep() {
      ++this.frameCount;
      this.updateDropTimer();
   }

   /**
    * Stage 7 walks the four-leg loop and shoots on the interval timer.
    */
   private void updateZigzag() {
      ++this.frameCount;
      this.movePattern();
      this.updateShoot();
   }

   /**
    * Stage 0 never fires. Mode 1 does not advance frameCount, and modes other than 1, 2 and 5
    * stand still.
    */
   private void updateEntry() {
      switch(this.mode) {
      case 1:
         this.moveStraight();
         break;
      case 2:
         this.moveBounce();
         break;
      case 5:
         ++this.frameCount;
         this.moveToTarget();
      }

   }

   /**
    * shootInterval must be nonzero, or the modulo throws ArithmeticException.
    */
   private void updateDropTimer() {
      if(this.frameCount % this.shootInterval == 0) {
         this.setPhase((byte)14);
      }

   }
}
