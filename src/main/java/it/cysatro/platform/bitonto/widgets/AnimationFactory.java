/*
 * A pair of horizontal scale animations makes a ViewAnimator look like a card turning. Each half
 * lasts HALF_DURATION ms and the second starts when the first ends, so a full flip takes 400 ms.
 */
package it.cysatro.platform.bitonto.widgets;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

/** Card-like flip between the children of a ViewAnimator. */
public class AnimationFactory {

	private static final int HALF_DURATION = 200;

	/** RIGHT_LEFT: the shown child folds away and the new one unfolds in its place. */
	public enum FlipDirection {
		RIGHT_LEFT
	}

	/**
	 * Shows the child at index at once (getDisplayedChild changes now); the flip is the in/out
	 * animation of the change: the old child shrinks to a line, then the new one grows from it.
	 */
	public static void flipTransition(ViewAnimator animator, FlipDirection dir, int index) {
		// X goes from 1 to 0 while Y stays at 1, pivoted on the centre, so the child narrows to a
		// vertical line.
		Animation out = new ScaleAnimation(1f, 0f, 1f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		out.setDuration(HALF_DURATION);
		Animation in = new ScaleAnimation(0f, 1f, 1f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		in.setDuration(HALF_DURATION);
		// The offset makes the new child start growing only after the old one has fully shrunk.
		in.setStartOffset(HALF_DURATION);
		animator.setOutAnimation(out);
		animator.setInAnimation(in);
		animator.setDisplayedChild(index);
	}
}
