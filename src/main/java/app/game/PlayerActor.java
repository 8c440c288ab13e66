/*
 * Runs one player attack effect whose behaviour is chosen by BattleScene.comboType. Type 0 slides
 * right until the view edge, type 1 is drawn at the player and holds while waitTimer is positive,
 * and type 2 fires a timed volley from GameConfig.monsterDataB into its own EntityPool. update
 * advances the phase through 0 (start), 2 (active), 18 (ending) and 6 (removed). reset damages
 * overlapping actors, applies world scrolling and steps the shots, and draw renders the sprite and
 * the shots. configureShot stages a shot in the shot fields and fireBullet hands it to the pool,
 * so they must run in that order.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Entity{

    public EntityPool entities;

    /**
     * Indexed by actionState (0 to 2) and passed to the animator as its play mode. A false entry
     * also makes setState restart the animation when the action repeats.
     */
    private final boolean[] animFlags = new boolean[]{false, true, false};     // 为特殊动作设定帧播放方式
    private int moveStep = 30;
    /**
     * Right-edge offset within the view for comboType 0: 176 - 30 = 146, so the effect stops at
     * viewX + 146.
     */
    private int boundary = (176 - moveStep);
    private int damage = 0;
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
    public int shotTargetX = 0;
    public int shotTargetY = 0;
    public int bombframe = 0;
    public int bombStateTimer = 0;

    public boolean alive = true;

    public int startTicks = 0;

    public PlayerActor(BattleScene battleScene, SpriteSheet clip, int damage) {
        pool = battleScene;

        kind = 4;
        animator = new Animator(clip);
        this.damage = damage;

        if(entities == null) {
            entities = new EntityPool(pool);
        }

        if (BattleScene.comboType == 2) {
            entities.initialize(clip, 8);
        }else if(BattleScene.comboType == 1){
            waitTimer = 100;
        }

        // This is the frame at which schedule row 0 fires (column 2 plus column 3). A comboType 2
        // effect ends only after bombframe passes it; for example, 10 + 5 means no earlier than
        // frame 16.
        bombStateTimer = GameConfig.monsterDataB[0][2] + GameConfig.monsterDataB[0][3];

        engaged = false;

        alive = true;

        resetPos();

        startTicks = 0; setPhase((byte) 0);
    }

    private void resetPos(){
        state[17] = BattleScene.player.getX() + GameConfig.magicOffsets[BattleScene.comboType][0];
        state[18] = BattleScene.player.getY() + GameConfig.magicOffsets[BattleScene.comboType][1];
    }

    public final void setState(int action, int state) {
        // -1 表示保持当前值
        if (state == -1) {
            state = this.pendingState;
        }
        if (action == -1) {
            action = this.phase;
        }

        switch (action) {
            case 0:
                actionState = 0;
                break;
            case 2:
                if (BattleScene.comboType == 0) {
                    actionState = 1;
                }
                break;
            case 18:
                if (BattleScene.comboType == 0) {
                    actionState = 2;
                }
                break;
        }


        // Restarts the animation when the state or action changes, or when the same action repeats
        // with a false play mode. Both comparisons use the old phase and pendingState, which are
        // only overwritten below.
        if (this.pendingState != state || this.phase != action || (this.phase == action && !animFlags[actionState])) {
            restartAnimation();
        }
        if (this.phase != 1 || action != 1) {
            BattleScene.getPlayTime();
        }
        this.phase = (byte) action;


        if (state != this.pendingState) {
            this.pendingState = (byte) state;
        }
    }

    public final void update() {
        switch (this.phase) {
            case 0:
                updateStart();
                break;
            case 2:
                updateReady();
                break;
            case 6:
                blinking = false;
                removed = true;
                break;
            case 18:
                enterKnockback();
                break;
        }

    }

    private void enterKnockback() {
        knockedBack = true;
        engaged = false;
        setPhase((byte) 6);
    }

    // 按出招类型推进动作，完成后切换到动作 6
    private void updateReady() {
        // comboType 1 holds until waitTimer is no longer positive and then falls through to the
        // shared ending. An unknown combo type never ends here.
        if (BattleScene.comboType == 1) {
            if (waitTimer > 0) {
                return;
            }
        } else if (BattleScene.comboType == 0) {
            // Moves 30 units per update. Reaching the edge clamps the position and enters phase
            // 18, which leads to phase 6 on the next update.
            state[17] += moveStep;
            if (state[17] >= ScrollingTileMap.viewX + boundary) {
                state[17] = ScrollingTileMap.viewX + boundary;

                setPhase((byte) 18);
                return;
            }
            return;
        } else if (BattleScene.comboType == 2) {
            // Ending needs both bombframe past bombStateTimer and every pooled shot idle; the pool
            // is then cleared.
            fireOnSchedule();
            if (bombframe <= bombStateTimer || !(entities.allIdle())) {
                return;
            }
            entities.clear();
        } else {
            return;
        }
        knockedBack = true;
        engaged = false;
        setPhase((byte) 6);
    }

    // 起手动作：播放结束后切换到动作 2
    private void updateStart() {
        engaged = true;
        if (BattleScene.comboType == 1) {
            animFlags[0] = true;
            setPhase((byte) 2);
            return;
        }
        startTicks++;
        animFlags[0] = false;
        // Waits until the animator's last draw returned -1 or startTicks reaches the frame count
        // for this actor's rank, whichever comes first.
        if (pendingCommand != -1 && startTicks < animator.frameCount(BattleScene.getActorRank(this))) {
            return;
        }
        switch (BattleScene.comboType) {
            case 0:
                setPhase((byte) 2);
                return;
            case 2:
                // Hides the sprite, since draw checks alive, but the pool keeps rendering.
                // bombframe restarts so the schedule counts from the active phase. Other combo
                // types stay in phase 0.
                alive = false;
                bombframe = 0;
                setPhase((byte) 2);
                return;
            default:
        }
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        int x, y;
        long playTime = BattleScene.getPlayTime();
        if (BattleScene.comboType == 1) {
            x = BattleScene.player.getDrawX() + GameConfig.spiritOffset[0];
            y = BattleScene.player.getDrawY() + GameConfig.spiritOffset[1];
        } else {
            x = offsetX;
            y = offsetY;
        }

        if (this.phase != 6 && alive) {
            pendingCommand = animator.draw(g, BattleScene.getActorRank(this), playTime, x, y, animFlags[actionState]);
        }
        entities.render(g);
    }

    public final void reset() {
        // Hits are tested at the position before the world shift, and the shots step afterwards.
        triggerHit();

        state[17] += Entity.worldDx;
        state[18] += Entity.worldDy;
        entities.update();
    }

    private void triggerHit() {
        int count = BattleScene.getActorCount();
        for (int i = 0; i < count; i++) {
            // Only actors of kind 1, 12 or 3 outside phases 6 and 18 are damaged. Because this
            // runs on every reset, an actor that still overlaps is hit again on each call.
            if (BattleScene.actors[i].phase != 6 && BattleScene.actors[i].phase != 18) {
                if ((BattleScene.actors[i].kind == 1 || BattleScene.actors[i].kind == 12 || BattleScene.actors[i].kind == 3) && getBounds().intersects(BattleScene.actors[i].getBounds())) {
                    BattleScene.actors[i].takeHit(damage);
                }
            }
        }
    }

    // 遍历并且射击
    private void fireOnSchedule() {
        bombframe++;
        int count = GameConfig.monsterDataB.length;

        for (int i = 0; i < count; i++) {
            if (bombframe == GameConfig.monsterDataB[i][2] + GameConfig.monsterDataB[i][3]) {
                // Row i fires with frame i + 1. Positions and speeds are shifted left 12 bits into
                // fixed point: x 40 with offset 10 becomes 50 << 12 = 204800. The target is the
                // player's current position.
                configureShot(i + 1, (state[17] + GameConfig.monsterDataB[i][0]) << 12, (state[18] + GameConfig.monsterDataB[i][1]) << 12,
                        GameConfig.monsterDataB[i][4] << 12, GameConfig.monsterDataB[i][5] << 12, GameConfig.monsterDataB[i][11],
                        GameConfig.monsterDataB[i][2], GameConfig.monsterDataB[i][6], GameConfig.monsterDataB[i][7], false,
                        GameConfig.monsterDataB[i][8] << 12, GameConfig.monsterDataB[i][9] << 12, GameConfig.monsterDataB[i][10] << 12,
                        BattleScene.player.getX() << 12, BattleScene.player.getY() << 12);

                fireBullet();
            }
        }
    }

    // 设置实体（如子弹、特效等）
    private void fireBullet() {
        entities.spawn(shotFrame, shotX, shotY, shotStepX, shotStepY, shotDamage, shotType, shotMoveDelay, shotMoveInterval, shotSnapToTarget, shotNextStepX, shotNextStepY, shotPathMode, shotTargetX, shotTargetY, true);
    }

    // 临时粒子属性
    private void configureShot(int shotFrame, int shotX, int shotY, int shotStepX, int shotStepY, int shotDamage, int shotType, int shotMoveDelay, int shotMoveInterval, boolean shotSnapToTarget, int shotNextStepX, int shotNextStepY, int shotPathMode, int shotTargetX, int shotTargetY) {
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
}
