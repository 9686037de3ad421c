package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pulsing circle shown while a tag connects: a HaloView, started with startAnim().
 */
public class CircleView extends HaloView {

    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
