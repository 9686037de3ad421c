// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.aop.model;

import android.view.View;

/** An item of the chat page's reply bar (camera, gallery...). */
public class ReplyBarItem {

    private final int mItemId;
    private String mItemLabel;
    private View.OnClickListener mOnClickListener;

    public ReplyBarItem(int itemId, String itemLabel) {
        mItemId = itemId;
        mItemLabel = itemLabel;
    }

    public int getItemId() {
        return mItemId;
    }

    public String getItemLabel() {
        return mItemLabel;
    }

    public void setItemLabel(String itemLabel) {
        mItemLabel = itemLabel;
    }

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnClicklistener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }
}
