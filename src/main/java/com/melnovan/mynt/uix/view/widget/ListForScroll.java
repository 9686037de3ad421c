/*
 * Makes a list report the full height of all its rows by measuring it against a near-unbounded
 * AT_MOST height.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListForScroll extends ListView {

    public ListForScroll(Context context) {
        this(context, null);
    }

    public ListForScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by two keeps the size within the bits a MeasureSpec can hold, because its
        // top two bits store the mode.
        int height = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, height);
    }
}
