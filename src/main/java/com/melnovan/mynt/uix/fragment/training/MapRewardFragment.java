/*
 * Reward screen after the map step. It gives RewardFragment the title, message and background for
 * this step and shows the start button; newInstance stores the serial under "device_sn".
 */
package com.melnovan.mynt.uix.fragment.training;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.melnovan.mynt.R;

public class MapRewardFragment extends RewardFragment {

    public static MapRewardFragment newInstance(String deviceSn) {

        Bundle args = new Bundle();
        args.putString("device_sn", deviceSn);

        MapRewardFragment fragment = new MapRewardFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    @NonNull
    protected String generateTitle() {
        return findString(R.string.EDUCATION_CHECKLOCATION_DIALOG_TITLE);
    }

    @Override
    @NonNull
    protected String generateDescription() {
        return findString(R.string.EDUCATION_CHECKLOCATION_DIALOG_MESSAGE);
    }

    @Override
    protected int generateRewardBackgroundResource() {
        return R.drawable.img_training_reward_map_335dp;
    }

    @Override
    protected boolean generateStartBtnVisible() {
        // Shown here, while the device-alarm reward hides it.
        return true;
    }

}
