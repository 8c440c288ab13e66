/*
 * Runs a moving unit that moves in fixed point with 12 fraction bits (pixels are pos >> 12). It
 * damages either actors or the player on overlap, then plays attackAnim until it ends and goes
 * idle. configure loads its state but leaves idle untouched, so a caller must clear idle before
 * update or draw do anything. Each update advances the position, refreshes the shared hitBox,
 * checks hits, and deactivates the unit once it leaves the 176x208 view.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class Unit implements AudioSource {
	public int posX = 0x0;
	public int posY = 0x0;
	public int stepX = 0x0;
	public int stepY = 0x0;
	public int moveDelay = 0;
	public int moveInterval = 0;
	public boolean snapToTarget = false;
	public int nextStepX = 0;
	public int nextStepY = 0;
	public boolean attacking = false;
	/**
	 * One rect reused for the unit's life and rewritten in place by updateHitBox, so callers see
	 * it change.
	 */
	public Rect hitBox = new Rect(0, 0, 10, 10);
	public int damage = 0;
	public boolean idle = true;
	public boolean exploding = false;
	public SpriteSheet map;
	public Animator walkAnim;
	public Animator attackAnim;
	public int frame = 0;
	public int type = 0;
	public BattleScene world;
	public int stepCounter = 0;
	public int pathIndex = 0;
	private int targetX = 0;
	private int targetY = 0;
	/**
	 * Passed as the magnitude argument to MathUtil.polarX and polarY; the exact value 0xfffff000
	 * instead selects the preset nextStep on the delay tick.
	 */
	private int pathMode = 0xa;

	public Unit(SpriteSheet sheet) {
		this.map = sheet;
		this.exploding = false;
		this.walkAnim = new Animator(this.map);
		this.attackAnim = new Animator(BattleScene.bombAnim);
	}

	/**
	 * Resets stepCounter and pathIndex so the step schedule restarts from tick 0.
	 */
	public final void configure(int frame, int posX, int posY, int stepX, int stepY,
			int damage, boolean attacking, int type, int moveDelay, int moveInterval,
			boolean snapToTarget, int nextStepX, int nextStepY, int pathMode,
			int targetX, int targetY, BattleScene world, boolean exploding) {
		this.frame = frame;
		this.posX = posX;
		this.posY = posY;
		this.stepX = stepX;
		this.stepY = stepY;
		this.damage = damage;
		this.attacking = attacking;
		this.type = type;
		this.moveDelay = moveDelay;
		this.moveInterval = moveInterval;
		this.snapToTarget = snapToTarget;
		this.nextStepX = nextStepX;
		this.nextStepY = nextStepY;
		this.pathMode = pathMode;
		this.targetX = targetX;
		this.targetY = targetY;
		this.world = world;
		this.stepCounter = 0;
		this.pathIndex = 0;
		this.exploding = exploding;
	}

	/**
	 * While exploding the unit stops moving. Once attackAnim reports lastResult -1 it goes idle,
	 * and the off-screen check then uses the hitbox refreshed earlier in this tick.
	 */
	public final void update() {
		if (this.idle) return;
		if (this.exploding && this.attackAnim.lastResult == -1) {
			this.idle = true;
			this.exploding = false;
		}
		if (!this.exploding) {
			advance(this.moveDelay, this.snapToTarget);
		}
		updateHitBox();

		seekTarget();

		if (isOffScreen()) {
			this.exploding = false;
			this.idle = true;
		}
	}

	/**
	 * Units with attacking set hit actors, and other units hit only the player. The exploding
	 * check stops one unit from dealing damage on every frame of its explosion.
	 */
	private void seekTarget() {
		if (this.attacking) {
			for (int i = 0; i < BattleScene.actorCount; i++) {
				// Actors in phase 18 or 6 redirect the target to x = 216 + viewX and to the
				// player's vertical middle in map coordinates, converted to fixed point.
				if (BattleScene.actors[i].phase == 18 ||
						BattleScene.actors[i].phase == 6) {
					this.targetX = (216 + ScrollingTileMap.viewX) << 0xc;
					this.targetY = (BattleScene.player.getFootScreenY() + ScrollingTileMap.viewY
							- (BattleScene.player.getBounds().height >> 1)) << 0xc;
					continue;
				}
				// Only the first overlapping actor of kind 1, 12 or 3 is hit, since the method
				// returns right after.
				if ((BattleScene.actors[i].kind == 1
						|| BattleScene.actors[i].kind == 12
						|| BattleScene.actors[i].kind == 3)
						&& updateHitBox().intersects(BattleScene.actors[i].getBounds())
						&& !this.exploding) {
					Entity.inputLocked = false;
					BattleScene.actors[i].takeHit(this.damage);
					this.exploding = true;
					this.attackAnim.reset();
					return;
				}
			}
			return;
		}
		if (updateHitBox().intersects(BattleScene.player.getBounds()) && !this.exploding) {
			BattleScene.player.takeHit(this.damage);
			this.exploding = true;
			this.attackAnim.reset();
		}
	}

	/**
	 * Adds the current walk frame's offset and size from secondaryRects to the pixel position;
	 * while idle the previous rect is returned unchanged.
	 */
	private Rect updateHitBox() {
		if (!this.idle) {
			this.hitBox.set(
					(this.posX >> 0xc) + this.map.secondaryRects[this.walkAnim.frame][0],
					(this.posY >> 0xc) + this.map.secondaryRects[this.walkAnim.frame][1],
					this.map.secondaryRects[this.walkAnim.frame][2],
					this.map.secondaryRects[this.walkAnim.frame][3]);
		}
		return this.hitBox;
	}

	/**
	 * A moveDelay of -1 turns off all step changes, and the current step is then applied forever.
	 * Without snapToTarget a change happens only on the exact tick stepCounter equals moveDelay,
	 * while with it recomputePath runs every tick and does its own scheduling.
	 */
	private void advance(int moveDelay, boolean snapToTarget) {
		if (moveDelay != -1) {
			this.stepCounter++;
			if (!snapToTarget) {
				if (this.stepCounter == moveDelay) {
					if (this.attacking) {
						setStep(this.nextStepX, this.nextStepY);
					} else if (this.pathMode == 0xfffff000) {
						setStep(this.nextStepX, this.nextStepY);
					} else {
						recomputePath();
					}
				}
			} else {
				recomputePath();
			}
		}
		this.posX += this.stepX;
		this.posY += this.stepY;
	}

	private void setStep(int stepX, int stepY) {
		this.stepX = stepX;
		this.stepY = stepY;
	}

	/**
	 * Re-aims at ticks moveDelay + moveInterval * pathIndex, e.g. delay 10 and interval 5 give
	 * ticks 10, 15, 20. With moveInterval 0 only tick 10 matches.
	 */
	private void recomputePath() {
		if (this.stepCounter == moveDelay + moveInterval * this.pathIndex) {
			this.pathIndex++;
			if (Entity.useLiveTarget && this.attacking) {
				// With a live target, coordinates come from the chosen actor's state slots and are
				// shifted into fixed point.
				this.targetX = BattleScene.actors[Entity.targetIndex].state[0x11] << 0xc;
				this.targetY = BattleScene.actors[Entity.targetIndex].state[0x12] << 0xc;
			}
			int[] stepVec = computeStep(this.posX, this.posY, this.targetX, this.targetY, this.pathMode);
			this.stepX = stepVec[0];
			this.stepY = stepVec[1];
		}
	}

	/**
	 * The direction comes from angleOf on the fixed-point delta, and both components then come
	 * from mode at that angle.
	 */
	private static int[] computeStep(int x0, int y0, int x1, int y1, int mode) {
		int[] step = new int[]{1, 1};
		int angle = MathUtil.angleOf(x1 - x0, y1 - y0);
		int dx = MathUtil.polarX(mode, angle);
		int dy = MathUtil.polarY(mode, angle);
		step[0] = dx;
		step[1] = dy;
		return step;
	}

	/**
	 * Counts as off-screen once the pixel position is more than one hitbox width or height beyond
	 * the view edges.
	 */
	private boolean isOffScreen() {
		if (this.posX >> 0xc < ScrollingTileMap.viewX - this.hitBox.width
				|| this.posX >> 0xc > ScrollingTileMap.viewX + 0xb0 + this.hitBox.width
				|| this.posY >> 0xc < ScrollingTileMap.viewY - this.hitBox.height
				|| this.posY >> 0xc > ScrollingTileMap.viewY + 0xd0 + this.hitBox.height) {
			return true;
		}
		return false;
	}

	public final void draw(Graphics g) {
		// The clip is set before the idle check, so even idle units reset it; explosions always
		// use sequence 0.
		g.setClip(0, 0, 0xb0, 0xd0);
		long tc = BattleScene.getPlayTime();
		if (this.idle) return;
		if (this.exploding) {
			this.attackAnim.draw(g, 0, tc,
					(this.posX >> 0xc) - ScrollingTileMap.viewX,
					(this.posY >> 0xc) - ScrollingTileMap.viewY,
					false);
		} else {
			this.walkAnim.draw(g, this.frame, tc,
					(this.posX >> 0xc) - ScrollingTileMap.viewX,
					(this.posY >> 0xc) - ScrollingTileMap.viewY,
					true);
		}
	}
}
