/*
 * Shifts the layout by a fraction of its own width or height through setTranslationX and
 * setTranslationY; for example, 0.5 on a 400 px wide view translates it by 200 px. A setter that
 * runs before layout, while the size is still 0, stores the fraction and registers a one-shot
 * pre-draw listener. That listener removes itself and calls the setter again.
 */
package com.melnovan.common.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SlidingFrameLayout extends FrameLayout {

    /**
     * These hold the last requested fractions, which the pre-draw listeners read, so the latest
     * value set is the one applied.
     */
    private float xFraction = 0.0f;
    private float yFraction = 0.0f;

    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;
    private ViewTreeObserver.OnPreDrawListener yPreDrawListener = null;

    public SlidingFrameLayout(Context context) {
        super(context);
    }

    public SlidingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setXFraction(float fraction) {
        this.xFraction = fraction;

        final int width = getWidth();
        // Only the first call made while the size is still 0 installs a listener; later calls made
        // before it runs just update the stored fraction.
        if (width == 0) {
            // not laid out yet: apply the fraction just before the first draw
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The field is cleared before the setter is called again, so a size that
                        // is still 0 registers a new listener.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        setXFraction(xFraction);
                        // Returning true lets the current draw proceed with the new translation.
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            setTranslationX(getWidth() * fraction);
        }
    }

    public float getXFraction() {
        return xFraction;
    }

    public void setYFraction(float fraction) {
        this.yFraction = fraction;

        final int height = getHeight();
        // Uses the same deferred scheme as setXFraction with its own listener, so X and Y can both
        // be pending.
        if (height == 0) {
            // not laid out yet: apply the fraction just before the first draw
            if (yPreDrawListener == null) {
                yPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(yPreDrawListener);
                        yPreDrawListener = null;
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(yPreDrawListener);
            }
        } else {
            setTranslationY(getHeight() * fraction);
        }
    }

    public float getYFraction() {
        return yFraction;
    }
}
