/*
 * Draws one row of a timeline: a marker drawable, an optional line before it and an optional line
 * after it, plus a filled circle behind the marker when selected. initDrawable recomputes every
 * drawable's bounds from the view size, padding, line size and select radius. It runs on measure,
 * on size change and from each setter, so bounds always follow the latest values. Lines run
 * vertically through the marker by default, or as left and right halves across the view when the
 * orientation is horizontal. initLine and getTimeLineViewType drop the lines at the ends of a
 * list.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melnovan.mynt.R;

public class TimelineView extends View {
    public static final int LINE_TYPE_NORMAL = 0;
    public static final int LINE_TYPE_BEGIN = 1;
    public static final int LINE_TYPE_END = 2;
    public static final int LINE_TYPE_ONLYONE = 3;

    private Drawable mMarker;
    private Drawable mStartLine;
    private Drawable mEndLine;
    private boolean mMarkerInCenter;

    private int mMarkerSize;
    private int mLineSize;

    private int mLineOrientation;

    private Rect mBounds;

    private int mSelectRadius;
    private int mLineMarginTop;//选中点与线的交接点

    private Paint mSelectedPaint;

    private boolean mSelected;

    private Context mContext;

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.timeline_style);

        mMarker = array.getDrawable(R.styleable.timeline_style_marker);
        mStartLine = array.getDrawable(R.styleable.timeline_style_line);
        mEndLine = array.getDrawable(R.styleable.timeline_style_line);

        mMarkerSize = array.getDimensionPixelSize(R.styleable.timeline_style_line_size, 25);
        mLineSize = array.getDimensionPixelSize(R.styleable.timeline_style_line_width, 2);

        mSelectRadius = array.getDimensionPixelSize(R.styleable.timeline_style_select_radius, 0);

        mLineOrientation = array.getInt(R.styleable.timeline_style_line_orientation, LinearLayout.VERTICAL);

        mMarkerInCenter = array.getBoolean(R.styleable.timeline_style_line_inCenter, true);

        array.recycle();
        // This offset places line and marker centres at y = mSelectRadius, e.g. radius 10 and line
        // size 2 give 9.
        mLineMarginTop = mSelectRadius - (mLineSize / 2);

        if (mMarker == null) {
            mMarker = mContext.getResources().getDrawable(R.drawable.time_line_marker);
        }

        mSelectedPaint = new Paint();
        mSelectedPaint.setAntiAlias(false);
        mSelectedPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int insetsWidth = getPaddingLeft() + getPaddingRight();
        final int insetsHeight = getPaddingTop() + getPaddingBottom();
        resolveSizeAndState(insetsWidth, widthMeasureSpec, 0);
        resolveSizeAndState(insetsHeight, heightMeasureSpec, 0);

        // The bounds are computed here so they exist before the first draw.
        initDrawable();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initDrawable();
    }

    private void initDrawable() {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final int width = getWidth();
        final int height = getHeight();
        // The marker edge is derived from mLineSize, not mMarkerSize: 16 gives 16 − 2 = 14, and 2
        // gives 2 − 0 = 2.
        int tempSize = mLineSize - mLineSize / 8;
        if (mMarkerInCenter) {
            if (mMarker != null) {
                // The marker is centred at (width / 2, mLineSize / 2 + mLineMarginTop), the same
                // point onDraw uses for the selection circle.
                mMarker.setBounds(width / 2 - tempSize / 2, mLineSize / 2 - tempSize / 2 + mLineMarginTop,
                        width / 2 + tempSize / 2, mLineSize / 2 + tempSize / 2 + mLineMarginTop);
                mBounds = mMarker.getBounds();
            }
        } else {
            if (mMarker != null) {
                mMarker.setBounds(paddingLeft, paddingTop, paddingLeft + tempSize, paddingTop + tempSize);
                mBounds = mMarker.getBounds();
            }
        }

        // The line is centred horizontally on the marker's centre.
        final int startLeft = mBounds.centerX() - (mLineSize >> 1);

        // Horizontal lines each take one half of the width, one mLineSize thick, starting
        // mLineMarginTop from the top.
        if (mLineOrientation == LinearLayout.HORIZONTAL) {
            if (mStartLine != null)
                mStartLine.setBounds(0, mLineMarginTop, width / 2, mLineSize + mLineMarginTop);
            if (mEndLine != null)
                mEndLine.setBounds(width / 2, mLineMarginTop, width, mLineSize + mLineMarginTop);
        } else {
            // Vertical lines run from the top edge down to the marker's top, and from the marker's
            // bottom to the bottom edge.
            if (mStartLine != null)
                mStartLine.setBounds(startLeft, 0, startLeft + mLineSize, mBounds.top);
            if (mEndLine != null)
                mEndLine.setBounds(startLeft, mBounds.bottom, startLeft + mLineSize, height);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mStartLine != null) {
            mStartLine.draw(canvas);
        }
        if (mEndLine != null) {
            mEndLine.draw(canvas);
        }
        // The lines are drawn before super.draw, so the view's background and the onDraw content
        // paint over them.
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // When the view is not selected the circle is drawn transparent rather than skipped. The
        // marker is drawn afterwards, on top of it.
        mSelectedPaint.setColor(mSelected ? Color.parseColor("#4397ff") : Color.TRANSPARENT);
        canvas.drawCircle(getWidth() / 2, mLineSize / 2 + mLineMarginTop, mSelectRadius, mSelectedPaint);
        if (mMarker != null) {
            mMarker.draw(canvas);
        }
    }

    public void setMarker(Drawable marker) {
        this.mMarker = marker;
        initDrawable();
    }

    public void setStartLine(Drawable startLine) {
        this.mStartLine = startLine;
        initDrawable();
    }

    public void setEndLine(Drawable endLine) {
        this.mEndLine = endLine;
        initDrawable();
    }

    public void setMarkerSize(int markerSize) {
        this.mMarkerSize = markerSize;
        initDrawable();
    }

    public void setLineSize(int lineSize) {
        this.mLineSize = lineSize;
        initDrawable();
    }

    /**
     * This only removes lines. NORMAL leaves both in place, and nothing here restores a line that
     * was set to null earlier.
     */
    public void initLine(int lineType) {
        if(lineType == LINE_TYPE_BEGIN){
            setStartLine(null);
        }else if(lineType == LINE_TYPE_END){
            setEndLine(null);
        }else if(lineType == LINE_TYPE_ONLYONE){
            setStartLine(null);
            setEndLine(null);
        }
        initDrawable();
    }

    /**
     * A length of 1 is checked first, so it wins over index 0. For length 3 the indices map to
     * BEGIN, NORMAL and END.
     */
    public static int getTimeLineViewType(int index, int length){
        int lineType = LINE_TYPE_NORMAL;
        if (length == 1) {
            lineType = LINE_TYPE_ONLYONE;
        } else if (index == 0) {
            lineType = LINE_TYPE_BEGIN;
        } else if (index == length - 1) {
            lineType = LINE_TYPE_END;
        }
        return lineType;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        this.mSelected = selected;
        postInvalidate();
    }
}
