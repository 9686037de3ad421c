/*
 * Base class for custom views with helpers for thread-aware redraws, dp conversion, clamping
 * Comparable values and linear interpolation.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.FloatRange;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public abstract class BaseView extends View {

	public BaseView(Context context) {
		super(context);
	}

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * -1 << 31 equals Integer.MIN_VALUE, -2147483648.
	 */
	public static final int DEF_VALUE = -1 << 31;

	public void doInvalidate() {
		// invalidate may only be called on the main thread, so other threads use postInvalidate to
		// queue the redraw there.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	/**
	 * Converts density-independent pixels to pixels through the display metrics, so 10 dp on a
	 * density of 2 gives 20.
	 */
	public static float dip2px(Context context, float dpValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpValue, context.getResources().getDisplayMetrics());
	}

	/**
	 * @return src <= corner
	 */
	public static <T extends Comparable> T ceil(T src, T corner) {
		// Returns the smaller of the two, with src on a tie.
		return src.compareTo(corner) <= 0 ? src : corner;
	}

	/**
	 * @return src >= floor
	 */
	public static <T extends Comparable> T floor(T src, T floor) {
		// Returns the larger of the two, with src on a tie.
		return src.compareTo(floor) >= 0 ? src : floor;
	}

	/**
	 * Values below floor return floor; otherwise the result is at most corner.
	 */
	public static <T extends Comparable> T range(T src, T floor, T corner) {
		if (src.compareTo(floor) < 0) {
			return floor;
		}
		return ceil(src, corner);
	}

	public static int getValue(int from, int to, @FloatRange(from = 0.0, to = 1.0) float factor) {
		// Linear interpolation whose int result truncates toward zero: from 10 to 20 at 0.25 gives
		// 12.5, then 12.
		return (int) (from + (to - from) * factor);
	}

	public static float getValue(float from, float to, @FloatRange(from = 0.0, to = 1.0) float factor) {
		return from + (to - from) * factor;
	}

	public static double getValue(double from, double to, @FloatRange(from = 0.0, to = 1.0) double factor) {
		return from + (to - from) * factor;
	}

}
