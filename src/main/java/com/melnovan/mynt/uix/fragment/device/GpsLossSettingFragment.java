/*
 * Extends the loss-setting screen for GPS devices with a frequency row and a GPS-specific list of
 * usage scenarios. onCreateView appends a 72dp frequency row and a divider to mContentView after
 * the parent's call. It labels the row from the minimum of the device's selected sport mode via
 * LossSettings.getFrequencyLabelRes. Tapping the row opens FrequencySettingActivity, and the label
 * is refreshed when that returns and whenever database events 1114 or 1115 name this device.
 * Device events 1002 and 1003 refresh the row's enabled state, and getUsageIndex maps the device's
 * usage code onto a position in the array from initUsageProfile.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.uix.activity.device.setting.FrequencySettingActivity;
import com.melnovan.mynt.uix.view.binder.EnabledStateDisplayer;
import com.melnovan.mynt.uix.view.widget.BaseView;

public class GpsLossSettingFragment extends LossSettingFragment {

    /**
     * Request code for the frequency screen; onActivityResult does not compare against it.
     */
    private final int REQ_FREQUENCY = 105;

    private RelativeLayout mRlFrequencySetting;
    private TextView mTVFrequencySettingValue;

    public static GpsLossSettingFragment newInstance(String sn) {
        GpsLossSettingFragment fragment = new GpsLossSettingFragment();

        Bundle args = new Bundle();
        args.putString("sn", sn);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view returned by the parent is not used directly; rows are appended to mContentView,
        // and that is what this method returns.
        super.onCreateView(inflater, container, savedInstanceState);

        mRlFrequencySetting = (RelativeLayout) inflater.inflate(R.layout.layout_device_setting_item_label, container, false);
        // The height is fixed at 72dp, converted to pixels with the application context.
        mRlFrequencySetting.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) BaseView.dip2px(MyntApplication.getInstance(), 72)));
        mRlFrequencySetting.setOnClickListener(this);
        mContentView.addView(mRlFrequencySetting);

        // The device must be in the cached list here; the minimum of its selected mode picks the
        // frequency label.
        SportData modeItem = findMTDevice(mDeviceSn).getSelectedMode();

        mRlFrequencySetting.setEnabled(EnabledStateDisplayer.isEnabledFor(findMTDevice(mDeviceSn)));

        TextView tvSettingName = (TextView) mRlFrequencySetting.findViewById(R.id.tv_setting_name);
        tvSettingName.setText(findString(R.string.GPS_MYNT_FREQUENCY));

        TextView tvSettingDesc = (TextView) mRlFrequencySetting.findViewById(R.id.tv_setting_desc);
        tvSettingDesc.setText(findString(R.string.MYNTSETTING_LOSS_FREQUENCY_SUBTITLE));
        tvSettingDesc.setVisibility(View.VISIBLE);

        mTVFrequencySettingValue = (TextView) mRlFrequencySetting.findViewById(R.id.tv_setting_value);
        mTVFrequencySettingValue.setText(findString(LossSettings.getFrequencyLabelRes(modeItem.getMinimum())));

        View dividerView = new View(getContext());
        dividerView.setBackgroundResource(R.color.device_divide);
        // The divider spans the full width and takes its height from the device_divide_height
        // dimension.
        mContentView.addView(dividerView, ViewGroup.LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDimension(R.dimen.device_divide_height));

        return mContentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SportData modeItem = findMTDevice(mDeviceSn).getSelectedMode();
        mTVFrequencySettingValue.setText(findString(LossSettings.getFrequencyLabelRes(modeItem.getMinimum())));
    }

    @Override
    protected LossSettings.LossScenario[] initUsageProfile() {
        // Order matters: getUsageIndex returns positions in this ten-entry array, so the entries
        // and that mapping must change together.
        return new LossSettings.LossScenario[]{
                LossSettings.gpsChildScenario,
                LossSettings.gpsOldmanScenario,
                LossSettings.purseScenario,
                LossSettings.carScenario,
                LossSettings.childScenario,
                LossSettings.petScenario,
                LossSettings.backpackScenario,
                LossSettings.suitcaseScenario,
                LossSettings.luggageCaseScenario,
                LossSettings.customScenario
        };
    }

    @Override
    protected int getUsageIndex(DeviceState device) {
        // Usage 10 maps to 1 (gpsOldmanScenario). Codes 2 through 8 map to themselves (purse
        // through luggage case), and -1 maps to 9 (custom). Any other code, such as 0, 1 or 9,
        // falls through to 0, the GPS child scenario.
        int usage = 0;

        switch (device.getUsage()) {
            case 10:
                usage = 1;
                break;
            case 2:
                usage = 2;
                break;
            case 3:
                usage = 3;
                break;
            case 4:
                usage = 4;
                break;
            case 5:
                usage = 5;
                break;
            case 6:
                usage = 6;
                break;
            case 7:
                usage = 7;
                break;
            case 8:
                usage = 8;
                break;
            case -1:
                usage = 9;
                break;
            default:
                break;
        }

        return usage;
    }

    @Override
    public void onClick(View v) {
        // The parent's handler runs first so its own rows still react to clicks.
        super.onClick(v);

        if (v == mRlFrequencySetting) {
            Intent intent;

            intent = new Intent(getContext(), FrequencySettingActivity.class);
            intent.putExtra("device_sn", mDeviceSn);
            startActivityForResult(intent, REQ_FREQUENCY);
        }
    }

    /**
     * 接收设备相关事件
     *
     * @param event 设备相关事件
     * @param sn 设备SN
     */
    @Override
    protected void onDeviceEvent(int event, String sn, Object... data) {
        super.onDeviceEvent(event, sn, data);

        if (TextUtils.equals(sn, mDeviceSn) && (event == 1002 || event == 1003)) {
            EnabledStateDisplayer displayer = new EnabledStateDisplayer();
            displayer.updateView(findMTDevice(mDeviceSn), mRlFrequencySetting);
        }
    }

    @Override
    protected void onDeviceDbEvent(int event, Object... data) {
        super.onDeviceDbEvent(event, data);

        if (event == 1114 ||
                event == 1115) {
            // For these events data[0] carries the serial, and only this fragment's device
            // triggers a label refresh.
            String sn = (String) data[0];

            if (TextUtils.equals(mDeviceSn, sn)) {
                DeviceState device = findMTDevice(sn);
                SportData modeItem = device.getSelectedMode();
                mTVFrequencySettingValue.setText(findString(LossSettings.getFrequencyLabelRes(modeItem.getMinimum())));
            }
        }
    }

}
