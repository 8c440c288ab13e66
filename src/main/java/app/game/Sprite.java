/*
 * A boss attack entity. draw plays the animation and stores animator.draw's return value in
 * pendingCommand. update hurts the player on every overlapping frame. Once that stored value is
 * -1, the next update removes the attack instead, so removal depends on draw having run.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Boss 的招式：播放 Boss 素材的第 index 个动画，碰到玩家造成 damage 点伤害，动画结束即消失
 */
public final class Sprite extends Entity {

    private int damage;

    public Sprite(BattleScene scene, SpriteSheet sheet, int index, int damage) {
        this.pool = scene;
        this.kind = 5;
        this.animator = new Animator(sheet);
        this.actionState = index;
        this.damage = damage;
        this.active = true;
    }

    public final void update() {
        if (pendingCommand == -1) {
            removed = true;
        } else if (getBounds().intersects(BattleScene.player.getBounds())) {
            BattleScene.player.takeHit(damage);
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // The animation is the one chosen by actionState (the constructor's index), timed by
        // BattleScene.getPlayTime().
        pendingCommand = animator.draw(g, actionState, BattleScene.getPlayTime(), x, y, false);
    }
}
