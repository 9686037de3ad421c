/*
 * Supplies the cover-flow carousel with one round icon per control mode from the array given at
 * construction, using the position as the item id. The selected index from the parent class
 * decides which icon gets a fixed highlight colour, and getModeName returns the mode's title
 * resource.
 */
package com.melnovan.mynt.uix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.mynt.ControlModes;
import com.melnovan.mynt.R;
import com.melnovan.mynt.thirdpart.coverflow.FancyCoverFlow;
import com.melnovan.mynt.uix.view.widget.CircleImageView;

public class ControlModeAdapter extends ControlAntiLostModeChangeAdapter {

    private Context mContext;
    private ControlModes.ModeDefinition[] mControlProfiles;

    public ControlModeAdapter(Context context, ControlModes.ModeDefinition[] profiles) {
        this.mContext = context;
        this.mControlProfiles = profiles;
    }

    @Override
    public View getCoverFlowItem(int position, View reuseableView, ViewGroup viewGroup) {
        CircleImageView imageView = (CircleImageView) View.inflate(mContext,
                R.layout.item_mode_selector, null);
        imageView.setTag(position);
        // An icon resource of 0 keeps the layout's default image.
        if (mControlProfiles[position].getIconRes() != 0) {
            imageView.setImageResource(mControlProfiles[position].getIconRes());
        }
        // Every mode shares one fixed highlight colour string rather than a per-mode colour.
        // Unselected icons are reset to an empty colour string, so an old highlight clears on
        // redraw.
        if (position == mSelectedPosition) {
            imageView.setBackgroundColor("4397ff-66aaff");
        } else {
            imageView.setBackgroundColor("");
        }
        imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(DensityUtils.dpToPx(mContext, 100),
                DensityUtils.dpToPx(mContext, 100)));
        return imageView;
    }

    @Override
    public int getCount() {
        return mControlProfiles.length;
    }

    @Override
    public Object getItem(int i) {
        return mControlProfiles[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getModeName(int position) {
        return mControlProfiles[position].getTitleRes();
    }
}
