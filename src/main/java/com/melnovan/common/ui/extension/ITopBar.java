/*
 * Contract for a page made of a root view group that holds a top bar and a content view, each
 * settable from a layout resource or a view, plus an integer style taken from the STYLE_
 * constants.
 */
package com.melnovan.common.ui.extension;

import android.view.View;
import android.view.ViewGroup;

/**
 * Manage the top bar for a page.
 */
public interface ITopBar {

    public final static int STYLE_NONE = 0;
    public final static int STYLE_NORMAL = 1;
    public final static int STYLE_OVERLAY = 2;

    ViewGroup getRootViewGroup();

    View getTopBar();

    void setTopBar(int layoutResId);

    void setTopBar(View topBar);

    View getContentView();

    void setContentView(int layoutResId);

    void setContentView(View view);

    void setContentView(View view, ViewGroup.LayoutParams layoutParams);

    void addContentView(View view, ViewGroup.LayoutParams layoutParams);

    int getTopBarStyle();

    void setTopBarStyle(int style);

}
