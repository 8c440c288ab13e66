/*
 * A stationary trap. It copies its placement from a level Body and keeps extraValues[0] in
 * state[8] as its damage. It hits the player on every update while their bounds overlap.
 */
package app.game;

/**
 * 关卡中的陷阱：不动，玩家碰到即受伤
 */
public final class Hazard extends Body {

    public Hazard(Body body, int mode) {
        this.state[22] = mode;
        this.state[8] = body.extraValues[0];
        this.active = true;
        this.copyFrom(body);
    }

    public final void update() {
        // The null check means the trap does nothing before a player exists.
        if (BattleScene.player != null && getBounds().intersects(BattleScene.player.getBounds())) {
            BattleScene.player.takeHit(this.state[8]);
        }
    }
}
