/*
 * Feeds the cover-flow carousel with a round avatar for each device in the list passed to
 * setDevices. AvatarLoader draws each item. Devices without a picture get a faint border, and the
 * one at the selected index is also filled with the colour of its usage scenario. setSelected
 * stores that index and redraws.
 */
package com.melnovan.mynt.uix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.thirdpart.coverflow.FancyCoverFlow;
import com.melnovan.mynt.thirdpart.coverflow.FancyCoverFlowAdapter;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.util.AvatarLoader;

import java.util.ArrayList;
import java.util.List;

public class ChargeDeviceAdapter extends FancyCoverFlowAdapter {

    private AvatarLoader mAvatarUtilX;
    private Context mContext;
    public List<DeviceState> mDevices;
    /**
     * -1 matches no position, so no item is highlighted until setSelected is called.
     */
    private int mSelectedPosition = -1;

    public ChargeDeviceAdapter(Context context) {
        this.mContext = context;
        mDevices = new ArrayList<DeviceState>();
    }

    /**
     * This also creates the avatar loader, so it must run before any item is drawn; the
     * constructor's empty list keeps the count at 0 until then.
     */
    public void setDevices(List<DeviceState> devices) {
        this.mDevices = devices;
        mAvatarUtilX = new AvatarLoader();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getCoverFlowItem(int position, View reuseableView, ViewGroup viewGroup) {
        CircleImageView imageView = (CircleImageView) View.inflate(mContext,
                R.layout.item_mode_selector, null);

        DeviceState mDevice = mDevices.get(position);
        mAvatarUtilX.loadImageWithBackground(imageView, mDevice, true);

        String model = mDevice.getPic();
        // A device with a non-empty picture gets a transparent border and no selection fill; the
        // highlight logic below applies only to devices without a picture.
        if (model != null && !model.equals("")) {
            imageView.setBorderColor(Color.TRANSPARENT);
        } else {
            imageView.setBorderColor(Color.parseColor("#33ffffff"));
            if (mSelectedPosition == position) {
                // The fill colour comes from the loss scenario that matches the device's usage
                // value.
                String colorhex = LossSettings.getScenario(
                        mDevice.getUsage()).getColorHex();
                imageView.setBackgroundColor(colorhex);
            } else {
                imageView.setBackgroundColor("");
            }
        }

        imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(
                DensityUtils.dpToPx(mContext, 100),
                DensityUtils.dpToPx(mContext, 100)));
        return imageView;
    }

    public void setSelected(int position) {
        this.mSelectedPosition = position;
        notifyDataSetChanged();
    }
}
