/*
 * Reward screen after the device-alarm step. It supplies RewardFragment with the title, message
 * and background for this step and hides the start button; newInstance stores the serial under
 * "device_sn".
 */
package com.melnovan.mynt.uix.fragment.training;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.melnovan.mynt.R;

public class DeviceAlarmRewardFragment extends RewardFragment  {

    public static DeviceAlarmRewardFragment newInstance(String deviceSn) {

        Bundle args = new Bundle();
        args.putString("device_sn", deviceSn);

        DeviceAlarmRewardFragment fragment = new DeviceAlarmRewardFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    @NonNull
    protected String generateTitle() {
        return findString(R.string.EDUCATION_MYNTRING_DIALOG_TITLE);
    }

    @Override
    @NonNull
    protected String generateDescription() {
        return findString(R.string.EDUCATION_MYNTRING_DIALOG_MESSAGE);
    }

    @Override
    protected int generateRewardBackgroundResource() {
        return R.drawable.img_training_reward_device_alarm_335dp;
    }

    @Override
    protected boolean generateStartBtnVisible() {
        // Hidden here, whereas the map reward shows it.
        return false;
    }

}
