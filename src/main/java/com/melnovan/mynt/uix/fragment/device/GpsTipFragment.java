/*
 * Chooses one tip image and text for a GPS device from its cached SIM and work status, and raises
 * the tip as database events report worse conditions. The TIP_LEVEL constants rank the tips, and
 * each show method records its rank in mTipLevel. initView picks the highest applicable tip in the
 * order no SIM, disconnected, low power, SIM disabled, expiring SIM, normal. The event handlers
 * compare against mTipLevel, so an incoming event can only move to a higher-ranked tip.
 * showNextTip steps through the ranks in a cycle.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;

public class GpsTipFragment extends TipFragment {

    private final int TIP_LEVEL_NORMAL = 0;
    private final int TIP_LEVEL_LACK_VALID_PERIOD = 1;
    private final int TIP_LEVEL_SIM_DISABLE = 2;
    private final int TIP_LEVEL_DEVICE_LOW_POWDER = 3;
    private final int TIP_LEVEL_DEVICE_DISCONNECTED = 4;
    private final int TIP_LEVEL_SIM_NONE = 5;

    /**
     * Current tip rank, 0 to 5; every show method sets it, and the event handlers read it as a
     * floor.
     */
    private int mTipLevel = TIP_LEVEL_NORMAL;

    public static GpsTipFragment newInstance(@NonNull String deviceSn) {
        GpsTipFragment fragment = new GpsTipFragment();

        Bundle args = new Bundle();
        args.putString("device_sn", deviceSn);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void initView() {
        DeviceState device = findMTDevice(mDeviceSn);

        if (device == null) {
            return;
        }

        // Checks run from highest rank to lowest: a device with SIM status 105 that is also at
        // work status 12 shows the no-SIM tip.
        if (device.getSimStatus() == 105) {
            showSimNoneTip();
        } else if (device.getWorkStatus() == 12) {
            showDeviceDisconnectedTip();
        } else if (device.getWorkStatus() == 11) {
            showDeviceLowPowerTip();
        } else if (device.getSimStatus() == 103) {
            showSimDisableTip();
        } else {
            boolean lackingValidPeriod = false;
            // Only SIM type 201 has its expiry checked; any other type goes straight to the normal
            // tip.
            if (device.getSimType() == 201) {
                long deviceTimestamp = device.getSimExpiryTime();
                long currTimestamp = System.currentTimeMillis() / 1000;

                // days left until the timestamp expires
                int margin = (int) ((deviceTimestamp - currTimestamp) / 86400);
                // Expiry and now are both in seconds, and the margin is truncated to whole days.
                // With 10 days left, 864000 / 86400 = 10, which is under 15, so the charge tip
                // shows. An expiry already past gives a negative margin and also counts, while a
                // timestamp of 0 or below never does.
                lackingValidPeriod = (deviceTimestamp > 0 && margin < 15);
            }
            if (lackingValidPeriod) {
                showLackingValidPeriodTip();
            } else {
                showNormalTip();
            }
        }
    }

    private void onTipClicked(View view) {
        showNextTip();
    }

    private void showNextTip() {
        // The rank rises before the switch, so from 0 this shows rank 1. Showing rank 5 resets the
        // rank to 0, so the next step shows rank 1 again and the cycle covers ranks 1 to 5.
        mTipLevel += 1;

        switch (mTipLevel) {
            case TIP_LEVEL_NORMAL:
                showNormalTip();
                break;
            case TIP_LEVEL_LACK_VALID_PERIOD:
                showLackingValidPeriodTip();
                break;
            case TIP_LEVEL_SIM_DISABLE:
                showSimDisableTip();
                break;
            case TIP_LEVEL_DEVICE_LOW_POWDER:
                showDeviceLowPowerTip();
                break;
            case TIP_LEVEL_DEVICE_DISCONNECTED:
                showDeviceDisconnectedTip();
                break;
            case TIP_LEVEL_SIM_NONE:
                showSimNoneTip();
                break;
            default:
                break;
        }

        if (mTipLevel == TIP_LEVEL_SIM_NONE) {
            mTipLevel = TIP_LEVEL_NORMAL;
        }
    }

    private void showSimNoneTip() {
        mImageThumb.setImageResource(R.drawable.img_tips_gps_sim_none_200x120dp);
        mTextDescription.setText(findString(R.string.GPS_TIPS_NOSIM));
        mTipLevel = TIP_LEVEL_SIM_NONE;
    }

    private void showDeviceDisconnectedTip() {
        mImageThumb.setImageResource(R.drawable.img_tips_gps_disconnect_200x120dp);
        mTextDescription.setText(findString(R.string.GPS_TIPS_OFFLINE));
        mTipLevel = TIP_LEVEL_DEVICE_DISCONNECTED;
    }

    private void showDeviceLowPowerTip() {
        mImageThumb.setImageResource(R.drawable.img_tips_low_power_200x120dp);
        mTextDescription.setText(findString(R.string.GPS_TIPS_LOWPOWER1));
        mTipLevel = TIP_LEVEL_DEVICE_LOW_POWDER;
    }

    private void showSimDisableTip() {
        mImageThumb.setImageResource(R.drawable.img_tips_gps_sim_disable_200x120dp);
        mTextDescription.setText(findString(R.string.GPS_TIPS_SIM_STOP));
        mTipLevel = TIP_LEVEL_SIM_DISABLE;
    }

    private void showLackingValidPeriodTip() {
        mImageThumb.setImageResource(R.drawable.img_tips_gps_sim_charge_200x120dp);
        mTextDescription.setText(findString(R.string.GPS_TIPS_OVER15));
        mTipLevel = TIP_LEVEL_LACK_VALID_PERIOD;
    }

    private void showNormalTip() {
        mImageThumb.setImageResource(R.drawable.img_tips_gps_track_200x120dp);
        mTextDescription.setText(findString(R.string.GPS_TIPS_PATH));
        mTipLevel = TIP_LEVEL_NORMAL;
    }

    /**
     * Empty overrides without a super call, so this fragment does no BLE or device-event handling.
     */
    @Override
    protected void onBleEvent(int event, Object... data) {

    }

    @Override
    protected void onDeviceEvent(int event, String deviceSn, Object... data) {

    }

    @Override
    protected void onDeviceDbEvent(int event, Object... data) {
        // Event 1108 carries the serial at data[0], a SIM status code at data[1] and an expiry
        // timestamp in seconds at data[3].
        if (event == 1108) {
            String sn = (String) data[0];

            if (TextUtils.equals(sn, mDeviceSn)) {
                int deviceCode = (Integer) data[1];
                long deviceTimestamp = (Long) data[3];

                // Each branch checks mTipLevel, so a status only replaces a lower-ranked tip; code
                // 103 while the disconnected tip (rank 4) is showing changes nothing.
                if (deviceCode == 105 && mTipLevel < TIP_LEVEL_SIM_NONE) {
                    showSimNoneTip();
                } else if (deviceCode == 103 && mTipLevel < TIP_LEVEL_SIM_DISABLE) {
                    showSimDisableTip();
                } else {
                    boolean lackingValidPeriod = false;
                    // The expiry comes from the event but the SIM type from the cached device,
                    // which must be present.
                    if (findMTDevice(sn).getSimType() == 201) {

                        long currTimestamp = System.currentTimeMillis() / 1000;

                        int margin = (int) ((deviceTimestamp - currTimestamp) / 86400);
                        lackingValidPeriod = (deviceTimestamp > 0 && margin < 15);
                    }
                    if (lackingValidPeriod && mTipLevel < TIP_LEVEL_LACK_VALID_PERIOD) {
                        showLackingValidPeriodTip();
                    }
                }
            }
        } else if (event == 1109) {
            String sn = (String) data[0];

            if (TextUtils.equals(sn, mDeviceSn)) {
                int settingsLevel = (Integer) data[1];
                // Event 1109 carries a work status at data[1], using the same codes 12 and 11 that
                // initView checks.
                if (settingsLevel == 12 && mTipLevel < TIP_LEVEL_DEVICE_DISCONNECTED) {
                    showDeviceDisconnectedTip();
                } else if (settingsLevel == 11 && mTipLevel < TIP_LEVEL_DEVICE_LOW_POWDER) {
                    showDeviceLowPowerTip();
                }
            }
        }
    }
}
