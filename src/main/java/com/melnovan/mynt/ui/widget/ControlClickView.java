/*
 * Draws a round control button whose look is picked by a style and a state. It paints a background
 * disc, then one, two or three rings, a solid disc, or a ring beside a solid disc. For pressed or
 * disabled states an optional plus sign goes on top. Sizes, colours, style and state come from
 * attributes. State colours are pushed into the four paints on every draw, and drawing waits until
 * a layout pass has stored the centre; clickValue and setValue are plain values held for callers.
 */
package com.melnovan.mynt.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.melnovan.mynt.R;

public class ControlClickView extends View {
	public static final int STATE_NORMAL = 1;
	public static final int STATE_PRESSED = 2;
	public static final int STATE_DISABLED = 3;
	
	private int style = 1;
	private int state = STATE_NORMAL;
	
	private static final int STYLE_SINGLE = 1;
	private static final int STYLE_DOUBLE = 2;
	private static final int STYLE_TRIPLE = 3;
	private static final int STYLE_SOLID = 4;
	private static final int STYLE_SOLID_PAIR = 5;
	private int clickValue = -1;

	private Paint bgPaint;
	private Paint ringPaint;
	private Paint solidPaint;
	private Paint iconPaint;
	
	private int radius;
	private int normalBgColor;
	private int pressedBgColor;
	private int disabledBgColor; 
	private int ringRadius;
	private int ringWidth;
	private int ringSpacing;
	private int normalRingColor;
	private int pressedRingColor;
	private int disabledRingColor;
	
	private int normalSolidColor;
	private int pressedSolidColor;
	private int disabledSolidColor; 
	
	private int pressedIconColor;
	private int disabledIconColor;
	
	private int iconSize;
	private boolean showAddIcon;
	Point center;
	boolean ready;
	private boolean setValue;
	
	/**
	 * This constructor reads no attributes and never calls initPaints, so no layout listener is
	 * added, ready stays false and onDraw paints nothing.
	 */
	public ControlClickView(Context context) {
		super(context);
	}
	
	public ControlClickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ControlClickView, defStyle, 0);
		radius = a.getDimensionPixelSize(0, 0);
		
		normalBgColor = a.getColor(1, 0);
		pressedBgColor = a.getColor(2, 0);
		disabledBgColor = a.getColor(3, 0);
		
		ringRadius = a.getDimensionPixelSize(4, 0);
		ringWidth = a.getDimensionPixelSize(5, 0);
		ringSpacing = a.getDimensionPixelSize(6, 0);
		
		normalRingColor = a.getColor(7, 0);
		pressedRingColor = a.getColor(8, 0);
		disabledRingColor = a.getColor(9, 0);
		
		// Solid colours come from indices 12, 11 and 10 for normal, pressed and disabled
		// respectively.
		normalSolidColor = a.getColor(12, 0);
		pressedSolidColor = a.getColor(11, 0);
		disabledSolidColor = a.getColor(10, 0);
		
		pressedIconColor = a.getColor(15, 0);
		disabledIconColor = a.getColor(16, 0);
		
		iconSize = a.getDimensionPixelSize(13, 0);
		
		showAddIcon = a.getBoolean(14, true);
		// Style defaults to a single ring and state to normal; values outside the listed constants
		// are stored as they are.
		style = a.getInt(17, STYLE_SINGLE);
		state = a.getInt(18, STATE_NORMAL);
		a.recycle();
		initPaints();
	}
	
	
	
	public boolean isSetValue() {
		return setValue;
	}



	public void setSetValue(boolean setValue) {
		this.setValue = setValue;
	}



	public ControlClickView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initPaints() {
		
		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.FILL);
		
		bgPaint.setAntiAlias(true);//去锯齿
		
		
		ringPaint = new Paint();
		ringPaint.setStyle(Paint.Style.STROKE);
		// Ring and icon strokes both use ringWidth, so initPaints has to run after the attributes
		// are read.
		ringPaint.setStrokeWidth(ringWidth); //设置画笔宽度
		
		bgPaint.setAntiAlias(true);//去锯齿
		
		solidPaint = new Paint();
		solidPaint.setStyle(Paint.Style.FILL);

		bgPaint.setAntiAlias(true);//去锯齿
		
		iconPaint = new Paint();
		iconPaint.setStyle(Paint.Style.STROKE);
		iconPaint.setStrokeWidth(ringWidth);
		bgPaint.setAntiAlias(true);//去锯齿
		applyStateColors();
		addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Centre in the view's own coordinates, using integer halves: a 101 px wide view
				// gives x 50.
				center = new Point((right-left)/2,(bottom-top)/2);
				ready = true;
			}
		});
	}

	public void setClickValue(int v) {
		this.clickValue = v;
	}

	public int getClickValue() {
		return this.clickValue;
	}
	
	/**
	 * The new state's colours are applied in onDraw, so invalidating is enough to show them.
	 */
	public void setState(int s) {
		this.state = s;
		invalidate();
	}
	
	public void setShowAddIcon(boolean show) {
		this.showAddIcon = show;
		invalidate();
	}

	public int getState() {
		return this.state;
	}
	
	/**
	 * Normal makes the icon paint transparent; an unknown state leaves the previous colours in
	 * place.
	 */
	private void applyStateColors() {
		switch(state) {
		case STATE_NORMAL:
			bgPaint.setColor(normalBgColor);
			ringPaint.setColor(normalRingColor);
			solidPaint.setColor(normalSolidColor);
			iconPaint.setColor(0);
			break;
		case STATE_PRESSED:
			bgPaint.setColor(pressedBgColor);
			ringPaint.setColor(pressedRingColor);
			solidPaint.setColor(pressedSolidColor);
			iconPaint.setColor(pressedIconColor);
			break;
		case STATE_DISABLED:
			bgPaint.setColor(disabledBgColor);
			ringPaint.setColor(disabledRingColor);
			solidPaint.setColor(disabledSolidColor);
			iconPaint.setColor(disabledIconColor);
			break;
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (ready) {
			applyStateColors();
			canvas.drawCircle(center.x, center.y, radius, bgPaint);
			// An unknown style draws the background disc only.
			switch (style) {
				case STYLE_SINGLE:
					drawSingle(canvas);
					break;
				case STYLE_DOUBLE:
					drawDouble(canvas);
					break;
				case STYLE_TRIPLE:
					drawTriple(canvas);
					break;
				case STYLE_SOLID:
					drawSolid(canvas);
					break;
				case STYLE_SOLID_PAIR:
					drawRingAndSolid(canvas);
					break;
			}
			if (showAddIcon) {
				switch(state) {
					case STATE_DISABLED: 
						//disabled also draws the icon, falls through
					case STATE_PRESSED:
						//draw icon
						float half = iconSize/2;
						canvas.drawLine(center.x - half, center.y, center.x + half, center.y, iconPaint);
						canvas.drawLine(center.x, center.y - half, center.x, center.y + half, iconPaint);
						break;
				}
			}
		}
		
	}

	
	private void drawSingle(Canvas canvas) {
		canvas.drawCircle(center.x, center.y, ringRadius, ringPaint);
	}
	
	/**
	 * Places two rings side by side about the centre; with centre x 100, ringRadius 20, ringWidth
	 * 4 and ringSpacing 10, the centres land at 71 and 129.
	 */
	private void drawDouble(Canvas canvas) {
		float dl = center.x - ringRadius - ringWidth - ringSpacing/2;
		float dr = center.x + ringRadius + ringWidth + ringSpacing/2;
		canvas.drawCircle(dl, center.y, ringRadius, ringPaint);
		canvas.drawCircle(dr, center.y, ringRadius, ringPaint);
	}
	
	/**
	 * The outer rings sit 2*ringRadius + ringSpacing + ringWidth from the middle one; with the
	 * same numbers that is 54, giving centres at 46, 100 and 154.
	 */
	private void drawTriple(Canvas canvas) {
		float dl = center.x - ringRadius*2 - ringSpacing - ringWidth;
		float dr = center.x + ringRadius*2 + ringSpacing + ringWidth;
		canvas.drawCircle(dl, center.y, ringRadius, ringPaint);
		canvas.drawCircle(center.x, center.y, ringRadius, ringPaint);
		canvas.drawCircle(dr, center.y, ringRadius, ringPaint);
	}
	
	private void drawSolid(Canvas canvas) {
        canvas.drawCircle(center.x, center.y, ringRadius, solidPaint);
	}
	
	/**
	 * Uses the same two positions as drawDouble, with a ring on the left and a solid disc on the
	 * right.
	 */
	private void drawRingAndSolid(Canvas canvas) {
		float dl = center.x - ringRadius - ringWidth - ringSpacing/2;
		float dr = center.x + ringRadius + ringWidth + ringSpacing/2;
		canvas.drawCircle(dl, center.y, ringRadius, ringPaint);
		canvas.drawCircle(dr, center.y, ringRadius, solidPaint);
	}
	
}
