/*
 * The level exit. Each update, if no scene change is pending and the player overlaps it, it scans
 * BattleScene.actors for any kind 12 actor that is not removed. If there is none, it sets
 * nextScene to the next level number.
 */
package app.game;

/**
 * 关卡终点：Boss 被消灭后，玩家碰到即进入下一关
 */
public final class Trigger extends Body {

    public Trigger(Body body) {
        this.active = true;
        this.copyFrom(body);
    }

    public final void update() {
        // A nextScene of -1 means no change is pending; testing it first keeps the trigger from
        // firing again.
        if (BattleScene.nextScene != -1 || !getBounds().intersects(BattleScene.player.getBounds())) {
            return;
        }
        for (int i = 0; i < BattleScene.actorCount; i++) {
            if (BattleScene.actors[i].kind == 12 && !BattleScene.actors[i].removed) {
                return;
            }
        }
        BattleScene.nextScene = LevelLoader.levelNumber + 1;
    }
}
