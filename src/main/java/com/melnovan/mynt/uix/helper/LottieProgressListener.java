/*
 * Drives a Lottie view's progress from a ValueAnimator, so the animator's timing and interpolation
 * set playback; a null view makes each update a no-op.
 */
package com.melnovan.mynt.uix.helper;

import android.animation.ValueAnimator;

import com.airbnb.lottie.LottieAnimationView;

public class LottieProgressListener implements ValueAnimator.AnimatorUpdateListener {

    private LottieAnimationView animationView;

    public LottieProgressListener(LottieAnimationView animationView) {
        this.animationView = animationView;
    }

    @Override
    public synchronized void onAnimationUpdate(ValueAnimator animation) {
        if (animationView != null) {
            // The animator must produce Float values, such as one built with ofFloat(0f, 1f).
            float value = (Float) animation.getAnimatedValue();
            animationView.setProgress(value);
        }
    }
}
