/*
 * Static helpers that start view-animation effects on Views (press shrink and bounce, vertical
 * reveal or collapse, rotation) or return reusable Animation sets. RotateAnimator is a
 * ValueAnimator-driven continuous spin that remembers its angle so a later start resumes from
 * there. Every scale and rotation here pivots on the view's centre, except animateVisibility,
 * which scales from the top edge. Most effects set fillAfter so their end state stays after they
 * finish.
 */
package com.melnovan.mynt.util;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class ViewAnimations {

	public static void attachPressEffect(View v) {
		attachPressEffect(v, null);
	}
	
	/**
	 * Replaces any OnTouchListener already on v; the click listener is called from ACTION_UP
	 * instead of through the view's own click handling.
	 */
	public static void attachPressEffect(final View v, final View.OnClickListener listener) {
		v.clearAnimation();
		v.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					ScaleAnimation scale = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					scale.setFillAfter(true);
					scale.setDuration(100);
					v.startAnimation(scale);
					// Returning true on DOWN is what keeps the later UP and CANCEL events of the
					// gesture coming to this listener.
					return true;
				}
				case MotionEvent.ACTION_UP:
					// The bounce starts from 0.9, where the press shrink stopped, so the size does
					// not jump.
					v.startAnimation(clickBounceAnimation());
					if (listener != null) {
						listener.onClick(view);
					}
					return true;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture snaps back to full size with no bounce and no click.
					v.clearAnimation();
					return false;
				default:
					return false;
				}
			}
		});
	}
	
	public static void animateVisibility(final View v, boolean visible, int duration) {
		ScaleAnimation scale;
		if (visible) {
			scale = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
			        ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
			// The view becomes visible before the reveal starts so the growing scale can be drawn.
			v.setVisibility(View.VISIBLE);
		} else {
			scale = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
			        ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
			scale.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// GONE is set only after the collapse has played, so the shrink stays visible
					// until it finishes.
					v.setVisibility(View.GONE);
				}
			});
		}
		scale.setFillAfter(true);
		scale.setDuration(duration);
		v.startAnimation(scale);
	}
	
	/**
	 * Three 100 ms steps are chained by start offsets 0, 100 and 200: 0.9 to 1.05, 1.05 to 0.95,
	 * then 0.95 to 1.0, 300 ms in all. Passing false to AnimationSet lets each child keep its own
	 * interpolator.
	 */
	public static Animation clickBounceAnimation() {
		final ScaleAnimation scaleLarge = new ScaleAnimation(0.9f, 1.05f, 0.9f, 1.05f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleLarge.setFillAfter(true);
		scaleLarge.setDuration(100);

		final ScaleAnimation scaleSmall = new ScaleAnimation(1.05f, 0.95f, 1.05f, 0.95f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleSmall.setFillAfter(true);
		scaleSmall.setDuration(100);
		scaleSmall.setStartOffset(100);
		
		final ScaleAnimation scaleReset = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleReset.setFillAfter(true);
		scaleReset.setDuration(100);
		scaleReset.setStartOffset(200);
		
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(scaleLarge);
		animationSet.addAnimation(scaleSmall);
		animationSet.addAnimation(scaleReset);
		
		return animationSet;
	}
	
	public static void rotate(final View v, float from, float to) {
		RotateAnimation rotate = new RotateAnimation(
		        from,
		        to,
		        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(200);
		rotate.setFillAfter(true);
		v.startAnimation(rotate);
	}
	
	public static Animation popInAnimation() {
		AnimationSet animationSet = new AnimationSet(false);
		
		ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animationSet.addAnimation(scale);
		
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		animationSet.addAnimation(alpha);

		// The set's duration is applied to both children, so scale and fade run together over 300
		// ms.
		animationSet.setDuration(300);
		
		return animationSet;
	}
	
	public static Animation popOutAnimation() {
		AnimationSet animationSet = new AnimationSet(false);

		ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animationSet.addAnimation(scale);

		// Fades only to half opacity while the scale shrinks to zero.
		AlphaAnimation alpha = new AlphaAnimation(1, 0.5f);
		animationSet.addAnimation(alpha);
		
		animationSet.setDuration(300);
		
		return animationSet;
	}
	
	/**
	 * The fade runs alongside a 0 to 1.05 scale over 0–300 ms, then 1.05 to 0.95 over 300–400 ms
	 * and 0.95 to 1.0 over 400–500 ms.
	 */
	public static Animation fadeInBounceAnimation() {
		final AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
		alpha.setDuration(300);
		final ScaleAnimation scaleLarge = new ScaleAnimation(0.0f, 1.05f, 0.0f, 1.05f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleLarge.setFillAfter(true);
		scaleLarge.setDuration(300);

		final ScaleAnimation scaleSmall = new ScaleAnimation(1.05f, 0.95f, 1.05f, 0.95f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleSmall.setFillAfter(true);
		scaleSmall.setDuration(100);
		scaleSmall.setStartOffset(300);
		
		final ScaleAnimation scaleReset = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleReset.setFillAfter(true);
		scaleReset.setDuration(100);
		scaleReset.setStartOffset(400);
		
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(alpha);
		animationSet.addAnimation(scaleLarge);
		animationSet.addAnimation(scaleSmall);
		animationSet.addAnimation(scaleReset);
		
		return animationSet;
	}
	
	public static class RotateAnimator {
		
		private View view;
		private ValueAnimator animator;
		
		/**
		 * Last rotation written by the update listener; a restart begins from it.
		 */
		private float angle = 0f;
		/**
		 * Default is one full turn every 6 seconds.
		 */
		private long duration = 6 * 1000;
		
		public RotateAnimator() {
		}

		public RotateAnimator(View view) {
			setView(view);
		}

		public View getView() {
			return view;
		}

		public void setView(View view) {
			this.view = view;
		}

		/**
		 * Only read when the animator is first built, so a change after the first start does not
		 * reach the running animator until reset.
		 */
		public void setDuration(long duration) {
			this.duration = duration;
		}
		
		public void start() {
			start(view);
		}

		public void start(final View target) {
			if (target == null) {
				return;
			}
			if (animator != null) {
				// Resuming continues a full turn from the saved angle: stopped at 90 it runs 90 to
				// 450, which matches 0 to 360 on screen.
				animator.setFloatValues(angle, angle + 360);
				animator.start();
			} else {
				ValueAnimator newAnimator = ValueAnimator.ofFloat(0, 360);
				// The listener captures the target of this first start; later start calls with
				// another view keep rotating this one while the animator exists.
				newAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (Float) animation.getAnimatedValue();
						target.setRotation(value);
						angle = value;
					}
				});
				// A null interpolator makes the ValueAnimator move linearly, so the spin speed
				// stays constant.
				newAnimator.setInterpolator(null);
				newAnimator.setDuration(duration);
				newAnimator.setRepeatCount(ValueAnimator.INFINITE);
				newAnimator.start();
				animator = newAnimator;
			}
		}
		
		public void stop() {
			stop(view);
		}

		public void stop(final View target) {
			if (animator != null) {
				// Cancelling leaves the view at its current rotation, and angle keeps that value
				// for resuming.
				animator.cancel();
			}
		}
		
		public void reset() {
			reset(view);
		}
		
		public void reset(final View target) {
			angle = 0;
			if (target != null) {
				target.setRotation(angle);
			}
			if (animator != null) {
				// Dropping the animator makes the next start build a fresh one with the current
				// duration and target.
				animator.end();
				animator = null;
			}
		}
	}
}
