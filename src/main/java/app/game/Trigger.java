package app.game;

/**
 * 关卡终点：玩家碰到后进入下一关
 */
public final class Trigger extends Body {

    public Trigger(Body body) {
        this.active = true;
        this.copyFrom(body);
    }

    public final void update() {
        if (BattleScene.nextScene == -1 && getBounds().intersects(BattleScene.player.getBounds())) {
            BattleScene.nextScene = LevelLoader.levelNumber + 1;
        }
    }
}
