/*
 * Loss-settings step for GPS devices: it reuses LossSettingFragment's flow but swaps in a GPS
 * layout, an UpdateFrequencyHelper and a scenario list that starts with two GPS scenarios. Because
 * the base indexes this list with mDefaultIndex, the default here is gpsChildScenario rather than
 * keysScenario.
 */
package com.melnovan.mynt.uix.fragment.add;

import android.os.Bundle;
import android.view.View;

import com.melnovan.mynt.R;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.uix.helper.LossProfileHelper;
import com.melnovan.mynt.uix.helper.UpdateFrequencyHelper;

public class GpsLossSettingFragment extends LossSettingFragment {

    public static GpsLossSettingFragment newInstance(String sn) {
        GpsLossSettingFragment fragment = new GpsLossSettingFragment();

        Bundle args = new Bundle();
        args.putString(ARG_SN, sn);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return "GpsLossSettingFragment";
    }

    @Override
    protected int generateLossProfileLayoutId() {
        return R.layout.layout_device_loss_profile_gps;
    }

    @Override
    protected LossProfileHelper initLossProfile(View layout) {
        // Runs from the base initViews after mUseProfiles is filled, so
        // mUseProfiles[mDefaultIndex] is ready. Unlike the base, it binds with bindProfile and
        // passes no device type.
        UpdateFrequencyHelper frequencyHelper = new UpdateFrequencyHelper(layout);
        frequencyHelper.setTipText(R.string.ADD_COLLECT_HINT);
        frequencyHelper.bindProfile(mUseProfiles[mDefaultIndex], 0);
        return frequencyHelper;
    }

    @Override
    protected LossSettings.LossScenario[] getUseProfiles() {
        // Order matters, because list positions are what the mode selector reports to
        // onSelectedChange.
        return new LossSettings.LossScenario[]{
                LossSettings.gpsChildScenario,
                LossSettings.gpsOldmanScenario,

                LossSettings.purseScenario,
                LossSettings.carScenario,
                LossSettings.childScenario,
                LossSettings.petScenario,
                LossSettings.backpackScenario,
                LossSettings.suitcaseScenario,
                LossSettings.luggageCaseScenario
        };
    }

    @Override
    protected void onLossProfileChanged(LossSettings.LossScenario profileSettings) {
        mLossProfileHelper.bindProfile(profileSettings, 0);
    }
}
