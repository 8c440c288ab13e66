/*
 * Plays a SpriteSheet slot over time: the first call that draws records the start time, and later
 * calls draw the frame for the time elapsed since then. A -1 result from a repeating draw clears
 * the start, so the next call begins again at zero.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Animator {

	public static int UNSET = -1;

	public SpriteSheet animation;

	public int slot;
	public int frame;
	public int lastResult;

	private long startTime;

	public Animator(SpriteSheet animation) {
		this.animation = animation;
		startTime = UNSET;
	}

	/**
	 * Takes only the sheet, with the timing unset.
	 */
	public Animator(Animator copy) {
		animation = copy.animation;
		startTime = UNSET;
	}

	public final int draw(Graphics g, int slot, long time, int x, int y, boolean repeat) {

		// A slot of -1 returns -1 without drawing or starting the clock.
		if (slot != -1)
			return draw(g, slot, time, x, y, Sprite.TRANS_NONE, repeat);
		else
			return -1;
	}

	public final int draw(Graphics g, int slot, long time, int x, int y, int trans, boolean repeat) {
		if (startTime == UNSET)
			startTime = time;

		this.slot = slot;

		// format 5 holds full animations, other formats single frames
		if (animation.format == 5) {
			frame = animation.findFrameIndex(slot, time - startTime, repeat);

			lastResult = animation.drawAnimation(g, slot, time - startTime, x, y, trans, repeat);
		} else {
			frame = animation.getFrameBlock(slot, time - startTime, repeat);

			int combinedTrans = SpriteSheet.mapTransform(animation.frameFlags[slot]);

			// XOR joins the caller's transform with the slot's own flags.
			lastResult = animation.drawFrame(g, frame, x, y, trans ^ combinedTrans);
		}

		if (lastResult == -1 && repeat)
			reset();

		return lastResult;

	}

	public final void reset() {
		startTime = UNSET;
	}

	public final int frameCount(int slot) {
		return animation.getSequenceLength(slot);
	}
}
