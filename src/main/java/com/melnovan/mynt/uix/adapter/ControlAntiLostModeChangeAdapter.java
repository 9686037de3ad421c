/*
 * Base for mode carousels that holds a selected index (0 until set), redraws on change and
 * requires each mode's name resource.
 */
package com.melnovan.mynt.uix.adapter;

import com.melnovan.mynt.thirdpart.coverflow.FancyCoverFlowAdapter;

public abstract class ControlAntiLostModeChangeAdapter extends FancyCoverFlowAdapter {

    protected int mSelectedPosition;

    public void setSelectPosition(int position) {
        this.mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public abstract int getModeName(int position);
}
