/*
 * Draws a toggle switch as a pill-shaped track with a circular thumb and flips its state on click.
 * The track is blue when open and grey when closed. Each state change restarts mAnimPercent at 1,
 * and every onDraw lowers it by 0.1 and redraws until it reaches 0. Over those frames the thumb
 * slides across and a white copy of the track scales about the thumb. The pill path and thumb
 * metrics are computed in onSizeChanged and reused by every draw.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom Switch View
 *
 */
public class SwitchView extends View {

    private static final int DEFAULT_WIDTH = 135;
    private static final int COLOR_BACKGROUND = 0xFF66AAFF;
    private static final int COLOR_THUMB = 0xFFFFFFFF;
    private static final int COLOR_THUMB_STROKE = 0xFFDDDDDD;

    private final Paint mPaint = new Paint();
    private final Path mBackgroundPath = new Path();

    /**
     * True means open, with the thumb resting on the right. The switch starts open.
     */
    private boolean FLAG_OPEN = true;

    private int mWidth;
    private int mHeight;
    private float mCenterY;
    private int mMoveLength;

    private float mThumbRadius;
    private float mThumbStrokeWidth;

    /**
     * Transition progress: 1 at the start of a change, 0 when the thumb has settled. The initial 1
     * makes the first draw animate too.
     */
    private float mAnimPercent = 1.0f;

    public SwitchView(final Context context) {
        this(context, null);
    }

    public SwitchView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callback receives the new state after changeState has set it.
                changeState(!FLAG_OPEN);
                if(mCallback != null){
                    mCallback.SwitchViewCallBack(FLAG_OPEN);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        // Any non-exact width falls back to 135 px, so wrap_content ignores the parent's limit.
        if (wMode == MeasureSpec.UNSPECIFIED || wMode == MeasureSpec.AT_MOST) {
            wSize = DEFAULT_WIDTH;
        }
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        if (hMode == MeasureSpec.UNSPECIFIED || hMode == MeasureSpec.AT_MOST) {
            // The height follows the width, e.g. 0.65 × 135 = 87.75, truncated to 87.
            hSize = (int) (0.65f * wSize);
        }
        setMeasuredDimension(wSize, hSize);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;

        float width = mWidth - 0;
        float height = mHeight - 0;

        mCenterY = height / 2f + 0;

        // The thumb plus its stroke fills half the height. For h = 87 that is a stroke of 4.35 and
        // a radius of 39.15, so the thumb's centre sits h / 2 from the edge.
        float thumbRadiusInParent = height / 2f;
        mThumbStrokeWidth = thumbRadiusInParent * 0.1f;
        mThumbRadius = thumbRadiusInParent - mThumbStrokeWidth;

        mBackgroundPath.reset();
        // Two half-circles of diameter h, left (90° to 270°) and right (270° to 450°), joined by
        // close() into a pill.
        RectF rect = new RectF(0, 0, height, height);
        mBackgroundPath.arcTo(rect, 90, 180);
        rect.left = width - height;
        rect.right = width;
        mBackgroundPath.arcTo(rect, 270, 180);
        mBackgroundPath.close();

        // Horizontal travel of the thumb centre between the two arc centres, e.g. 135 − 87 = 48.
        mMoveLength = (int) (width - height);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The value is clamped at 0 so the thumb stops exactly at its end position. Because the
        // decrement happens before drawing, the first frame of a change already uses 0.9.
        mAnimPercent = (mAnimPercent - 0.1f < 0) ? 0 : (mAnimPercent - 0.1f);

        float cx = 0;

        // Opening moves the thumb from the left rest position to the right as the percent falls.
        // Closing uses the mirrored formula, so the thumb moves right to left.
        if (FLAG_OPEN == true) {
            cx = mThumbStrokeWidth + mThumbRadius + mMoveLength
                    - (mMoveLength * mAnimPercent);
        } else {
            cx = mThumbStrokeWidth + mThumbRadius + (mMoveLength * mAnimPercent);
        }

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(FLAG_OPEN ? COLOR_BACKGROUND : COLOR_THUMB_STROKE);

        canvas.drawPath(mBackgroundPath, mPaint);
        mPaint.reset();

        canvas.save();

        // The white overlay shrinks from 0.98 to nothing when opening and grows back to 0.98 when
        // closing, revealing or covering the coloured track.
        float scale = FLAG_OPEN ? mAnimPercent : 1 - mAnimPercent;
        scale *= 0.98f;
        canvas.scale(scale, scale, cx, mCenterY);

        mPaint.setColor(COLOR_THUMB);
        canvas.drawPath(mBackgroundPath, mPaint);
        mPaint.reset();

        canvas.restore();

        mPaint.setAntiAlias(true);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_THUMB);
        canvas.drawCircle(cx, mCenterY, mThumbRadius, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(COLOR_THUMB_STROKE);
        mPaint.setStrokeWidth(mThumbStrokeWidth);
        canvas.drawCircle(cx, mCenterY, mThumbRadius, mPaint);

        canvas.save();

        // Redraws continue only while the transition is unfinished.
        if (mAnimPercent != 0) {
            invalidate();
        }

    }

    public interface SwitchViewCallBack{
        void SwitchViewCallBack(boolean isOpen);
    }

    private SwitchViewCallBack mCallback = null;

    /**
     * direct change state
     *
     * @param ToOpen whether change to open or not
     */
    public void changeState(boolean ToOpen) {
        // This only sets the state and restarts the animation. The callback is not invoked here,
        // only from the click listener.
        FLAG_OPEN = ToOpen;
        mAnimPercent = 1.0f;
        postInvalidate();
    }

    public boolean isChecked() {
        return FLAG_OPEN;
    }

    /**
     * set call back listener for state change
     *
     * @param callBack the call back listener
     */
    public void setCallBack(SwitchViewCallBack callBack){
        mCallback = callBack;
    }

}
