// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.aop.model;

import android.view.View;

/** A view of the chat page's input row, placed by index. */
public class YWInputViewPlugin {

    private final View mView;
    private final int mId;
    private int mIndex;

    public YWInputViewPlugin(View view, int id) {
        mView = view;
        mId = id;
    }

    public View getView() {
        return mView;
    }

    public int getId() {
        return mId;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }
}
