/*
 * A two-image on/off switch inflated from a layout. setChecked records the state and shows exactly
 * one of the two images, and clicks are handled by a SwitchClickListener built around this view.
 */
package com.melnovan.mynt.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnovan.mynt.R;

public class SwitchView extends LinearLayout {
    
    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    boolean checked;
    private ImageView onImage;
    private ImageView offImage;
    OnCheckedChangeListener listener;

    /**
     * This constructor inflates the layout and sets the click listener like the others.
     */
    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.switchview, this, true);
        onImage = (ImageView) findViewById(R.id.stateImage_on);
        offImage = (ImageView) findViewById(R.id.stateImage_off);
        // Called only after both images are found, because setChecked changes their visibility;
        // the layout must contain both ids.
        setChecked(false);
        setOnClickListener(new SwitchClickListener(this));
    }

    /**
     * Changes the state and the images without calling the listener set through setCallBack.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        onImage.setVisibility(checked ? VISIBLE : GONE);
        offImage.setVisibility(!checked ? VISIBLE : GONE);
    }

    public void setCallBack(OnCheckedChangeListener l) {
        listener = l;
    }
}
