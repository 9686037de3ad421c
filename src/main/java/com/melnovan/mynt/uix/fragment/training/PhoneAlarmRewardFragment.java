/*
 * Supplies the phone-alarm title, message and reward image to RewardFragment through its template
 * methods.
 */
package com.melnovan.mynt.uix.fragment.training;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.melnovan.mynt.R;

public class PhoneAlarmRewardFragment extends RewardFragment {

    public static PhoneAlarmRewardFragment newInstance(String deviceSN) {
        final Bundle args = new Bundle();
        // The device serial goes under the "device_sn" key, which RewardFragment.onCreate reads
        // back.
        args.putString("device_sn", deviceSN);
        PhoneAlarmRewardFragment phoneAlarmRewardFragment = new PhoneAlarmRewardFragment();
        phoneAlarmRewardFragment.setArguments(args);
        return phoneAlarmRewardFragment;
    }

    @NonNull
    @Override
    protected String generateTitle() {
        return findString(R.string.EDUCATION_PHONERING_DIALOG_TITLE);
    }

    @NonNull
    @Override
    protected String generateDescription() {
        return findString(R.string.EDUCATION_PHONERING_DIALOG_MESSAGE);
    }

    @Override
    protected int generateRewardBackgroundResource() {
        return R.drawable.img_training_reward_phone_alarm_335dp;
    }

    @Override
    protected boolean generateStartBtnVisible() {
        // Returning false both hides the start button and makes RewardFragment advance to the next
        // training page 1500 ms after each resume.
        return false;
    }

}
