/*
 * Stand-in for ShowcaseView's AnimationUtils (com.github.espiandev.showcaseview.anim): not the real
 * library. No registry serves it, so this small replacement was written from this app's calls only
 * (the landing page's hand gesture). It uses nineoldandroids, which the app already depends on.
 */
package com.github.espiandev.showcaseview.anim;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

public class AnimationUtils {

	private static final long FADE_DURATION = 300;
	private static final long MOVE_DURATION = 1000;

	/** Told once when a movement animation has run to its end. */
	public interface AnimationEndListener {
		void onAnimationEnd();
	}

	/**
	 * The view fades in at (x + offsetStartX, y + offsetStartY), moves to (x + offsetEndX,
	 * y + offsetEndY) and fades out; the listener is called afterwards from the animation loop,
	 * never from start() itself.
	 */
	public static AnimatorSet createMovementAnimation(View view, float x, float y,
			float offsetStartX, float offsetStartY, float offsetEndX, float offsetEndY,
			final AnimationEndListener listener) {
		// Startzustand: unsichtbar am Startpunkt
		ViewHelper.setAlpha(view, 0f);
		ViewHelper.setTranslationX(view, x + offsetStartX);
		ViewHelper.setTranslationY(view, y + offsetStartY);

		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
		fadeIn.setDuration(FADE_DURATION);
		AnimatorSet move = new AnimatorSet();
		move.playTogether(
				ObjectAnimator.ofFloat(view, "translationX", x + offsetStartX, x + offsetEndX),
				ObjectAnimator.ofFloat(view, "translationY", y + offsetStartY, y + offsetEndY));
		move.setDuration(MOVE_DURATION);
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
		fadeOut.setDuration(FADE_DURATION);

		AnimatorSet set = new AnimatorSet();
		set.playSequentially(fadeIn, move, fadeOut);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				listener.onAnimationEnd();
			}
		});
		return set;
	}
}
