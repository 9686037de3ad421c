/*
 * Turns one view's touch stream into either a click or a series of drag steps for an
 * OnTouchMoveListener, and registers itself as that view's touch listener in the constructor. DOWN
 * records the raw position and resets both flags, and UP reports a click only if no drag began.
 */
package com.melnovan.common.ui.event;

import android.view.MotionEvent;
import android.view.View;

public class TouchMoveDetector implements View.OnTouchListener {

    /**
     * Raw pixels of movement on either axis needed before a drag starts; once it has started,
     * every move is reported.
     */
    static final int touchSlop = 10;

    private View view;
    private OnTouchMoveListener listener;

    private float downRawX;
    private float downRawY;
    private boolean pressed;
    private boolean moved;

    public TouchMoveDetector(View view, OnTouchMoveListener listener) {
        this.view = view;
        this.listener = listener;
        view.setOnTouchListener(this);
    }

    /**
     * 按下 -> 按住移动 -> 放开
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return handleEvent(event);
    }

    private boolean handleEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                pressed = true;
                moved = false;
                // Returning true on DOWN keeps the rest of the gesture coming to this listener.
                return true;

            case MotionEvent.ACTION_UP:
                if (pressed && !moved) {
                    listener.onClick(view);
                }
                moved = false;
                pressed = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float rawX = ev.getRawX();
                float rawY = ev.getRawY();
                int dx = (int) (rawX - downRawX);
                int dy = (int) (rawY - downRawY);
                if (!moved && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    break;
                }
                moved = true;
                listener.onMove(view, dx, dy);
                // Moving the anchor by the reported delta makes each onMove carry the step since
                // the last report: a down at 100 and moves to 112 and then 115 report dx 12 and
                // then 3.
                downRawX += dx;
                downRawY += dy;
                return true;
        }
        return false;
    }

}
