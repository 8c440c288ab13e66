/*
 * Drives the player in battle, with derived stats, a per-frame action machine, a turret and a
 * magic actor. Each stat is its base plus the static upgrade points times a step plus
 * BattleScene.equippedStats. init() must run before the frame loop because it builds the turret.
 * Each frame, reset() picks the nearest live enemy as the turret target and steps the turret.
 * update() then counts down timers, scrolls the camera and carries the player with it, runs the
 * action machine, and applies contact damage. The static upgrade and cooldown fields outlive the
 * object until cleanup() zeroes them.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * 玩家：飞行、器灵射击、近战、魔法、受伤、生命与复活。
 * 动作：0 出场，1 飞行，9 近战，18 受创，6 死亡，28 更换武器。
 */
public final class Battlefield extends Entity {

    // 基础属性与每个属性点的加成
    private static final int BASE_HP = 100;
    private static final int BASE_MP = 60;
    private static final int BASE_ATK = 10;
    private static final int BASE_DEF = 4;
    private static final int HP_STEP = 10;
    private static final int MP_STEP = 10;
    private static final int ATK_STEP = 2;
    private static final int DEF_STEP = 2;
    // 飞行速度、魔法消耗和冷却
    private static final int SPEED = 4;
    private static final int MAGIC_COST = 20;
    private static final int MAGIC_DELAY = 20;

    // 魔法冷却（购买无限魔法时清零）
    public static int bonusTimer = 0;
    // 属性界面分配的点数
    public static int hpUpgrades = 0;
    public static int mpUpgrades = 0;
    public static int atkUpgrades = 0;
    public static int defUpgrades = 0;

    // 额外生命
    public int lives = 3;
    // 子弹威力 0..4（器灵每次发射的子弹数）
    public int animation = 1;
    // 当前魔法值
    public int mp;
    // 当前绘制的帧
    public int frame;
    // 关卡音乐，游戏失败时停止
    public SoundPlayer music;
    // 器灵
    public Turret turret;
    // 施放中的魔法
    public PlayerActor magic;

    /**
     * Only stores the scene. turret stays null until init() runs, and reset() and draw()
     * dereference it.
     */
    public Battlefield(BattleScene scene) {
        this.pool = scene;
    }

    // 进入关卡：满血满魔，器灵就位，地图开始滚动
    public final void init() {
        animator = pool.four11Anim;
        music = pool.gameState.soundManager;
        // EnemyPattern.context points at this player until cleanup() clears it.
        EnemyPattern.context = this;
        removed = false;
        magic = null;
        state[0] = getHp();
        mp = getMp();
        invulnerableTimer = 0;
        // A world step of one makes scroll() move the camera, and the player with it, one pixel
        // right on every frame.
        worldDx = 1;
        worldDy = 0;
        inputLocked = false;
        frozen = false;
        aiming = false;
        buildTurret();
    }

    public final void setStart(int x, int y) {
        state[17] = x;
        state[18] = y;
    }

    /**
     * The old turret is refreshed before it is replaced. The attack value given here is
     * overwritten each frame in reset().
     */
    private void buildTurret() {
        if (turret != null) {
            turret.refresh();
        }
        turret = new Turret(pool, this, BattleScene.comboType, true, getAtk());
    }

    /**
     * Example: 3 HP points and an equipped bonus of 20 give 100 + 3*10 + 20 = 150. getMp, getAtk
     * and getDef follow the same pattern with their own bases and steps.
     */
    public final int getHp() {
        return BASE_HP + hpUpgrades * HP_STEP + BattleScene.equippedStats[0];
    }

    public final int getAtk() {
        return BASE_ATK + atkUpgrades * ATK_STEP + BattleScene.equippedStats[1];
    }

    public final int getMp() {
        return BASE_MP + mpUpgrades * MP_STEP + BattleScene.equippedStats[2];
    }

    public final int getDef() {
        return BASE_DEF + defUpgrades * DEF_STEP + BattleScene.equippedStats[3];
    }

    public final int getLife() {
        return state[0];
    }

    public final int getMaxLife() {
        return getHp();
    }

    public final int getMagic() {
        return mp;
    }

    public final int getMaxMagic() {
        return getMp();
    }

    // 屏幕坐标
    public final int getDrawX() {
        // World x minus the camera: at x 300 with viewX 250 the player is drawn at screen x 50.
        return state[17] - ScrollingTileMap.viewX;
    }

    public final int getDrawY() {
        return state[18] - ScrollingTileMap.viewY;
    }

    // 脚底的屏幕 y（Unit 加上镜头位置当作世界 y 用）
    public final int getFootScreenY() {
        return state[18] - ScrollingTileMap.viewY;
    }

    public final BattleScene getScene() {
        return pool;
    }

    /**
     * Maps the action to an animation row. Actions 0, 1 and 28 share row 0, and any action not
     * listed keeps the previous row.
     */
    public final void setState(int action, int pending) {
        switch (action) {
            case 0:
            case 1:
            case 28:
                actionState = 0;
                break;
            case 9:
                actionState = 1;
                break;
            case 18:
                actionState = 2;
                break;
            case 6:
                actionState = 3;
                break;
        }
        super.setState(action, pending);
    }

    // 每帧先于 update：器灵瞄准并射击
    public final void reset() {
        aimTurret();
        turret.variant = getAtk();
        turret.step(animation);
    }

    public final void update() {
        // Runs once after the flag is raised, so keys still held from a menu do not trigger a
        // flight or attack.
        if (restoreFlag) {
            restoreFlag = false;
            GameCanvas.clearKeys();
        }
        if (invulnerableTimer > 0) {
            invulnerableTimer--;
        }
        if (bonusTimer > 0) {
            bonusTimer--;
        }
        // A removed magic is dropped here, and only then can castMagic() launch another.
        if (magic != null) {
            if (magic.removed) {
                magic = null;
            } else if (magic.waitTimer > 0) {
                magic.waitTimer--;
            }
        }
        // Scrolling comes before the action logic, so fly() clamps against the camera's new
        // position.
        scroll();
        switch (phase) {
            case 0:
                if (animation < 1) {
                    animation = 1;
                }
                setPhase((byte) 1);
                break;
            case 1:
                fly();
                // When strike and magic keys are held together, the strike wins.
                if ((GameCanvas.keyMask & (8 | 512)) != 0) {
                    strike();
                } else if ((GameCanvas.keyMask & 0x20000) != 0) {
                    castMagic();
                }
                break;
            case 9:
            case 18:
                fly();
                // A pendingCommand of -1 means the attack or hurt animation has finished, so
                // flight resumes.
                if (pendingCommand == -1) {
                    setPhase((byte) 1);
                }
                break;
            case 6:
                if (pendingCommand == -1) {
                    die();
                }
                // Returning here skips touchEnemies() for as long as the death animation plays.
                return;
            case 28:
                buildTurret();
                setPhase((byte) 1);
                break;
        }
        touchEnemies();
    }

    // 镜头按世界滚动步长移动，玩家随之移动
    private void scroll() {
        // The player moves by the camera's actual change, not by worldDx, so if scrollCamera
        // leaves the camera in place the player stays put too.
        int oldX = ScrollingTileMap.viewX;
        int oldY = ScrollingTileMap.viewY;
        BattleScene.scrollCamera(oldX + worldDx, oldY + worldDy);
        state[17] += ScrollingTileMap.viewX - oldX;
        state[18] += ScrollingTileMap.viewY - oldY;
    }

    // 方向键或 2/4/6/8 飞行，不出屏幕
    private void fly() {
        int keys = GameCanvas.keyMask;
        if ((keys & (1 | 64)) != 0) {
            state[18] -= SPEED;
        } else if ((keys & (2 | 4096)) != 0) {
            state[18] += SPEED;
        }
        if ((keys & (0x80000 | 256)) != 0) {
            state[17] -= SPEED;
        } else if ((keys & (4 | 1024)) != 0) {
            state[17] += SPEED;
        }
        // x is the body centre and y the feet. With a 24-pixel-wide box, x stays within viewX+12
        // to viewX+164 on the 176-pixel view, and y stays between viewY plus the box height and
        // viewY+208.
        Rect box = getBounds();
        int half = box.width >> 1;
        state[17] = Math.max(ScrollingTileMap.viewX + half, Math.min(state[17], ScrollingTileMap.viewX + 176 - half));
        state[18] = Math.max(ScrollingTileMap.viewY + box.height, Math.min(state[18], ScrollingTileMap.viewY + 208));
    }

    // 近战：攻击范围内的角色受到攻击力的伤害
    private void strike() {
        // Every other actor whose isCollidable() returns true takes the full attack value. No
        // distance test happens here.
        setPhase((byte) 9);
        for (int i = 0; i < BattleScene.actorCount; i++) {
            Entity actor = BattleScene.actors[i];
            if (actor != this && actor.isCollidable()) {
                actor.takeHit(getAtk());
            }
        }
    }

    // 魔法：按装备的类型放出凤凰，消耗魔法值（无限魔法时不消耗）
    private void castMagic() {
        // A cast is refused while a magic is live or the cooldown runs. When pool.fireDelay is not
        // 50, it is also refused below 20 MP. Example: at 30 MP a cast leaves 10, and the next
        // cast waits for MP and 20 frames of cooldown.
        if (magic != null || bonusTimer > 0 || (pool.fireDelay != 50 && mp < MAGIC_COST)) {
            return;
        }
        if (pool.fireDelay != 50) {
            mp -= MAGIC_COST;
        }
        bonusTimer = MAGIC_DELAY;
        SpriteSheet sheet;
        if (BattleScene.comboType == 1) {
            sheet = BattleScene.phoenix2Image;
        } else if (BattleScene.comboType == 2) {
            sheet = BattleScene.phoenix3Image;
        } else {
            sheet = BattleScene.phoenixImage;
        }
        // The magic actor deals twice the attack value, and its sprite sheet follows comboType.
        magic = new PlayerActor(pool, sheet, getAtk() * 2);
        BattleScene.addActor(magic);
    }

    // 碰到敌人的身体受到其接触伤害
    private void touchEnemies() {
        // Only kinds 1 and 12 that are active, neither dying nor hurt, and carry a positive
        // contact damage in state[8] can hurt the player. The first hit sets 20 frames of
        // invulnerability, so further overlaps in the same frame do nothing.
        for (int i = 0; i < BattleScene.actorCount; i++) {
            Entity actor = BattleScene.actors[i];
            if ((actor.kind == 1 || actor.kind == 12) && actor.active && actor.phase != 6 && actor.phase != 18
                    && actor.state[8] > 0 && actor.getBounds().intersects(getBounds())) {
                takeHit(actor.state[8]);
            }
        }
    }

    // 器灵子弹的目标：最近的敌人，没有时为正前方
    private void aimTurret() {
        // With no enemy, the target is a point 32 pixels past the right edge of the view at the
        // player's height. The strict comparison keeps the earlier actor when two are equally
        // near.
        useLiveTarget = false;
        aimX = ScrollingTileMap.viewX + 176 + 32;
        aimY = state[18];
        int nearest = Integer.MAX_VALUE;
        for (int i = 0; i < BattleScene.actorCount; i++) {
            Entity actor = BattleScene.actors[i];
            if ((actor.kind == 1 || actor.kind == 12) && actor.active && actor.phase != 6 && actor.phase != 18) {
                int distance = MathUtil.distance(actor.state[17] - state[17], actor.state[18] - state[18]);
                if (distance < nearest) {
                    nearest = distance;
                    useLiveTarget = true;
                    targetIndex = i;
                    aimX = actor.state[17];
                    aimY = actor.state[18];
                }
            }
        }
    }

    /**
     * Half the defence, rounded down, is taken off each blow, with a minimum of 1. With defence 4,
     * 30 damage costs 28 and 1 damage costs 1. Unlike Entity.takeHit, this version ignores only
     * blows during death or invulnerability, not blows during the hurt action.
     */
    public final void takeHit(int damage) {
        if (phase == 6 || invulnerableTimer > 0) {
            return;
        }
        int hurt = damage - (getDef() >> 1);
        state[0] -= hurt < 1 ? 1 : hurt;
        invulnerableTimer = 20;
        if (state[0] <= 0) {
            state[0] = 0;
            setPhase((byte) 6);
        } else {
            setPhase((byte) 18);
        }
    }

    // 死亡动画结束：失去购买的效果；还有生命则复活，否则提示原地复活
    private void die() {
        // A spare life leads straight to respawn(). Otherwise the game switches to scene 14 with
        // menu entry 5 and a payment order for the revive.
        FontHolder2.ready = true;
        deathCount++;
        if (lives > 0) {
            lives--;
            respawn();
            return;
        }
        pool.menuIndex = 5;
        pool.smsOrder = BillingCodes.createPayInfo("401", "001", "05", "000", "2");
        pool.loadCounts();
        // The revive count is seeded from the order's amount only while it is still zero.
        if (pool.purchaseCounts[5] == 0) {
            pool.purchaseCounts[5] = pool.smsOrder.amount == 1 ? 2 / pool.smsOrder.amount + 1 : 2 / pool.smsOrder.amount;
        }
        pendingSave = true;
        pool.setScene(14);
    }

    // 新的一条命（或付费复活）：满血满魔，短暂无敌
    public final void respawn() {
        // The player gets 40 frames of invulnerability. Phase 0 passes to flying on the next
        // update.
        state[0] = getHp();
        mp = getMp();
        invulnerableTimer = 40;
        setPhase((byte) 0);
    }

    // 游戏结束：释放器灵和魔法，属性点清零
    public final void cleanup() {
        // The upgrade points and cooldown are static and would carry into the next game without
        // this reset.
        if (turret != null) {
            turret.refresh();
        }
        turret = null;
        magic = null;
        hpUpgrades = 0;
        mpUpgrades = 0;
        atkUpgrades = 0;
        defUpgrades = 0;
        bonusTimer = 0;
        worldDx = 0;
        inputLocked = false;
        aiming = false;
        EnemyPattern.context = null;
    }

    public final void draw(Graphics g, int x, int y) {
        long time = BattleScene.getPlayTime();
        // 无敌时闪烁
        if (phase == 6 || invulnerableTimer % 4 < 2) {
            pendingCommand = animator.draw(g, actionState, time, x, y, actionState == 0);
            frame = animator.frame;
        }
        turret.render(g);
    }
}
