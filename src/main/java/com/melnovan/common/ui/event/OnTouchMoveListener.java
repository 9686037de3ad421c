/*
 * Callbacks that TouchMoveDetector fires for a tap or one drag step.
 */
package com.melnovan.common.ui.event;

import android.view.View;

/**
 * 监听一个View的点击或者按住拖动的动作
 */
public interface OnTouchMoveListener {

    void onMove(View v, float dx, float dy);

    void onClick(View v);
}
