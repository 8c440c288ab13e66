/*
 * A dropped pickup. While invulnerableTimer counts down, it drifts 3 units per frame along its
 * direction angle and cannot be collected. After that it stays put until the player's bounds
 * overlap it. On contact it applies an effect chosen by type and marks itself removed. It is also
 * removed once state[17] falls below ScrollingTileMap.viewX - 16.
 */
package app.game;

/**
 * 敌人死亡掉落的道具（eat 素材）：0 生命，1 魔法，2 子弹威力。
 * 先朝 direction 飞出（-1 原地），之后留在原处，玩家碰到即拾取。
 */
public final class Bullet extends Entity {

    private int direction;
    private int type;

    public Bullet(BattleScene scene, SpriteSheet sheet, int type, int direction) {
        this.pool = scene;
        this.kind = 6;
        this.type = type;
        this.direction = direction;
        this.animator = new Animator(sheet);
        this.actionState = type;
        this.active = true;
    }

    public final void update() {
        if (invulnerableTimer > 0) {
            // 刚掉落时不能拾取
            invulnerableTimer--;
            if (direction != -1) {
                // Directions use MathUtil's 256-step circle, so direction 0 adds 3 to state[17]
                // and direction 64 adds 3 to state[18].
                state[17] += MathUtil.polarX(3, direction);
                state[18] += MathUtil.polarY(3, direction);
            }
            return;
        }
        Battlefield player = BattleScene.player;
        if (getBounds().intersects(player.getBounds())) {
            switch (type) {
                case 0:
                    // Type 0 adds a quarter of getHp() to state[0], capped at getHp(): with
                    // getHp() 100 and state[0] 90, min(115, 100) gives 100.
                    player.state[0] = Math.min(player.state[0] + player.getHp() / 4, player.getHp());
                    break;
                case 1:
                    player.mp = Math.min(player.mp + player.getMp() / 4, player.getMp());
                    break;
                case 2:
                    // The power level in animation only rises while it is below 4, so it never
                    // goes past 4.
                    if (player.animation < 4) {
                        player.animation++;
                    }
                    break;
            }
            removed = true;
        } else if (state[17] < ScrollingTileMap.viewX - 16) {
            removed = true;
        }
    }
}
