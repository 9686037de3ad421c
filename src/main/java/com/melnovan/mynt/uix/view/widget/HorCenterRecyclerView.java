/*
 * Centers children horizontally by giving the list equal left and right padding of half the unused
 * width, then lays the children out a second time with that padding; top and bottom padding are
 * set to zero.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class HorCenterRecyclerView extends RecyclerView {

    /**
     * Summed measured width of all children from the last layout, so the padding is recomputed
     * only when that sum changes.
     */
    private int lastWidth;

    public HorCenterRecyclerView(Context context) {
        super(context);
    }

    public HorCenterRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HorCenterRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (getChildCount() <= 0) {
            return;
        }

        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        if (lastWidth != width) {
            lastWidth = width;

            // Example: a 1080 px view with three 200 px children leaves 480 px, so each side gets
            // 240 px; if the children fill or overflow the width, no padding is applied.
            int space = getMeasuredWidth() - width;
            if (space > 0 && getPaddingLeft() != space / 2) {
                setPadding(space / 2, 0, space / 2, 0);
                // The second layout pass places the children with the padding that was just set.
                super.onLayout(changed, l, t, r, b);
            }
        }
    }
}
