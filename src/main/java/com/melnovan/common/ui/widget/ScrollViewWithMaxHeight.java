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
        // incoming mode was.
        try {
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            if (mMaxHeight > 0 && height > mMaxHeight) {
                height = mMaxHeight;
            }
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
            // Throws when the view has no layout params yet. The catch keeps measuring going with
            // the spec already built.
            getLayoutParams().height = height;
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
