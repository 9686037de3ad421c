/*
 * setState decides both the selected flag and the image shown. The constructors and
 * setNormalSrcResId all go through it, so the image always matches the current state.
 */
package com.melnovan.mynt.uix.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnovan.mynt.R;

/**
 * Round image button with two images: the normal one for state 0 and the selected one for any
 * other state.
 */
public class CircleImageButton extends ImageView {

    private int mNormalSrcResId;
    private int mSelectedSrcResId;
    /**
     * 0 means normal; any other value means selected.
     */
    private int mState;

    public CircleImageButton(Context context) {
        super(context);
        setClickable(true);
    }

    public CircleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageButton);
        mNormalSrcResId = a.getResourceId(R.styleable.CircleImageButton_cibNormalSrc, 0);
        mSelectedSrcResId = a.getResourceId(R.styleable.CircleImageButton_cibSelectedSrc, 0);
        a.recycle();
        // Shows the normal image from the start.
        setState(0);
    }

    public void setNormalSrcResId(int resId) {
        mNormalSrcResId = resId;
        setState(mState);
    }

    public void setState(int state) {
        mState = state;
        setSelected(state != 0);
        int resId = state == 0 ? mNormalSrcResId : mSelectedSrcResId;
        // A resource id of 0 (unset) leaves whatever image is already shown.
        if (resId != 0) {
            setImageResource(resId);
        }
    }
}
