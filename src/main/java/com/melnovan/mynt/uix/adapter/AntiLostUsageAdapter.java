/*
 * Supplies the cover-flow carousel with one round icon per loss scenario from the array given at
 * construction. Item count and items come straight from that array, and the position doubles as
 * the item id. The selected index inherited from the parent decides which icon is tinted with its
 * scenario's colour, and getModeName returns that scenario's name resource.
 */
package com.melnovan.mynt.uix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.R;
import com.melnovan.mynt.thirdpart.coverflow.FancyCoverFlow;
import com.melnovan.mynt.uix.view.widget.CircleImageView;

public class AntiLostUsageAdapter extends ControlAntiLostModeChangeAdapter {

    private Context mContext;
    private LossSettings.LossScenario[] mUsageProfiles;

    public AntiLostUsageAdapter(Context context, LossSettings.LossScenario[] usageProfiles) {
        this.mContext = context;
        this.mUsageProfiles = usageProfiles;
    }

    @Override
    public int getModeName(int position) {
        return mUsageProfiles[position].getNameRes();
    }

    @Override
    public int getCount() {
        return mUsageProfiles.length;
    }

    @Override
    public Object getItem(int position) {
        return mUsageProfiles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getCoverFlowItem(int position, View reuseableView, ViewGroup viewGroup) {
        // A fresh view is inflated for each call and tagged with its position.
        CircleImageView imageView = (CircleImageView) View.inflate(mContext,
                R.layout.item_mode_selector, null);
        imageView.setTag(position);
        // A large-icon resource of 0 leaves the layout's default image in place.
        if (mUsageProfiles[position].getLargeIconRes() != 0) {
            imageView.setImageResource(mUsageProfiles[position].getLargeIconRes());
        }
        // Only the icon at the selected index gets its scenario's colour; every other icon is
        // reset to an empty colour string, so a previous tint is cleared when the carousel
        // redraws.
        if (mSelectedPosition == position) {
            imageView.setBackgroundColor(mUsageProfiles[position].getColorHex());
        } else {
            imageView.setBackgroundColor("");
        }
        // Each item is fixed at 100 dp square, converted to pixels for the current screen density.
        imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(DensityUtils.dpToPx(mContext, 100),
                DensityUtils.dpToPx(mContext, 100)));
        return imageView;
    }

}
