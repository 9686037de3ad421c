/*
 * Fills the common training page with the check-location texts and the gps_map Lottie assets, and
 * shows a medal popup whose dismissal moves TrainingActivity to its next page.
 */
package com.melnovan.mynt.uix.fragment.training.gps;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.activity.TrainingActivity;
import com.melnovan.mynt.uix.dlg.TrainingMedalPopWin;

public class GpsMapFragment extends CommonTrainingFragment {

    public static GpsMapFragment newInstance() {
        return new GpsMapFragment();
    }

    @Override
    protected String generateTrainingTitle() {
        return findString(R.string.EDUCATION_CHECKLOCATION_TITLE);
    }

    @Override
    protected String generateTrainingDescription() {
        return findString(R.string.EDUCATION_CHECKLOCATION_MESSAGE);
    }

    @Override
    protected String generateAnimImageFolder() {
        // Paths are relative to the app's assets; this folder holds the images referenced by the
        // JSON below.
        return "lottie/gps_map/images";
    }

    @Override
    protected String generateAnimJsonName() {
        return "lottie/gps_map/gps_map.json";
    }

    @Override
    protected void showMedalPopWin() {
        TrainingMedalPopWin popWin = new TrainingMedalPopWin(getActivity(),
                R.drawable.training_medal_gps_map,
                R.string.EDUCATION_CHECKLOCATION_DIALOG_TITLE,
                R.string.EDUCATION_CHECKLOCATION_DIALOG_MESSAGE);
        // getActivity is checked because dismissal can happen after the fragment is detached.
        popWin.setOnDismissListener(() -> {
            if (getActivity() != null) {
                ((TrainingActivity) getActivity()).toNextPage();
            }
        });
        popWin.showInCenter();
    }

}
