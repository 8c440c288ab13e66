/*
 * Runs a turret that follows the player and fires bullets into its own EntityPool on a fixed
 * rhythm. The constructor picks a bullet image by kind and sets the timing constants. Each step
 * advances a six-tick counter, fires on one tick of the cycle while the battlefield is in phase 1
 * and turrets are enabled, and then updates the pool. render recomputes the turret's screen and
 * world positions from the player and battlefield, draws the turret animation, and then draws the
 * pool's bullets. The on/off switch is the static Entity.turretEnabled, so every Entity instance
 * shares it.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class Turret
extends Entity {
    /**
     * Always 0 in this class; passed as the first argument of every spawn call.
     */
    public int stage = 0;
    /**
     * After render these hold pixel coordinates, but configureShot replaces them with the values
     * shifted left 12 bits; the next render puts pixel values back, so a render between firing
     * ticks keeps the shift starting from pixels.
     */
    public int posX = 0;
    public int posY = 0;
    public int facing = 0;
    /**
     * Sideways offset that spawnShots splits between shots: full, three quarters or one quarter,
     * with either sign.
     */
    public int spread = 0;
    public int variant = 0;
    public int scale = 0;
    public int tint = 0;
    public int colour = 0;
    public int strength = 0;
    public boolean mirrored = false;
    /**
     * These and gap come from slots 4 to 6 of the chosen speed table, stored in 12-bit fixed
     * point.
     */
    public int lifetime, delay;
    public int gap = 0;
    public int cycleLength = 0;
    /**
     * Counter value that triggers a shot; with cycleLength 6 this fires once every six steps.
     */
    public int fireFrame = 0;
    public EntityPool renderer;
    public Battlefield battlefield;
    /**
     * Null when kind is outside 0 to 2, because initAnimation only handles those kinds.
     */
    public Animator animation;
    public int kind = 0;
    public int layer = 0;
    public int drawX = 0, drawY = 0;
    public int cycleCounter = 0;

    /**
     * renderer has no initializer, so it is always null here and each turret gets a fresh pool; it
     * must exist before initAnimation, which loads the bullet image into it. Setting the static
     * turretEnabled switches turrets on or off for every entity, not just this one.
     */
    public Turret(BattleScene battleScene, Battlefield battlefield, int type, boolean enabled, int damage) {
        this.battlefield = battlefield;
        if (this.renderer == null) {
            this.renderer = new EntityPool(battleScene);
        }
        this.kind = type;
        this.variant = damage;
        this.pool = battleScene;
        this.initAnimation();
        this.initStage();
        this.initLayer();
        this.initCycleLength();
        this.initFireFrame();
        Entity.turretEnabled = enabled;
    }

    /**
     * Removes all bullets from the pool; the fire counter keeps its place in the cycle.
     */
    public final void refresh() {
        this.renderer.clear();
    }

    /**
     * The pool and the turret's own animation share one image, and 50 is passed to the pool's
     * initialize. A kind other than 0, 1 or 2 leaves animation null and the pool uninitialized.
     */
    private void initAnimation() {
        switch (this.kind) {
            case 0: {
                this.renderer.initialize(BattleScene.bulletImage, 50);
                this.animation = new Animator(BattleScene.bulletImage);
                break;
            }
            case 1: {
                this.renderer.initialize(BattleScene.bullet3Image, 50);
                this.animation = new Animator(BattleScene.bullet3Image);
                break;
            }
            case 2: {
                this.renderer.initialize(BattleScene.bullet2Image, 50);
                this.animation = new Animator(BattleScene.bullet2Image);
            }
        }
    }

    /**
     * Each of these init methods returns the value it assigns, but the constructor ignores the
     * result.
     */
    private int initStage() {
        return stage = 0;
    }

    private int initLayer() {
        return layer = 1;
    }

    private int initCycleLength() {
        return cycleLength = 6;
    }

    private int initFireFrame() {
        return fireFrame = 2;
    }

    /**
     * Play time selects the animation frame. drawX comes from the battlefield's draw x, while
     * drawY and posX/posY come from the player. Each y also subtracts the scene's vertical offset.
     * Bullets are drawn after the turret, so they paint over it.
     */
    public final void render(Graphics graphics) {
        long l = BattleScene.getPlayTime();
        this.drawX = this.battlefield.getDrawX() + GameConfig.spiritOffset[0];
        this.drawY = BattleScene.player.getDrawY() + GameConfig.spiritOffset[1] - this.battlefield.getScene().offsetY;
        this.posX = BattleScene.player.getX() + GameConfig.spiritOffset[0];
        this.posY = BattleScene.player.getY() + GameConfig.spiritOffset[1] - this.battlefield.getScene().offsetY;
        if (Entity.turretEnabled) {
            this.animation.draw(graphics, this.layer, l, this.drawX, this.drawY, true);
        }
        this.renderer.render(graphics);
    }

    /**
     * Firing happens before update, so bullets spawned this tick are also updated in the same
     * tick.
     */
    public final void step(int n) {
        this.tryFire(n);
        this.renderer.update();
    }

    /**
     * The counter wraps to 0 when it reaches cycleLength, so it runs 1,2,3,4,5,0. Starting from 0,
     * it first equals fireFrame 2 on the second step, then again on steps 8, 14 and so on. It
     * keeps counting even when the phase is not 1 or turrets are disabled, so the rhythm never
     * resets.
     */
    private void tryFire(int n) {
        if (this.renderer == null) {
            return;
        }
        ++this.cycleCounter;
        if (this.cycleCounter >= this.cycleLength) {
            this.cycleCounter = 0;
        }
        if (this.cycleCounter == this.fireFrame && this.battlefield.phase == 1 && Entity.turretEnabled) {
            // positions and speeds are handed over in fixed point (12 fractional bits)
            switch (this.kind) {
                // Slots 0 and 1 of the table become facing and spread, slots 2 and 3 go unshifted
                // into colour and strength, and slots 4 to 6 become lifetime, delay and gap. aimX
                // and aimY land in scale and tint.
                case 0: {
                    this.configureShot(this.posX << 12, this.posY << 12, GameConfig.moveSpeedsA[0] << 12, GameConfig.moveSpeedsA[1] << 12, GameConfig.moveSpeedsA[2], GameConfig.moveSpeedsA[3], GameConfig.homingShots[0], GameConfig.moveSpeedsA[4] << 12, GameConfig.moveSpeedsA[5] << 12, GameConfig.moveSpeedsA[6] << 12, Entity.aimX << 12, Entity.aimY << 12);
                    break;
                }
                case 1: {
                    // Kind 1 reads moveSpeedsC and homingShots[2]. Kind 2 below reads moveSpeedsB
                    // and takes the shared Entity.turretHoming flag instead of a table entry.
                    this.configureShot(this.posX << 12, this.posY << 12, GameConfig.moveSpeedsC[0] << 12, GameConfig.moveSpeedsC[1] << 12, GameConfig.moveSpeedsC[2], GameConfig.moveSpeedsC[3], GameConfig.homingShots[2], GameConfig.moveSpeedsC[4] << 12, GameConfig.moveSpeedsC[5] << 12, GameConfig.moveSpeedsC[6] << 12, Entity.aimX << 12, Entity.aimY << 12);
                    break;
                }
                case 2: {
                    this.configureShot(this.posX << 12, this.posY << 12, GameConfig.moveSpeedsB[0] << 12, GameConfig.moveSpeedsB[1] << 12, GameConfig.moveSpeedsB[2], GameConfig.moveSpeedsB[3], Entity.turretHoming, GameConfig.moveSpeedsB[4] << 12, GameConfig.moveSpeedsB[5] << 12, GameConfig.moveSpeedsB[6] << 12, Entity.aimX << 12, Entity.aimY << 12);
                }
            }
            // The step argument n is passed through and selects the bullet pattern.
            this.spawnShots(n);
        }
    }

    /**
     * Copies the arguments into the fields in order. Callers pass positions and most speeds
     * already shifted, so these fields hold 12-bit fixed-point values until the next render.
     */
    private void configureShot(int n, int n2, int n3, int n4, int n5, int n6, boolean bl, int n7, int n8, int n9, int n10, int n11) {
        this.posX = n;
        this.posY = n2;
        this.facing = n3;
        this.spread = n4;
        this.colour = n5;
        this.strength = n6;
        this.mirrored = bl;
        this.lifetime = n7;
        this.delay = n8;
        this.gap = n9;
        this.scale = n10;
        this.tint = n11;
    }

    /**
     * n is the bullet count, 1 to 4; any other value spawns nothing. Every bullet gets the same
     * shared fields and differs only in x, facing and signed spread.
     */
    private void spawnShots(int n) {
        switch (n) {
            // One bullet with no sideways offset.
            case 1: {
                this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, 0, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                return;
            }
            // A mirrored pair at plus and minus the full spread.
            case 2: {
                this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, this.spread, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, -this.spread, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                return;
            }
            // Adds a middle bullet to the plus and minus spread pair. It has zero spread, and its
            // x and facing are raised by 8192, which is 2 in 12-bit fixed point. The three kind
            // branches are identical, so kind does not change this pattern.
            case 3: {
                switch (this.kind) {
                    case 0: {
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, this.spread, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX + 8192, this.posY, this.facing + 8192, 0, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, -this.spread, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        return;
                    }
                    case 1: {
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, this.spread, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX + 8192, this.posY, this.facing + 8192, 0, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, -this.spread, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        return;
                    }
                    case 2: {
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, this.spread, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX + 8192, this.posY, this.facing + 8192, 0, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, -this.spread, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                    }
                }
                return;
            }
            // The outer pair is at plus and minus three quarters of spread, and the inner pair is
            // at plus and minus one quarter, shifted by 8192 like the three-shot middle bullet.
            // With spread 4096, the outer pair gets 3*4096>>2 = 3072 and the inner pair 4096>>2 =
            // 1024. The negative values negate after the shift, so they mirror the positive ones
            // exactly.
            case 4: {
                switch (this.kind) {
                    case 0: {
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, 3 * this.spread >> 2, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX + 8192, this.posY, this.facing + 8192, this.spread >> 2, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX + 8192, this.posY, this.facing + 8192, -(this.spread >> 2), this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, -(3 * this.spread >> 2), this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        return;
                    }
                    case 1: {
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, 3 * this.spread >> 2, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX + 8192, this.posY, this.facing + 8192, this.spread >> 2, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX + 8192, this.posY, this.facing + 8192, -(this.spread >> 2), this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, -(3 * this.spread >> 2), this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        return;
                    }
                    case 2: {
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, 3 * this.spread >> 2, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX + 8192, this.posY, this.facing + 8192, this.spread >> 2, this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX + 8192, this.posY, this.facing + 8192, -(this.spread >> 2), this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                        this.renderer.spawn(this.stage, this.posX, this.posY, this.facing, -(3 * this.spread >> 2), this.variant, this.cycleLength, this.colour, this.strength, this.mirrored, this.lifetime, this.delay, this.gap, this.scale, this.tint, true);
                    }
                }
            }
        }
    }
}
