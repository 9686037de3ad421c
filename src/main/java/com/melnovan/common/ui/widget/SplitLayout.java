/*
 * ViewGroup subclass with its own margin-aware LayoutParams type. Every constructor runs
 * initSplitLayout, and those that take attributes then run initFromAttributes.
 */
package com.melnovan.common.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class SplitLayout extends ViewGroup {

    public SplitLayout(Context context) {
        super(context);
        initSplitLayout();
    }

    public SplitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSplitLayout();
        initFromAttributes(context, attrs);
    }

    public SplitLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSplitLayout();
        initFromAttributes(context, attrs);
    }

    private void initSplitLayout() {

    }

    private void initFromAttributes(Context context, AttributeSet attrs) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * Extends MarginLayoutParams so children can carry margins, with constructors that copy from
     * plain, margin or same-type params.
     */
    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        /**
         * Java picks this more specific overload when the source is already a
         * SplitLayout.LayoutParams, and it copies through the MarginLayoutParams constructor.
         */
        public LayoutParams(SplitLayout.LayoutParams source) {
            super(source);
        }
    }
}
