/*
 * BaseAdapter base that tracks one selected row and paints row backgrounds to match; subclasses
 * call setBackground(view, position) from getView. The setters store the default background
 * resource and the highlight drawable or color. setSelected redraws the list only when the
 * selection actually changes.
 */
package com.melnovan.common.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * 说明 : 一个支持改变选中状态的 BaseAdapter
 * 可以在 getView() 中添加的一行代码：setBackground(view, position);
 */
public abstract class SelectedAdapter extends BaseAdapter {

    /**
     * -1 means no selection; positions start at 0, so no row matches it.
     */
    protected int mSelectedPos = -1;

    protected int mBackgroundResId = 0;
    protected Drawable mHighlightDrawable = null;
    protected int mHighlightColor = 0;

    /**
     * 设置选中的行
     *
     * @param selectedPos 选中位置
     */
    public void setSelected(int selectedPos) {
        if (mSelectedPos != selectedPos) {
            mSelectedPos = selectedPos;
            notifyDataSetChanged();
        }
    }


    public void cancelSelected() {
        setSelected(-1);
    }

    /**
     * 设置所有行的背景，不设置则为透明色
     *
     * @param resId 背景资源 id
     */
    public void setBackground(int resId) {
        mBackgroundResId = resId;
    }

    /**
     * 设置选中行背景
     * @param drawable Highlight background
     */
    public void setHighlight(Drawable drawable) {
        mHighlightDrawable = drawable;
    }

    /**
     * 设置选中行颜色
     * @param color Highlight color
     */
    public void setHighlightColor(int color) {
        mHighlightColor = color;
    }

    protected void setBackground(View v, int position) {
        if (mSelectedPos == position) {
            if (mHighlightDrawable != null) {
                v.setBackgroundDrawable(mHighlightDrawable);
            }
            // When both a drawable and a color are set, the color is applied second and wins. With
            // neither set, the selected view keeps its current background.
            if (mHighlightColor != 0) {
                v.setBackgroundColor(mHighlightColor);
            }
        } else {
            if (mBackgroundResId == 0) {
                v.setBackgroundColor(Color.TRANSPARENT);
            } else {
                v.setBackgroundResource(mBackgroundResId);
            }
        }
    }
}
