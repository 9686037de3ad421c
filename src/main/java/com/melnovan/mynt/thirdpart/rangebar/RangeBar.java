/*
 * Any change of tick settings (setTickCount) or size (onSizeChanged) goes through createBar, which
 * throws away and rebuilds the renderer, the connecting line and both thumbs, placing the right
 * thumb at mSelectedIndex. Until the view has a positive size those helpers are null, and onDraw
 * and onTouchEvent do nothing. A drag moves the right thumb freely with the finger. Only on
 * release does snapThumb pick a tick, store it in mSelectedIndex and the renderer, and notify the
 * listener if the index changed.
 */
package com.melnovan.mynt.thirdpart.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.melnovan.mynt.R;

/**
 * A stepped bar with labelled ticks. The left thumb stays on the first tick; the right thumb is
 * dragged and snaps to the nearest tick, which is reported as the right index.
 */
public class RangeBar extends View {

    private static final int DEFAULT_HEIGHT_DP = 80;
    private static final float TICK_RADIUS_DP = 4f;
    private static final float BAR_WEIGHT_DP = 3f;
    private static final int BAR_COLOR = 0xFFCCCCCC;
    private static final int CONNECTING_LINE_COLOR = 0xFF4397FF;

    /**
     * Never below 2 once set through setTickCount, because createBar divides by mTickCount - 1.
     */
    private int mTickCount = 2;
    private String[] mLabels;
    /**
     * Tick under the right thumb, kept within 0 to mTickCount - 1; createBar and snapThumb keep
     * the renderer in step with it.
     */
    private int mSelectedIndex = 0;

    /**
     * Null until createBar first runs with a positive size, then replaced on every rebuild.
     */
    private RangeBarRenderer mBar;
    private RangeTrackPainter mConnectingLine;
    private RangeThumb mLeftThumb;
    private RangeThumb mRightThumb;

    private OnRangeBarChangeListener mListener;

    public RangeBar(Context context) {
        super(context);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Sets the number of ticks, their labels and the tick the right thumb sits on. An index out
     * of range is clamped to the bar.
     */
    public void setTickCount(int tickCount, String[] labels, int selectedIndex) {
        // With tickCount 5 and selectedIndex 7, the bar gets ticks 0 to 4 and the index is clamped
        // to 4; a tickCount of 0 or 1 becomes 2.
        mTickCount = Math.max(2, tickCount);
        mLabels = labels;
        mSelectedIndex = Math.max(0, Math.min(selectedIndex, mTickCount - 1));
        // Before layout the width is 0, so createBar returns early and onSizeChanged builds the
        // bar later with these settings.
        createBar(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int desired = (int) dp(DEFAULT_HEIGHT_DP);
        // AT_MOST takes the smaller of 80 dp and the limit, UNSPECIFIED takes 80 dp, and EXACTLY
        // keeps the given height.
        if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desired, height);
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            height = desired;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        createBar(w, h);
    }

    private void createBar(int w, int h) {
        // A zero size leaves the old helpers in place, or null on the first call.
        if (w <= 0 || h <= 0) {
            return;
        }
        Context ctx = getContext();
        // The labels hang about 30 dp below the bar, so the bar sits above the middle.
        float centerY = Math.max(h / 2f - dp(15), dp(15));
        // Fresh thumbs on each rebuild, so a drag in progress loses its pressed state.
        mLeftThumb = new RangeThumb(ctx, centerY, -1, -1, -1,
                R.drawable.rangebar_thumb_normal, R.drawable.rangebar_thumb_pressed);
        mRightThumb = new RangeThumb(ctx, centerY, -1, -1, -1,
                R.drawable.rangebar_thumb_normal, R.drawable.rangebar_thumb_pressed);

        // The margin is at least half a thumb wide, so a thumb centred on either end of the bar
        // stays inside the view.
        float margin = Math.max(mRightThumb.getHalfWidth(), dp(16));
        float startX = getPaddingLeft() + margin;
        float barWidth = w - getPaddingRight() - margin - startX;

        mBar = new RangeBarRenderer(ctx, startX, centerY, barWidth, mTickCount, 0,
                dp(BAR_WEIGHT_DP), BAR_COLOR, TICK_RADIUS_DP, mLabels, mSelectedIndex);
        mConnectingLine = new RangeTrackPainter(ctx, centerY, dp(TICK_RADIUS_DP), dp(BAR_WEIGHT_DP),
                CONNECTING_LINE_COLOR);

        mLeftThumb.setCenterX(startX);
        // With barWidth 300, 4 ticks and index 2, the thumb goes to startX + 2 * 300 / 3, that is
        // startX + 200.
        mRightThumb.setCenterX(startX + mSelectedIndex * barWidth / (mTickCount - 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBar == null) {
            return;
        }
        // The track goes first, then the line between the thumbs, then the renderer's own drawing,
        // and the right thumb last on top; the left thumb is never drawn.
        mBar.drawTrack(canvas);
        mConnectingLine.drawRange(canvas, mLeftThumb, mRightThumb);
        mBar.draw(canvas);
        mRightThumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mBar == null) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch away from the thumb moves the thumb there.
                if (!mRightThumb.isTouched(x, event.getY())) {
                    moveThumb(x);
                }
                mRightThumb.press();
                // Keeps a scrolling parent from taking over the drag until UP or CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only a thumb pressed on DOWN follows MOVE events.
                if (mRightThumb.isPressed()) {
                    moveThumb(x);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mRightThumb.isPressed()) {
                    mRightThumb.release();
                    snapThumb();
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return false;
        }
    }

    private void moveThumb(float x) {
        // Between the bar's ends the thumb follows the finger without snapping; snapping waits for
        // release.
        x = Math.max(mBar.getStartX(), Math.min(x, mBar.getEndX()));
        mRightThumb.setCenterX(x);
    }

    private void snapThumb() {
        // The renderer gives both the nearest tick and that tick's x, so the thumb lands exactly
        // on a tick.
        int index = mBar.getNearestIndex(mRightThumb);
        mRightThumb.setCenterX(mBar.getThumbX(mRightThumb));
        boolean changed = index != mSelectedIndex;
        mSelectedIndex = index;
        mBar.setSelectedIndex(index);
        invalidate();
        // The listener is called only when the tick differs from the previous one, and the left
        // index is always 0.
        if (changed && mListener != null) {
            mListener.onIndexChangeListener(this, 0, index);
        }
    }

    /**
     * Converts dp to pixels with the display's density.
     */
    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public interface OnRangeBarChangeListener {
        void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
    }
}
