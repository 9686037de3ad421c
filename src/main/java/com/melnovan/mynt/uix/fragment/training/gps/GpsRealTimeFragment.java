/*
 * Fills the common training page with the real-time mode texts and Lottie assets, and keeps the
 * device serial from its arguments. Its medal popup is taller, shows a start button whose click
 * dismisses it, and on dismissal opens SimDetectionActivity for that serial and finishes the
 * current activity instead of turning the training page.
 */
package com.melnovan.mynt.uix.fragment.training.gps;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.activity.SimDetectionActivity;
import com.melnovan.mynt.uix.dlg.TrainingMedalPopWin;
import com.melnovan.mynt.uix.view.widget.BaseView;

/**
 * GPS real-time mode
 *
 */
public class GpsRealTimeFragment extends CommonTrainingFragment {

    private String mDeviceSn;

    public static GpsRealTimeFragment newInstance(String deviceSN) {
        GpsRealTimeFragment fragment = new GpsRealTimeFragment();
        Bundle args = new Bundle();
        args.putString("device_sn", deviceSN);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceSn = getArguments().getString("device_sn");
        }
    }

    @Override
    protected String generateTrainingTitle() {
        return findString(R.string.EDUCATION_REALTIME_TITLE);
    }

    @Override
    protected String generateTrainingDescription() {
        return findString(R.string.EDUCATION_REALTIME_MESSAGE);
    }

    @Override
    protected String generateAnimImageFolder() {
        return "lottie/gps_real_time_mode/images";
    }

    @Override
    protected String generateAnimJsonName() {
        return "lottie/gps_real_time_mode/gps_real_time_mode.json";
    }

    @Override
    protected void showMedalPopWin() {
        TrainingMedalPopWin popWin = new TrainingMedalPopWin(getActivity(),
                R.drawable.mynt_howtouse_step3_congrats_312x470dp,
                R.string.EDUCATION_REALTIME_DIALOG_TITLE,
                R.string.EDUCATION_REALTIME_DIALOG_MESSAGE);
        // 509 dp is converted to pixels with the screen density before being used as the popup
        // height.
        popWin.setHeight((int) BaseView.dip2px(getActivity(), 509f));
        popWin.setStartButtonVisible(true);
        // Auto-dismiss is turned off, so the start button's handler does the dismissing.
        popWin.setAutoDismiss(false);
        popWin.setStartButtonClickEvent((v) -> popWin.dismiss());
        popWin.setOnDismissListener(() -> {
            // Skipped when the activity is already finishing, since getActivity is then used to
            // start and finish screens.
            if (!isActivityFinish(GpsRealTimeFragment.this)) {
                SimDetectionActivity.toActivity(getActivity(), mDeviceSn);
                getActivity().finish();
            }
        });
        popWin.showInCenter();
    }

}
