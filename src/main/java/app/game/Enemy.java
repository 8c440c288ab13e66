/*
 * Runs one enemy through a phase machine. It walks in when first visible, then patrols and
 * periodically starts one of four attacks. Each attack returns to patrol when its animation ends.
 * The dying phase drops an item, adds score and removes the enemy once its shots are idle. The
 * constructor unpacks the source body's extraValues into movement, timing, range, drop and score
 * fields, and update dispatches on phase each tick. draw samples the player position into
 * targetX/targetY and stores the animator's return in pendingCommand, which most phase handlers
 * poll for -1 before advancing, so update and draw share that state. reset applies a one-time
 * half-health period switch, fires the tabled shot pattern of the last attack kind, and advances
 * the shot pool, whose coordinates are kept shifted left 12 bits.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * update uses these phases: 0 entry, 1 patrol, 3 return, 6 dying, 9, 10 and 11 for attacks A, B
 * and C, 12 for trigger D, and 18 wait-then-die.
 */
public final class Enemy extends Body {

    /**
     * Behaviour variant from the constructor, also kept in state[22]; it picks the shot-pool
     * frame, the patrol route, which attacks act, and whether the beam is drawn (mode 3).
     */
    public int mode = 0;
    /**
     * Holds the shots fired by fireAttackPattern; startAnimation sets it up, reset advances it,
     * draw renders it and updateDying clears it.
     */
    public EntityPool shotPool;

    /**
     * Ticks of the entry walk, compared with moveSteps by advancePatrolTimer.
     */
    public int frameCount = 0;
    /**
     * Position in the current patrol loop; each patrol routine resets it to 0 when it reaches
     * patrolLength.
     */
    public int stepCounter = 0;
    /**
     * Wraps to 0 at cycleLength; an attack trigger fires when this is a multiple of that attack's
     * period.
     */
    public int cycleCounter = 0;
    /**
     * Player position sampled in draw, so the trigger and shot logic in update uses the last drawn
     * position.
     */
    public int targetX = 0;
    public int targetY = 0;
    public SpriteSheet spriteSheet;
    public int baseSpeedX = 0;
    public int baseSpeedY = 0;
    public int moveX = 0;
    public int moveY = 0;
    public int moveSteps = 0;
    /**
     * Current patrol velocity; the patrol routines overwrite it from baseSpeedX/baseSpeedY and
     * restore the base values when the loop restarts.
     */
    public int velX = 0;
    public int velY = 0;
    public int patrolLength = 0;
    public int turnStart = 0;
    public int turnMid = 0;
    public int turnEnd = 0;
    public int cycleLength = 0;
    /**
     * Each trigger is the pattern number passed to fireAttackPattern, or -1 to disable that
     * attack. Each period is the cycleCounter divisor that starts it. Each offset replaces the
     * period after the half-health switch.
     */
    public int shotTriggerA = 0;
    public int shotPeriodA = 0;
    public int shotOffsetA = 0;
    public int shotTriggerB = 0;
    public int shotPeriodB = 0;
    public int shotOffsetB = 0;
    public int shotTriggerC = 0;
    public int shotPeriodC = 0;
    public int shotOffsetC = 0;
    public int shotTriggerD = 0;
    public int shotPeriodD = 0;
    public int shotOffsetD = 0;
    public int scrollStep = 0;
    public int dropType = 0;
    /**
     * Trigger D fires only when targetX is at least x+rangeMinX and targetY lies strictly between
     * y+rangeMinY and y+rangeMaxY.
     */
    public int rangeMinX = 0;
    public int rangeMinY = 0;
    public int rangeMaxY = 0;
    public int pointValue = 0;
    /**
     * These fields stage the arguments for the next shotPool.spawn; setShotParams fills them and
     * sendShot passes them on, with positions and steps in 12-bit fixed point.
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
    /**
     * Set when a trigger starts an attack and cleared when that attack's phase ends, so the
     * triggers are skipped while an attack runs.
     */
    public boolean attackActive = false;
    public int attackTick = 0;
    /**
     * Counts visible ticks in phase 0: the first one starts the intro and the later ones walk the
     * enemy in.
     */
    public int activeCount = 0;
    /**
     * Makes the half-health switch in reset happen only once.
     */
    public int enrageCount = 0;
    /**
     * Tracks updateDying's progress: 0 before the death scene, 1 after it, and 2 once the drop and
     * score are done.
     */
    public int deathCount = 0;
    /**
     * Ticks of the current attack A; trigger A resets it, and modes 4 and 6 use it to time
     * spawnAttack.
     */
    public int chargeTick = 0;
    /**
     * Set to 1, 2 or 3 by the attack phase entered last, and 0 before any attack; reset keeps
     * using it after the attack ends.
     */
    public int aiMode = 0;

    private boolean showHealth = false;
    /**
     * Denominator for the health-bar fill width; the constructor sets it from state[1].
     */
    private int maxHealth = 1;
    /**
     * Gap in pixels between the bar image's edge and the red fill on each side.
     */
    private int barPadding = 2;
    public Animator deathAnim;
    public boolean spawned = false;
    public boolean dropPending = false;
    /**
     * True while either beam crossing point lies within the player's vertical extent.
     */
    public boolean inLane = false;
    /**
     * Beam sweep state: sweepProgress grows by 2 per draw up to the duration, sweepBase is taken
     * on the first frame, and sweepOffset raises the beam tip.
     */
    public int sweepAngle = 0;
    public int sweepProgress = 0;
    public int sweepOffset = 0;
    public int sweepBase = 0;
    /**
     * Two entries, one per player edge (left, right): the beam's rise above startY at that edge
     * and the resulting beam y.
     */
    public int[] laneX = new int[]{0, 0};
    public int[] laneY = new int[]{0, 0};
    /**
     * Counts ticks since the beam sweep started; 0 means no sweep is in progress.
     */
    public int aimTimer = 0;
    /**
     * Indexed by actionState. Only index 0 (phases 0 and 1) is true, so re-entering any other
     * action's phase restarts its animation, and draw passes false for it.
     */
    private final boolean[] loopFlags = {true, false, false, false, false, false, false, false};

    /**
     * Reads body.extraValues as follows: [0] health into state[0] and state[1], [1] hit damage
     * into state[8], [2..4] the entry walk, [5..6] base speed, [7..10] patrol turns, [12] cycle
     * length, [13..24] four trigger/period/offset triples, [25] scroll step, [26] drop kind,
     * [27..29] the trigger D box, and [30] points.
     */
    public Enemy(Body body, int startMode) {
        this.kind = 12;
        this.spriteSheet = LevelLoader.tileSets[body.type];
        this.deathAnim = new Animator(BattleScene.bombAnim);
        this.mode = startMode;
        this.state[22] = startMode;
        if (this.shotPool == null) {
            this.shotPool = new EntityPool(this.pool);
        }
        // state[0] is the current health compared against state[1] and maxHealth; both start
        // equal, so the enemy begins at full health.
        this.state[0] = body.extraValues[0];
        this.state[1] = body.extraValues[0];
        this.state[8] = body.extraValues[1];
        this.moveX = body.extraValues[2];
        this.moveY = body.extraValues[3];
        this.moveSteps = body.extraValues[4];
        this.baseSpeedX = body.extraValues[5];
        this.velX = this.baseSpeedX;
        this.baseSpeedY = body.extraValues[6];
        this.velY = this.baseSpeedY;
        this.patrolLength = body.extraValues[7];
        this.turnStart = body.extraValues[8];
        this.turnMid = body.extraValues[9];
        this.turnEnd = body.extraValues[10];
        this.cycleLength = body.extraValues[12];
        this.shotTriggerA = body.extraValues[13];
        this.shotPeriodA = body.extraValues[14];
        this.shotOffsetA = body.extraValues[15];
        this.shotTriggerB = body.extraValues[16];
        this.shotPeriodB = body.extraValues[17];
        this.shotOffsetB = body.extraValues[18];
        this.shotTriggerC = body.extraValues[19];
        this.shotPeriodC = body.extraValues[20];
        this.shotOffsetC = body.extraValues[21];
        this.shotTriggerD = body.extraValues[22];
        this.shotPeriodD = body.extraValues[23];
        this.shotOffsetD = body.extraValues[24];
        this.scrollStep = body.extraValues[25];
        this.dropType = body.extraValues[26];
        this.rangeMinX = body.extraValues[27];
        this.rangeMinY = body.extraValues[28];
        this.rangeMaxY = body.extraValues[29];
        this.pointValue = body.extraValues[30];
        this.maxHealth = this.state[1];
        this.activeCount = 0;
        this.enrageCount = 0;
        this.deathCount = 0;
        this.chargeTick = 0;
        this.state[10] = 3;
        this.spawned = false;
        // Starts in phase 0, where update waits until the pool reports the enemy visible.
        this.setPhase((byte) 0);
        this.copyFrom(body);
    }

    /**
     * Sets up the shot pool with a frame chosen by mode; mode 4 and modes not listed leave the
     * pool untouched.
     */
    private void startAnimation() {
        switch (this.mode) {
            case 1:
                this.shotPool.initialize(this.spriteSheet, 10);
                break;
            case 3:
                this.shotPool.initialize(this.spriteSheet, 18);
                break;
            case 4:
                break;
            case 5:
                this.shotPool.initialize(this.spriteSheet, 11);
                break;
            case 6:
                this.shotPool.initialize(this.spriteSheet, 12);
                break;
        }
    }

    /**
     * An argument of -1 keeps the current pending state or phase. The phase maps to an actionState
     * index, and phases not listed keep the previous index. The animation restarts when the
     * pending state or phase changes, or when the phase is unchanged but its action does not loop.
     * For example, setState(9,-1) while already in 9 restarts it, but setState(1,-1) in 1 with the
     * same pending state does not.
     */
    public final void setState(int nextState, int pending) {
        if (pending == -1) {
            pending = this.pendingState;
        }

        if (nextState == -1) {
            nextState = this.phase;
        }

        switch (nextState) {
            case 0:
            case 1:
                this.actionState = 0;
                break;
            case 3:
                this.actionState = 1;
                break;
            case 9:
                this.actionState = 2;
                break;
            case 10:
                this.actionState = 3;
                break;
            case 11:
                this.actionState = 6;
                break;
            case 12:
                this.actionState = 7;
                break;
            case 18:
                this.actionState = 5;
                break;
            case 28:
                this.actionState = 8;
                break;
            default:
                break;
        }

        if (this.pendingState != pending || this.phase != nextState || this.phase == nextState && !this.loopFlags[this.actionState]) {
            this.restartAnimation();
        }

        if (this.phase != 1 || nextState != 1) {
            BattleScene.getPlayTime();
        }

        this.phase = (byte) nextState;
        if (pending != this.pendingState) {
            this.pendingState = (byte) pending;
        }

    }

    /**
     * Advances the tick count and runs the handler for the current phase; each handler returns
     * after its own phase's work.
     */
    public final void update() {
        ++this.tickCount;

        switch (this.phase) {
            case 0:
                // The first visible tick prepares shots and shows scene 10 with choice 0. Each
                // later visible tick shows the health bar, locks input, sets worldDx to scrollStep
                // and takes one entry step, until advancePatrolTimer switches to phase 1.
                if (this.pool.checkVisible(this)) {
                    this.active = true;
                    ++this.activeCount;
                    if (this.activeCount == 1) {
                        this.startAnimation();
                        BattleScene.setChoice(0);
                        this.pool.setScene(10);
                    } else {
                        this.showHealth = true;
                        inputLocked = true;
                        worldDx = this.scrollStep;
                        this.stepPatrol();
                    }
                }
                return;
            case 1:
                this.runBehavior();
                return;
            case 3:
                this.updateReturn();
                return;
            case 6:
                this.updateDying();
                return;
            case 9:
                this.startAttackOne();
                return;
            case 10:
                this.startAttackTwo();
                return;
            case 11:
                this.startAttackThree();
                return;
            case 12:
                this.updateSeek();
                return;
            case 18:
                // Hides the health bar while waiting for the current animation to finish before
                // dying.
                this.showHealth = false;
                this.idleWait();
                return;
            default:
                break;
        }
    }

    /**
     * Runs the half-health switch, fires the tabled pattern of the last attack kind for modes that
     * use it, and then advances the shot pool. aiMode persists after an attack ends, so attackTick
     * keeps counting and rows scheduled later still fire during patrol.
     */
    public final void reset() {
        // below half health the attack periods switch to their second set
        if (this.enrageCount == 0 && this.state[0] < this.state[1] >> 1) {
            // Example: state[1]=100 gives a threshold of 50, so the switch happens at state[0]=49;
            // scene 10 is then shown with choice 1.
            this.shotPeriodA = this.shotOffsetA;
            this.shotPeriodB = this.shotOffsetB;
            this.shotPeriodC = this.shotOffsetC;
            this.shotPeriodD = this.shotOffsetD;
            ++this.enrageCount;
            BattleScene.setChoice(1);
            this.pool.setScene(10);
        }

        // aiMode 1 fires pattern A for modes 0, 1, 3 and 5; aiMode 2 fires B for modes 1, 5 and 6;
        // aiMode 3 fires C for modes 0 and 6. Any other pairing fires nothing.
        switch (this.aiMode) {
            case 1:
                switch (this.mode) {
                    case 0:
                    case 1:
                    case 3:
                    case 5:
                        this.fireAttackPattern(this.shotTriggerA);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (this.mode) {
                    case 1:
                    case 5:
                    case 6:
                        this.fireAttackPattern(this.shotTriggerB);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (this.mode) {
                    case 0:
                    case 6:
                        this.fireAttackPattern(this.shotTriggerC);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        this.shotPool.update();
    }

    /**
     * Clears aiming and deactivates the enemy at once, then acts only on ticks where
     * pendingCommand is -1. The first such tick shows scene 10 with choice 3, and in the same call
     * spawns the drop once, adds pointValue and restarts deathAnim. Mode 6 shows scene 11 on each
     * later -1 tick. Removal happens on a -1 tick only when every shot in the pool is idle.
     */
    public final void updateDying() {
        aiming = false;
        this.active = false;
        if (this.pendingCommand == -1) {
            if (this.deathCount == 0) {
                ++this.deathCount;
                BattleScene.setChoice(3);
                this.pool.setScene(10);
            }

            inputLocked = false;
            this.showHealth = false;
            if (this.deathCount == 1) {
                ++this.deathCount;
                if (!this.spawned) {
                    this.spawnDefault(this.dropType);
                    this.spawned = true;
                }

                addScore(this.pointValue);
                this.deathAnim.reset();
            }

            if (this.mode == 6 && this.deathCount == 2) {
                this.pool.setScene(11);
            }

            if (this.shotPool.allIdle()) {
                this.shotPool.clear();
                this.removed = true;
            }
        }

    }

    /**
     * Reports a collision only while the player is in phase 9 and the player's hit area overlaps
     * this enemy's bounds.
     */
    public final boolean isCollidable() {
        if (BattleScene.player.phase == 9 && BattleScene.player.getHitArea().intersects(this.getBounds())) {
            return true;
        }

        return false;
    }

    /**
     * Spawns the dropped item as a Bullet of the given kind with the eat image, facing direction
     * -1.
     */
    private void spawnDefault(int kind) {
        this.spawnActor(BattleScene.eatImage, kind, -1);
    }

    /**
     * Places the new Bullet at the enemy's current position (state[17], state[18]) and adds it to
     * the scene.
     */
    private void spawnActor(SpriteSheet sheet, int kind, int direction) {
        Entity bullet = new Bullet(this.pool, sheet, kind, direction);
        bullet.state[17] = this.state[17];
        bullet.state[18] = this.state[18];
        BattleScene.addActor(bullet);
    }

    /**
     * Samples the player position, then draws the body animator, or deathAnim on layer 3 in phase
     * 6, and stores its return in pendingCommand for the phase handlers. It then draws the shots,
     * the mode 3 beam while aiming, and the health bar.
     */
    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        long time = BattleScene.getPlayTime();
        int rank = BattleScene.getActorRank(this);
        this.targetX = BattleScene.player.getX();
        this.targetY = BattleScene.player.getY();
        int barHeight = BattleScene.bloodImage.getHeight();
        int barWidth = BattleScene.bloodImage.getWidth();
        // The bar is right-aligned at x 176, with its top at y 168.
        int barX = 176 - barWidth;
        int padding = this.barPadding << 1;
        Animator drawable;
        int layer;
        boolean flag;
        if (this.phase != 6) {
            drawable = super.animator;
            layer = rank;
            flag = this.loopFlags[this.actionState];
        } else {
            drawable = this.deathAnim;
            layer = 3;
            flag = false;
        }

        this.pendingCommand = drawable.draw(graphics, layer, time, offsetX, offsetY, flag);
        this.shotPool.render(graphics);
        if (aiming) {
            switch (this.mode) {
                case 3:
                    // Draws the beam from the beam origin to the point (0,208) over a duration of
                    // 100, which is 50 draws at 2 per draw. It is white with a 5-pixel core and
                    // outline colour 0.
                    this.drawBeam(graphics, offsetX + GameConfig.beamOrigin[0], offsetY + GameConfig.beamOrigin[1], 0, 208, 100, 16777215, 5, 0);
                    break;
                default:
                    break;
            }
        }

        if (this.showHealth) {
            Painter.drawClipped(graphics, BattleScene.bloodImage, barX, 168, barWidth, barHeight, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16711680);
            // Fill width scales with health: barWidth 60 with padding 2 leaves 56 pixels, so 50 of
            // 100 health gives 50*56/100 = 28, truncated by integer division.
            graphics.fillRect(barX + this.barPadding, 168 + this.barPadding, this.state[0] * (barWidth - padding) / this.maxHealth, barHeight - padding);
        }

        // Resets the clip to the whole 176 by 208 area before returning.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Advances attackTick, then fires a shot for every row of the chosen table whose row[2]+row[3]
     * equals attackTick. Several rows may fire on one tick, and a row fires once per reset of
     * attackTick. The columns are: [0] and [1] the offset from the enemy, [4] and [5] the step,
     * [11] damage, [2] type, [6] delay, [7] interval, [8] and [9] the next step, and [10] the path
     * mode. Pattern numbers not listed fire nothing.
     */
    private void fireAttackPattern(int pattern) {
        ++this.attackTick;
        int count;
        int i;
        switch (pattern) {
            case 3:
                count = GameConfig.monsterDataC.length;

                for (i = 0; i < count; ++i) {
                    if (this.attackTick == GameConfig.monsterDataC[i][2] + GameConfig.monsterDataC[i][3]) {
                        // Addition binds tighter than the shift, so the x coordinate is (x +
                        // row[0]) << 12; for example, x 100 with row[0] 10 gives 110*4096 =
                        // 450560.
                        this.setShotParams(8, this.state[17] + GameConfig.monsterDataC[i][0] << 12, this.state[18] + GameConfig.monsterDataC[i][1] << 12, GameConfig.monsterDataC[i][4] << 12, GameConfig.monsterDataC[i][5] << 12, GameConfig.monsterDataC[i][11], GameConfig.monsterDataC[i][2], GameConfig.monsterDataC[i][6], GameConfig.monsterDataC[i][7], false, GameConfig.monsterDataC[i][8] << 12, GameConfig.monsterDataC[i][9] << 12, GameConfig.monsterDataC[i][10] << 12, this.targetX << 12, this.targetY << 12);
                        this.sendShot();
                    }
                }

                return;
            case 4:
                count = GameConfig.monsterDataD.length;

                for (i = 0; i < count; ++i) {
                    if (this.attackTick == GameConfig.monsterDataD[i][2] + GameConfig.monsterDataD[i][3]) {
                        // Patterns 4, 12 and 15 use shot frame 9; the others use frame 8.
                        this.setShotParams(9, this.state[17] + GameConfig.monsterDataD[i][0] << 12, this.state[18] + GameConfig.monsterDataD[i][1] << 12, GameConfig.monsterDataD[i][4] << 12, GameConfig.monsterDataD[i][5] << 12, GameConfig.monsterDataD[i][11], GameConfig.monsterDataD[i][2], GameConfig.monsterDataD[i][6], GameConfig.monsterDataD[i][7], false, GameConfig.monsterDataD[i][8] << 12, GameConfig.monsterDataD[i][9] << 12, GameConfig.monsterDataD[i][10] << 12, this.targetX << 12, this.targetY << 12);
                        this.sendShot();
                    }
                }

                return;
            case 6:
                count = GameConfig.monsterDataE.length;

                for (i = 0; i < count; ++i) {
                    if (this.attackTick == GameConfig.monsterDataE[i][2] + GameConfig.monsterDataE[i][3]) {
                        this.setShotParams(8, this.state[17] + GameConfig.monsterDataE[i][0] << 12, this.state[18] + GameConfig.monsterDataE[i][1] << 12, GameConfig.monsterDataE[i][4] << 12, GameConfig.monsterDataE[i][5] << 12, GameConfig.monsterDataE[i][11], GameConfig.monsterDataE[i][2], GameConfig.monsterDataE[i][6], GameConfig.monsterDataE[i][7], false, GameConfig.monsterDataE[i][8] << 12, GameConfig.monsterDataE[i][9] << 12, GameConfig.monsterDataE[i][10] << 12, this.targetX << 12, this.targetY << 12);
                        this.sendShot();
                    }
                }

                return;
            case 8:
                count = GameConfig.monsterDataF.length;

                for (i = 0; i < count; ++i) {
                    if (this.attackTick == GameConfig.monsterDataF[i][2] + GameConfig.monsterDataF[i][3]) {
                        this.setShotParams(8, this.state[17] + GameConfig.monsterDataF[i][0] << 12, this.state[18] + GameConfig.monsterDataF[i][1] << 12, GameConfig.monsterDataF[i][4] << 12, GameConfig.monsterDataF[i][5] << 12, GameConfig.monsterDataF[i][11], GameConfig.monsterDataF[i][2], GameConfig.monsterDataF[i][6], GameConfig.monsterDataF[i][7], false, GameConfig.monsterDataF[i][8] << 12, GameConfig.monsterDataF[i][9] << 12, GameConfig.monsterDataF[i][10] << 12, this.targetX << 12, this.targetY << 12);
                        this.sendShot();
                    }
                }

                return;
            case 10:
                count = GameConfig.monsterDataG.length;

                for (i = 0; i < count; ++i) {
                    if (this.attackTick == GameConfig.monsterDataG[i][2] + GameConfig.monsterDataG[i][3]) {
                        this.setShotParams(8, this.state[17] + GameConfig.monsterDataG[i][0] << 12, this.state[18] + GameConfig.monsterDataG[i][1] << 12, GameConfig.monsterDataG[i][4] << 12, GameConfig.monsterDataG[i][5] << 12, GameConfig.monsterDataG[i][11], GameConfig.monsterDataG[i][2], GameConfig.monsterDataG[i][6], GameConfig.monsterDataG[i][7], false, GameConfig.monsterDataG[i][8] << 12, GameConfig.monsterDataG[i][9] << 12, GameConfig.monsterDataG[i][10] << 12, this.targetX << 12, this.targetY << 12);
                        this.sendShot();
                    }
                }

                return;
            case 12:
                count = GameConfig.monsterDataH.length;

                for (i = 0; i < count; ++i) {
                    if (this.attackTick == GameConfig.monsterDataH[i][2] + GameConfig.monsterDataH[i][3]) {
                        // Pattern 12 starts its shots at the player's x and uses row[1] as an
                        // absolute y, not an offset from the enemy.
                        this.setShotParams(9, this.targetX << 12, GameConfig.monsterDataH[i][1] << 12, GameConfig.monsterDataH[i][4] << 12, GameConfig.monsterDataH[i][5] << 12, GameConfig.monsterDataH[i][11], GameConfig.monsterDataH[i][2], GameConfig.monsterDataH[i][6], GameConfig.monsterDataH[i][7], false, GameConfig.monsterDataH[i][8] << 12, GameConfig.monsterDataH[i][9] << 12, GameConfig.monsterDataH[i][10] << 12, this.targetX << 12, this.targetY << 12);
                        this.sendShot();
                    }
                }

                return;
            case 14:
                count = GameConfig.monsterDataI.length;

                for (i = 0; i < count; ++i) {
                    if (this.attackTick == GameConfig.monsterDataI[i][2] + GameConfig.monsterDataI[i][3]) {
                        this.setShotParams(8, this.state[17] + GameConfig.monsterDataI[i][0] << 12, this.state[18] + GameConfig.monsterDataI[i][1] << 12, GameConfig.monsterDataI[i][4] << 12, GameConfig.monsterDataI[i][5] << 12, GameConfig.monsterDataI[i][11], GameConfig.monsterDataI[i][2], GameConfig.monsterDataI[i][6], GameConfig.monsterDataI[i][7], false, GameConfig.monsterDataI[i][8] << 12, GameConfig.monsterDataI[i][9] << 12, GameConfig.monsterDataI[i][10] << 12, this.targetX << 12, this.targetY << 12);
                        this.sendShot();
                    }
                }

                return;
            case 15:
                count = GameConfig.monsterDataJ.length;

                for (i = 0; i < count; ++i) {
                    if (this.attackTick == GameConfig.monsterDataJ[i][2] + GameConfig.monsterDataJ[i][3]) {
                        this.setShotParams(9, this.state[17] + GameConfig.monsterDataJ[i][0] << 12, this.state[18] + GameConfig.monsterDataJ[i][1] << 12, GameConfig.monsterDataJ[i][4] << 12, GameConfig.monsterDataJ[i][5] << 12, GameConfig.monsterDataJ[i][11], GameConfig.monsterDataJ[i][2], GameConfig.monsterDataJ[i][6], GameConfig.monsterDataJ[i][7], false, GameConfig.monsterDataJ[i][8] << 12, GameConfig.monsterDataJ[i][9] << 12, GameConfig.monsterDataJ[i][10] << 12, this.targetX << 12, this.targetY << 12);
                        this.sendShot();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spawns one shot from the staged fields, so setShotParams must run first to fill them.
     */
    private void sendShot() {
        this.shotPool.spawn(this.shotFrame, this.shotX, this.shotY, this.shotStepX, this.shotStepY, this.shotDamage, this.shotType, this.shotMoveDelay, this.shotMoveInterval, this.shotSnapToTarget, this.shotNextStepX, this.shotNextStepY, this.shotPathMode, this.shotTargetX, this.shotTargetY, false);
    }

    /**
     * Stores each argument unchanged; callers pass positions and steps already shifted into fixed
     * point.
     */
    private void setShotParams(int shotFrame, int shotX, int shotY, int shotStepX, int shotStepY, int shotDamage, int shotType, int shotMoveDelay, int shotMoveInterval, boolean shotSnapToTarget, int shotNextStepX, int shotNextStepY, int shotPathMode, int shotTargetX, int shotTargetY) {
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

    // moves by the given step plus the shared scroll offset, unless movement is frozen
    private void moveActor(int dx, int dy) {
        // Example: dx 2 with worldDx -1 moves 1 unit per tick.
        int stepX = dx + worldDx;
        int stepY = dy + worldDy;
        if (!frozen) {
            this.state[17] += stepX;
            this.state[18] += stepY;
        }

    }

    /**
     * Performs one step of the entry walk; phase 0 calls it.
     */
    private void stepPatrol() {
        this.advancePatrolTimer();
    }

    /**
     * Runs one patrol tick. While dropPending (set by attack C in mode 5), pattern C keeps firing.
     * The triggers may then start an attack before the mode's patrol route moves the enemy; mode 6
     * and unlisted modes stay still.
     */
    private void runBehavior() {
        if (this.dropPending) {
            this.fireAttackPattern(this.shotTriggerC);
        }

        this.checkAttackTriggers();
        switch (this.mode) {
            case 0:
                this.patrolHorizontal();
                return;
            case 1:
            case 5:
                this.patrolSquare();
                break;
            case 3:
            case 4:
                this.patrolVertical();
                return;
            default:
                break;
        }

    }

    /**
     * Phase 9 returns to patrol once the animation ends. Mode 4 spawns one sprite on the first
     * tick, and mode 6 spawns a pair every fourth tick; the mode action still runs on the tick
     * that returns to phase 1.
     */
    private void startAttackOne() {
        this.aiMode = 1;
        if (this.pendingCommand == -1) {
            this.attackActive = false;
            this.setPhase((byte) 1);
        }

        switch (this.mode) {
            case 4:
                this.chargeStart();
                return;
            case 6:
                this.fireRepeating();
                break;
            default:
                break;
        }

    }

    /**
     * In phase 10, mode 3 does not leave when the animation ends; its beam sweep ends the phase
     * itself. Modes 4 and 5 deal contact damage each tick.
     */
    private void startAttackTwo() {
        this.aiMode = 2;
        if (this.mode != 3 && this.pendingCommand == -1) {
            this.attackActive = false;
            this.setPhase((byte) 1);
        }

        switch (this.mode) {
            case 3:
                this.sweepAim();
                return;
            case 4:
                this.engageCharge();
                break;
            case 5:
                this.engageHold();
                return;
            default:
                break;
        }

    }

    /**
     * In phase 11, mode 5 sets dropPending at the end, so runBehavior keeps firing pattern C
     * during patrol until the next trigger C clears it. Modes 0 and 1 deal contact damage.
     */
    private void startAttackThree() {
        this.aiMode = 3;
        if (this.pendingCommand == -1) {
            this.attackActive = false;
            if (this.mode == 5) {
                this.dropPending = true;
            }

            this.setPhase((byte) 1);
        }

        switch (this.mode) {
            case 0:
            case 1:
                this.engagePursuit();
                break;
            default:
                break;
        }
    }

    /**
     * Phase 12, started by trigger D, deals contact damage each tick until the animation ends.
     */
    private void updateSeek() {
        if (this.pendingCommand == -1) {
            this.attackActive = false;
            this.setPhase((byte) 1);
        }

        this.attackPlayerIfNear();
    }

    private void updateReturn() {
        if (this.pendingCommand == -1) {
            this.setPhase((byte) 1);
        }

    }

    /**
     * Phase 18 waits for the animation to finish, then enters the dying phase.
     */
    private void idleWait() {
        if (this.pendingCommand == -1) {
            this.setPhase((byte) 6);
        }

    }

    /**
     * Example: moveSteps 5 moves on ticks 1 to 4 and switches to phase 1 on tick 5.
     */
    private void advancePatrolTimer() {
        ++this.frameCount;
        if (this.frameCount < this.moveSteps) {
            this.moveActor(this.moveX, this.moveY);
        } else {
            this.setPhase((byte) 1);
        }
    }

    /**
     * Triggers A, B and C are tried in order. The first whose period divides cycleCounter sets
     * attackActive and blocks the rest. At cycleCounter 0 every period divides, so A wins if it is
     * enabled. Example: cycleLength 60 gives values 1 to 59 and then 0.
     */
    private void checkAttackTriggers() {
        ++this.cycleCounter;
        if (this.cycleCounter >= this.cycleLength) {
            this.cycleCounter = 0;
        }

        if (this.shotTriggerA != -1) {
            if (!this.attackActive) {
                if (this.cycleCounter % this.shotPeriodA == 0) {
                    this.attackActive = true;
                    this.attackTick = 0;
                    this.chargeTick = 0;
                    this.setPhase((byte) 9);
                }
            }
        }

        if (this.shotTriggerB != -1) {
            if (!this.attackActive) {
                if (this.cycleCounter % this.shotPeriodB == 0) {
                    this.attackActive = true;
                    this.attackTick = 0;
                    this.setPhase((byte) 10);
                }
            }
        }

        if (this.shotTriggerC != -1) {
            if (!this.attackActive) {
                if (this.cycleCounter % this.shotPeriodC == 0) {
                    this.attackActive = true;
                    this.attackTick = 0;
                    this.dropPending = false;
                    this.setPhase((byte) 11);
                }
            }
        }

        // Trigger D also requires the player inside the range box and a period other than -1;
        // unlike the others, it leaves attackTick as it is.
        if (this.shotTriggerD != -1) {
            if (!this.attackActive) {
                if (this.targetX >= this.state[17] + this.rangeMinX) {
                    if (this.targetY > this.state[18] + this.rangeMinY) {
                        if (this.targetY < this.state[18] + this.rangeMaxY) {
                            if (this.shotPeriodD == -1) {
                                return;
                            }

                            if (this.cycleCounter % this.shotPeriodD == 0) {
                                this.attackActive = true;
                                this.setPhase((byte) 12);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Example with turnStart 10, turnMid 30, turnEnd 50 and patrolLength 70: ticks 1–9 move (velX,
     * velY), ticks 10–29 move (-velX, 0), ticks 30–49 move (velX, -velY), ticks 50–59 move (-velX,
     * 0), and ticks 60–69 move (velX, velY). Tick 70 resets the counter without moving.
     */
    private void patrolHorizontal() {
        ++this.stepCounter;
        if (this.stepCounter < this.turnStart) {
            this.moveActor(this.velX, this.velY);
        } else if (this.stepCounter >= this.turnStart && this.stepCounter < this.turnMid) {
            this.moveActor(-this.velX, 0);
        } else if (this.stepCounter >= this.turnMid && this.stepCounter < this.turnEnd) {
            this.moveActor(this.velX, -this.velY);
        } else if (this.stepCounter >= this.turnEnd && this.stepCounter < this.patrolLength - this.turnStart) {
            this.moveActor(-this.velX, 0);
        } else if (this.stepCounter >= this.patrolLength - this.turnStart && this.stepCounter < this.patrolLength) {
            this.moveActor(this.velX, this.velY);
        } else {
            if (this.stepCounter == this.patrolLength) {
                this.stepCounter = 0;
            }

        }
    }

    /**
     * Applies state[8] damage on every call while the hit area overlaps the player, so contact
     * damages the player each tick.
     */
    private void attackPlayerIfNear() {
        if (this.getHitArea() != null && this.getHitArea().intersects(BattleScene.player.getBounds())) {
            BattleScene.player.takeHit(this.state[8]);
        }
    }

    /**
     * The player spans from state[18] minus their height up to state[18]; the flag is true when
     * either beam crossing y lies within that range, inclusive.
     */
    private void updateLaneFlags() {
        int count = this.laneY.length;
        int top = BattleScene.player.state[18] - BattleScene.player.getBounds().height;
        int bottom = BattleScene.player.state[18];

        this.inLane = false;
        for (int i = 0; i < count; ++i) {
            boolean inside = false;
            if (this.laneY[i] >= top && this.laneY[i] <= bottom) {
                inside = true;
            }

            this.inLane |= inside;
        }

    }

    // draws the sweeping beam and records where it crosses the player's left and right edges
    private void drawBeam(Graphics graphics, int startX, int startY, int endX, int endY, int duration, int color, int thickness, int outlineColor) {
        // edges holds the player's left and right x relative to the beam start.
        int halfWidth = BattleScene.player.getBounds().width >> 1;
        int[] edges = new int[]{BattleScene.player.getX() - halfWidth - startX, BattleScene.player.getX() + halfWidth - startX};
        this.sweepAngle = MathUtil.angleTo(startX - endX, startY - endY);
        // The sweep ends after duration/2 draws, and this frame still draws the beam.
        this.sweepProgress += 2;
        if (this.sweepProgress >= duration) {
            aiming = false;
            this.aimTimer = 0;
            this.sweepAngle = 0;
            this.sweepProgress = 0;
            this.sweepOffset = 0;
            this.attackActive = false;
            this.inLane = false;
            this.setPhase((byte) 1);
        }

        // sweepBase is captured only on the first frame of a sweep.
        if (this.sweepProgress == 2) {
            this.sweepBase = MathUtil.distanceAngle(startX - endX, startY - endY);
        }

        int phase;
        // Wraps once past 256: progress 40 with angle 230 gives 270, which becomes 14.
        if ((phase = this.sweepProgress + this.sweepAngle) > 256) {
            phase = this.sweepProgress + this.sweepAngle - 256;
        }

        this.sweepOffset = MathUtil.waveOffset(this.sweepBase, phase);
        int halfThickness = thickness >> 1;
        int tipY = endY - this.sweepOffset;
        // With thickness 5, halfThickness is 2, so the core lines sit at offsets -2 to +2 and the
        // outline lines at ±3.
        int outline = halfThickness + 1;
        graphics.setColor(outlineColor);
        graphics.drawLine(startX, startY - outline, endX, tipY - outline);
        graphics.drawLine(startX, startY + outline, endX, tipY + outline);
        graphics.setColor(color);

        for (int i = 0; i < thickness; ++i) {
            graphics.drawLine(startX, startY - halfThickness + i, endX, tipY - halfThickness + i);
        }

        int count = this.laneX.length;

        for (int i = 0; i < count; ++i) {
            // Interpolates the line at each player edge. laneX is the rise above startY there,
            // (startY - tipY) * edge / (endX - startX), and laneY is the beam's y at that x.
            this.laneX[i] = (startY - tipY) * edges[i] / (endX - startX);
            this.laneY[i] = startY - this.laneX[i];
        }

    }

    private void engageHold() {
        this.attackPlayerIfNear();
    }

    private void engagePursuit() {
        this.attackPlayerIfNear();
    }

    /**
     * The segment ends are inclusive. Ticks up to turnStart move at the base speed, then (-baseX,
     * +1) up to turnMid, (baseX, -baseY) up to turnEnd, and (-baseX, -1) until just before
     * patrolLength. At patrolLength the base speed is restored and the counter resets.
     */
    private void patrolVertical() {
        ++this.stepCounter;
        if (this.stepCounter <= this.turnStart) {
            this.moveActor(this.velX, this.velY);
        } else if (this.stepCounter > this.turnStart && this.stepCounter <= this.turnMid) {
            this.velX = -this.baseSpeedX;
            this.velY = 1;
            this.moveActor(this.velX, this.velY);
        } else if (this.stepCounter > this.turnMid && this.stepCounter <= this.turnEnd) {
            this.velX = this.baseSpeedX;
            this.velY = -this.baseSpeedY;
            this.moveActor(this.velX, this.velY);
        } else if (this.stepCounter > this.turnEnd && this.stepCounter < this.patrolLength) {
            this.velX = -this.baseSpeedX;
            this.velY = -1;
            this.moveActor(this.velX, this.velY);
        } else {
            if (this.stepCounter == this.patrolLength) {
                this.velX = this.baseSpeedX;
                this.velY = this.baseSpeedY;
                this.stepCounter = 0;
            }

        }
    }

    /**
     * On each tick the animation reports -1, aimTimer grows and aiming turns on so draw renders
     * the beam. While aiming, the player takes state[8] damage on every tick the beam crosses
     * their height. If aiming was cleared while aimTimer is still positive, the sweep state resets
     * and patrol resumes.
     */
    private void sweepAim() {
        if (this.pendingCommand == -1) {
            ++this.aimTimer;
            aiming = true;
        }

        if (this.aimTimer > 0) {
            if (aiming) {
                this.updateLaneFlags();
                if (this.inLane) {
                    BattleScene.player.takeHit(this.state[8]);
                    return;
                }
            } else {
                this.aimTimer = 0;
                this.sweepAngle = 0;
                this.sweepProgress = 0;
                this.sweepOffset = 0;
                this.attackActive = false;
                this.inLane = false;
                this.setPhase((byte) 1);
            }
        }

    }

    /**
     * Spawns sprite 0 on the first tick of attack A; trigger A resets chargeTick, so this happens
     * once per attack.
     */
    private void chargeStart() {
        ++this.chargeTick;
        if (this.chargeTick == 1) {
            this.spawnAttack(this.spriteSheet, 0, this.shotPeriodA);
        }

    }

    private void engageCharge() {
        this.attackPlayerIfNear();
    }

    /**
     * Horizontal speed stays velX. Vertically it moves at the base speed up to turnStart, then
     * -baseSpeedY up to turnMid, then +baseSpeedY until patrolLength, where the speeds are
     * restored and the counter resets.
     */
    private void patrolSquare() {
        ++this.stepCounter;
        if (this.stepCounter <= this.turnStart) {
            this.moveActor(this.velX, this.velY);
        } else if (this.stepCounter > this.turnStart && this.stepCounter <= this.turnMid) {
            this.velY = -this.baseSpeedY;
            this.moveActor(this.velX, this.velY);
        } else if (this.stepCounter > this.turnMid && this.stepCounter < this.patrolLength) {
            this.velY = this.baseSpeedY;
            this.moveActor(this.velX, this.velY);
        } else {
            if (this.stepCounter == this.patrolLength) {
                this.velX = this.baseSpeedX;
                this.velY = this.baseSpeedY;
                this.stepCounter = 0;
            }

        }
    }

    /**
     * Spawns sprites 1 and 2 on ticks 1, 5, 9 and so on of attack A.
     */
    private void fireRepeating() {
        ++this.chargeTick;
        if (this.chargeTick % 4 == 1) {
            this.spawnAttack(this.spriteSheet, 1, this.shotPeriodA);
            this.spawnAttack(this.spriteSheet, 2, this.shotPeriodA);
        }

    }

    /**
     * Creates a Sprite at the enemy position plus positionTable[index] and adds it to the scene,
     * passing damage to the constructor as given; callers pass shotPeriodA.
     */
    private void spawnAttack(SpriteSheet sheet, int index, int damage) {
        Entity attack = new Sprite(this.pool, sheet, index, damage);
        attack.state[17] = this.state[17] + GameConfig.positionTable[index][0];
        attack.state[18] = this.state[18] + GameConfig.positionTable[index][1];
        BattleScene.addActor(attack);
    }
}
