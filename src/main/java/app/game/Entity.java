/*
 * Base for every scene actor. It keeps numbered attributes in state[], an action and a secondary
 * value changed through setState, and collision and attack rectangles taken from the animator's
 * boxes for the current animation row. Subclasses override reset(), update(), draw(), takeHit()
 * and isCollidable(). The static fields are flags and aim data shared by every actor in the scene.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * 场景中所有角色的基类：属性数组、动作状态、动画和碰撞框
 */
public class Entity {

    // 世界滚动步长：每帧加到移动上的滚屏量
    public static int worldDx = 0;
    public static int worldDy = 0;
    // Boss 战时锁住滚屏
    public static boolean inputLocked = false;
    // 为真时角色不移动
    public static boolean frozen = false;
    // Boss 光束瞄准中
    public static boolean aiming = false;
    // 器灵开关
    public static boolean turretEnabled = true;
    // 打开菜单时玩家动作待恢复
    public static boolean pendingSave = false;
    /**
     * When set, Battlefield.update clears it along with the held keys.
     */
    public static boolean restoreFlag = false;
    /**
     * Battlefield.die() counts deaths here.
     */
    public static int deathCount = 0;
    public static boolean blackScreen = false;
    public static boolean facingLeft = false;
    // 器灵子弹的目标 x / y
    public static int aimX = 0;
    public static int aimY = 0;
    public static boolean turretHoming = false;
    // 玩家子弹追踪 actors[targetIndex]
    public static boolean useLiveTarget = false;
    public static int targetIndex = 0;

    // [0] 生命 [1] 最大生命 [8] 接触伤害 [10] 类别 [17] x [18] y [22] 模式
    public int[] state = new int[23];
    // 当前动作：6 死亡，18 受创
    public byte phase = 0;
    /**
     * Second value passed to setState. Changing it restarts the animation just as a change of
     * action does.
     */
    public byte pendingState = 0;
    // 绘制的动画序号
    public int actionState = 0;
    // 1、12、3 会被玩家子弹击中；4 最后绘制；0 不参与更新和绘制
    public int kind = 0;
    public BattleScene pool;
    public Animator animator;
    // 上一次 Animator.draw 的结果，-1 表示播放结束
    public int pendingCommand = 0;

    public boolean active = false;
    public boolean removed = false;
    public boolean inactive = false;

    public short[] spriteRect;
    public short[] hitRect;
    public Rect hitBounds;
    private Rect attackBounds;

    public boolean flipX;
    public boolean flipY;
    public boolean engaged;
    public boolean knockedBack;
    public boolean blinking;
    /**
     * Battlefield counts a live magic's waitTimer down by one each frame.
     */
    public int waitTimer;
    public int idleTimer;
    /**
     * Damage is ignored while this is above zero. Battlefield decrements it once per frame.
     */
    public int invulnerableTimer;

    // 击杀得分
    public static void addScore(int points) {
        GameCanvas.lastScore += points;
    }

    public int getX() {
        return state[17];
    }

    public int getY() {
        return state[18];
    }

    // 身体碰撞框：当前动画的 collisionBoxes
    public Rect getBounds() {
        // With no animator the box has zero size at the actor's position. The Rect is reused, so
        // each call overwrites the previous result. Example: x 100 with box offset -12 gives left
        // edge 88.
        short[] box = animator == null ? new short[4] : animator.animation.collisionBoxes[actionState];
        if (hitBounds == null) {
            hitBounds = new Rect(state[17] + box[0], state[18] + box[1], box[2], box[3]);
        } else {
            hitBounds.set(state[17] + box[0], state[18] + box[1], box[2], box[3]);
        }
        return hitBounds;
    }

    // 攻击范围：当前动画的 attackBoxes，没有时为 null
    public Rect getHitArea() {
        if (animator == null) return null;
        short[] box = animator.animation.attackBoxes[actionState];
        // An attack box of zero width or height means no attack area, and the method returns null.
        if (box[2] == 0 || box[3] == 0) return null;
        if (attackBounds == null) {
            attackBounds = new Rect(state[17] + box[0], state[18] + box[1], box[2], box[3]);
        } else {
            attackBounds.set(state[17] + box[0], state[18] + box[1], box[2], box[3]);
        }
        return attackBounds;
    }

    // 受到伤害，生命耗尽时进入动作 18
    public void takeHit(int damage) {
        // Blows during death or the hurt action are ignored, and there is no defence. Reaching
        // zero puts the actor into action 18.
        if (phase == 6 || phase == 18) return;
        state[0] -= damage;
        if (state[0] <= 0) {
            state[0] = 0;
            setPhase((byte) 18);
        }
    }

    public final void setPhase(byte action) {
        setState(action, -1);
    }

    // -1 表示保持当前值
    public void setState(int action, int pending) {
        // Passing -1 keeps the current value. The animation restarts only if the action or pending
        // value actually changes, so setting the same action again does not rewind it.
        if (pending == -1) pending = pendingState;
        if (action == -1) action = phase;
        if (phase != action || pendingState != pending) {
            restartAnimation();
        }
        phase = (byte) action;
        pendingState = (byte) pending;
    }

    public final void restartAnimation() {
        if (animator != null) animator.reset();
    }

    // 每帧在 update 之前调用
    public void reset() {
    }

    // 动作状态机
    public void update() {
    }

    public void draw(Graphics g, int x, int y) {
        if (animator != null) {
            // The result is kept so that update() can see -1 once the animation has finished.
            pendingCommand = animator.draw(g, actionState, BattleScene.getPlayTime(), x, y, true);
        }
    }

    /**
     * By default an actor cannot be hit, so Battlefield.strike() skips it unless a subclass
     * overrides this.
     */
    public boolean isCollidable() {
        return false;
    }
}
