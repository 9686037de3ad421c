package com.melnovan.common.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.melnovan.common.ui.R;

/**
 * Can limit the maximum display height
 */
public class ScrollViewWithMaxHeight extends ScrollView {

    /**
     * maximum display height
     */
    private int mMaxHeight = 0;

    public ScrollViewWithMaxHeight(Context context) {
        super(context);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.ScrollViewWithMaxHeight, defStyleAttr, 0);
        mMaxHeight = typedArray.getDimensionPixelSize(
                R.styleable.ScrollViewWithMaxHeight_scrollMaxHeight, 0);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent offers 800, max 300, gives AT_MOST 300. The mode becomes AT_MOST whatever the
        // incoming mode was, unless no maximum is set and the height is left unspecified.
        try {
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            boolean unspecified = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED;
            if (mMaxHeight > 0 && (unspecified || height > mMaxHeight)) {
                height = mMaxHeight;
            } else if (unspecified) {
                return;
            }
            // Only the spec is capped; the layout params keep their height, so a later pass with
            // more room can still grow the view.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, since onMeasure must always reach
            // setMeasuredDimension.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public int getMaxHeight(){
        return mMaxHeight;
    }

    /**
     * Takes effect on the next measure pass.
     */
    public void setMaxHeight(int maxHeight){
        this.mMaxHeight = maxHeight;
    }
}
