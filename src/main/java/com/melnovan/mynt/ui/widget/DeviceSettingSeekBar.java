/*
 * A seek bar that can draw two or three circular markers across its track, coloured by a selected
 * position from 0 to 2. Attributes give the marker radius, the two colours and whether a centre
 * marker is drawn. onDraw paints the markers over the normal seek bar only while showMarkers is
 * set, and places them using trackBounds. A layout-change listener is registered when the paints
 * are created, and setSelectedPosition triggers a redraw that recolours the markers.
 */
package com.melnovan.mynt.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.melnovan.mynt.Resources2;

public class DeviceSettingSeekBar extends SeekBar {

    private int selectedPosition = 0; // 0 .. 2
    private int markerRadius;

    private int activeColor;
    private int inactiveColor;
    private boolean showCenter;

    private Paint leftPaint;
    private Paint centerPaint;
    private Paint rightPaint;
    boolean showMarkers;
    Rect trackBounds;

    public DeviceSettingSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, Resources2.StyleableIds.DeviceSettingSeekBar, defStyleAttr, 0);
        markerRadius = a.getDimensionPixelSize(0, 0);
        activeColor = a.getColor(2, 0);
        inactiveColor = a.getColor(1, 0);
        showCenter = a.getBoolean(3, false);
        a.recycle();
        // The paints are built only after the attributes are read, because they take activeColor
        // from them.
        initPaints();
    }

    public DeviceSettingSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaints() {
        leftPaint = new Paint();
        leftPaint.setColor(activeColor);
        leftPaint.setStyle(Paint.Style.FILL);

        centerPaint = new Paint();
        centerPaint.setColor(activeColor);
        centerPaint.setStyle(Paint.Style.FILL);

        rightPaint = new Paint();
        rightPaint.setColor(activeColor);
        centerPaint.setStyle(Paint.Style.FILL);
        
        addOnLayoutChangeListener(new SeekBarLayoutChangeListener(this));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // trackBounds is read only past this check, so it must be set before showMarkers becomes
        // true.
        if (!showMarkers) {
            return;
        }
        updateColors();
        // Markers are inset by their radius so they stay inside the track. With left 0, right 200
        // and radius 8, the centres fall at x 8, 100 and 192.
        canvas.drawCircle(trackBounds.left + markerRadius, trackBounds.centerY(), markerRadius,
                leftPaint);
        if (showCenter) {
            canvas.drawCircle(trackBounds.centerX(), trackBounds.centerY(), markerRadius,
                    centerPaint);
        }
        canvas.drawCircle(trackBounds.right - markerRadius, trackBounds.centerY(), markerRadius,
                rightPaint);
    }

    /**
     * Recolours the paints on every draw. A position outside 0 to 2 matches no case and keeps the
     * previous colours, which start as activeColor for all three paints.
     */
    private void updateColors() {
        // Switch colors based on selected position
        switch (selectedPosition) {
            case 0:
                leftPaint.setColor(inactiveColor);
                centerPaint.setColor(activeColor);
                rightPaint.setColor(activeColor);
                break;
            case 1:
                leftPaint.setColor(inactiveColor);
                centerPaint.setColor(Color.TRANSPARENT);
                rightPaint.setColor(activeColor);
                break;
            case 2:
                leftPaint.setColor(inactiveColor);
                centerPaint.setColor(inactiveColor);
                rightPaint.setColor(inactiveColor);
                break;
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        invalidate();
    }
}
