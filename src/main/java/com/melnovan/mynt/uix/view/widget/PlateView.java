package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ring gauge: a CircleProgressBar filled by a ratio of its max (ratios above 1 show a full ring).
 */
public class PlateView extends CircleProgressBar {

    public PlateView(Context context) {
        super(context);
    }

    public PlateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlateBorderForeRatio(float ratio) {
        setProgress((int) (ratio * getMax()));
    }
}
