/*
 * Draws a battery icon: a rounded outline, a terminal cap on the right, and an inner bar whose
 * length follows a 0..1 charge level. The colors and the low threshold come from styled attributes
 * in init. setElectricity and setLowElectricityLimit accept only values from 0 to 1 and then
 * redraw.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.melnovan.mynt.R;

public class BatteryView extends BaseView {
	private int mBatteryColor;
	private int mLowElectricityColor;
	private int mNormalElectricityColor;

	private float mElectricity;
	private float mLowElectricityLimit;

	private final Path mBatteryFramePath = new Path();

	private final Paint mPaint = new Paint();

	public BatteryView(Context context) {
		super(context);
		init(null, 0);
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public BatteryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Attributes are read by index 0 to 3 of the BatteryView styleable, with a default for each
	 * when it is absent.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.BatteryView, defStyle, 0);

		mBatteryColor = a.getColor(
				0,
				0xffffffff);

		mLowElectricityColor = a.getColor(
				1,
				0xfff33833);

		mNormalElectricityColor = a.getColor(
				2,
				0xff88fc41);

		mLowElectricityLimit = a.getFloat(3,
				0.2f);

		// The TypedArray must be recycled after reading, and no attribute is read after this
		// point.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final float size0 = getWidth();
		final float size1 = getHeight();

		// Every size scales with the view: stroke is 5% of the height, the body ends at 95% of the
		// width, the cap is 35% of the height and the corner box is 20% of the width.
		final float strokeWidth = size1 * 0.05f;
		final float focus0 = size0 * 0.95f;
		final float capHeight = size1 * 0.35f;
		final float cornerSize = size0 * 0.2f;

		// One corner box is moved with offsetTo to each corner in turn, so the four 90-degree arcs
		// and the lines between them trace the outline clockwise from the left edge.
		RectF rectF = new RectF(strokeWidth / 2, strokeWidth / 2, (int) cornerSize, (int) cornerSize);
		mBatteryFramePath.reset();
		mBatteryFramePath.moveTo(strokeWidth / 2, cornerSize);
		mBatteryFramePath.arcTo(rectF, 180, 90, false);

		mBatteryFramePath.lineTo(focus0 - cornerSize, strokeWidth / 2);
		rectF.offsetTo(focus0 - cornerSize, strokeWidth / 2);
		mBatteryFramePath.arcTo(rectF, 270, 90, false);

		mBatteryFramePath.lineTo(focus0 - strokeWidth / 2, size1 - cornerSize);
		rectF.offsetTo(focus0 - cornerSize, size1 - cornerSize);
		mBatteryFramePath.arcTo(rectF, 0, 90, false);

		mBatteryFramePath.lineTo(cornerSize, size1 - strokeWidth / 2);
		rectF.offsetTo(strokeWidth / 2, size1 - cornerSize);
		mBatteryFramePath.arcTo(rectF, 90, 90, false);
		mBatteryFramePath.close();

		mPaint.setColor(mBatteryColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(strokeWidth);
		canvas.drawPath(mBatteryFramePath, mPaint);

		// reset clears the stroke settings before the filled cap and bar are drawn.
		mPaint.reset();
		mPaint.setColor(mBatteryColor);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		canvas.drawRect(focus0, size1 / 2 - capHeight / 2, size0, size1 / 2 + capHeight / 2, mPaint);

		// The bar is inset by two strokes on every side; at width 100, height 40 and level 0.5 the
		// stroke is 2, the inner width is 95 - 8 = 87, and the bar runs from x 4 to 47.5 and from
		// y 4 to 36.
		final float innerWidth = focus0 - 2 * strokeWidth - 2 * strokeWidth;
		final float fillWidth = innerWidth * mElectricity;
		final float inset = strokeWidth + strokeWidth;
		// A level equal to the limit already counts as normal, so 0.2 against the default 0.2 is
		// drawn in the normal color.
		mPaint.setColor(mElectricity >= mLowElectricityLimit ? mNormalElectricityColor : mLowElectricityColor);
		canvas.drawRect(inset, inset, inset + fillWidth, size1 - strokeWidth - strokeWidth, mPaint);
	}

	public void setElectricity(float electricity) {
		// A value outside 0 to 1 is ignored and the previous level is kept, so 45 instead of 0.45
		// changes nothing; the level starts at 0 until set.
		if (electricity >= 0 && electricity <= 1f) {
			mElectricity = electricity;
			doInvalidate();
		}
	}

	public float getElectricity() {
		return mElectricity;
	}

	public void setLowElectricityLimit(float limit) {
		if (limit >= 0 && limit <= 1f) {
			mLowElectricityLimit = limit;
			doInvalidate();
		}
	}

	public float getLowElectricityLimit() {
		return mLowElectricityLimit;
	}

}
