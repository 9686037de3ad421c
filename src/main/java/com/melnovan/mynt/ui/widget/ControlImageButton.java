/*
 * An image button with three visual states, each pairing an image resource with a background
 * resource read from styled attributes. The three-argument constructor reads all six resources and
 * a starting state and then shows that state. setState records a state and can show it, applyState
 * shows a state without recording it, and refresh shows the recorded one again.
 */
package com.melnovan.mynt.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.melnovan.mynt.Resources2;

public class ControlImageButton extends ImageButton {
    
    public static final int STATE_FIRST = 0;
    public static final int STATE_SECOND = 1;
    public static final int STATE_THIRD = 2;

    private int firstImageRes;
    private int secondImageRes;
    private int thirdImageRes;
    
    private int firstBackgroundRes;
    private int secondBackgroundRes;
    private int thirdBackgroundRes;

    private int state;

    /**
     * Reads no attributes, so all resource ids and the state stay 0 and nothing is shown until
     * setState or applyState is called.
     */
    public ControlImageButton(Context context) {
        super(context);
    }

    public ControlImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by position in the styleable array: images from 3, 2 and 1 and
        // backgrounds from 6, 5 and 4, for the first, second and third states. A missing attribute
        // yields resource id 0.
        TypedArray a = context.obtainStyledAttributes(attrs, Resources2.StyleableIds.ControlImageButton, defStyle, 0);
        firstImageRes = a.getResourceId(3, 0);
        secondImageRes = a.getResourceId(2, 0);
        thirdImageRes = a.getResourceId(1, 0);
        
        firstBackgroundRes = a.getResourceId(6, 0);
        secondBackgroundRes = a.getResourceId(5, 0);
        thirdBackgroundRes = a.getResourceId(4, 0);
        
        state = a.getInt(0, 0);
        a.recycle();
        
        setState(state, true);
    }
    
    public void setState(int state, boolean applyImage) {
        this.state = state;
        if (applyImage) {
            applyState(state);
        }
    }
    
    /**
     * Leaves the recorded state unchanged, so a later refresh goes back to it. Any value other
     * than the three constants keeps both ids at 0, which clears the image and removes the
     * background.
     */
    public void applyState(int state) {
        int imageRes = 0;
        int backgroundRes = 0;
        switch (state) {
        case STATE_FIRST:
            imageRes = this.firstImageRes;
            backgroundRes = this.firstBackgroundRes;
            break;
        case STATE_SECOND:
            imageRes = this.secondImageRes;
            backgroundRes = this.secondBackgroundRes;
            break;
        case STATE_THIRD:
            imageRes = this.thirdImageRes;
            backgroundRes = this.thirdBackgroundRes;
            break;
        }
        setImageResource(imageRes);
        setBackgroundResource(backgroundRes);
    }
    
    public void refresh() {
        applyState(this.state);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
    
}
