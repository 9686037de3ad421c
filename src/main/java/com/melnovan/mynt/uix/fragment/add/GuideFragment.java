/*
 * Pairing guide for one device kind: it plays a looping Lottie animation chosen by the device
 * kind. Depending on the view type, it shows either first-time instructions or a failure-and-retry
 * message. Both values come from the arguments that newInstance writes and onCreate reads back.
 * The confirm button opens ScanFragment for the same kind.
 */
package com.melnovan.mynt.uix.fragment.add;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.melnovan.mynt.R;

public class GuideFragment extends BaseAddFragment {

    /**
     * Asset paths for the three Lottie animations. Each pair is an image folder and the JSON that
     * uses it, and setupLottieView picks one pair by mMyntType.
     */
    private final String MYNT_BIND_IMAGE_PATH = "lottie/mynt_bind/images";
    private final String MYNT_BIND_JSON_NAME = "lottie/mynt_bind/mynt_bind.json";
    private final String ES_BIND_IMAGE_PARH = "lottie/es_bind/images";
    private final String ES_BIND_JSON_NAME = "lottie/es_bind/es_bind.json";
    private final String GPS_BIND_IMAGE_PATH = "lottie/gps_bind/images";
    private final String GPS_BIND_JSON_NAME = "lottie/gps_bind/gps_bind.json";

    public static GuideFragment newInstance(int viewType, int myntType) {
        GuideFragment fragment = new GuideFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_VIEW_TYPE, viewType);
        args.putInt(EXTRA_MYNT_TYPE, myntType);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only VIEW_TYPE_NEW is tested in onViewCreated, so VIEW_TYPE_TRY or any other value takes the
     * failure branch.
     */
    public static final int VIEW_TYPE_NEW = 1;
    public static final int VIEW_TYPE_TRY = 2;

    private static final String EXTRA_VIEW_TYPE = "sn";

    private static final String EXTRA_MYNT_TYPE = "mynt_type";

    private int mViewType;
    private int mMyntType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_guide, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both fields stay 0, which matches no device kind: no animation is set,
        // the texts take the failure branch, and the confirm button does nothing.
        if (getArguments() != null) {
            mViewType = getArguments().getInt(EXTRA_VIEW_TYPE);
            mMyntType = getArguments().getInt(EXTRA_MYNT_TYPE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated: myntType=" + mMyntType);

        TextView tvTip = (TextView) view.findViewById(R.id.tv_tip);
        TextView tvSubTip = (TextView) view.findViewById(R.id.tv_sub_tip);
        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);

        // setupLottieView sets the asset folder and JSON by device kind. Weak caching lets the
        // parsed animation be released once no view holds it, and loop(true) makes playback
        // repeat.
        LottieAnimationView lavMynt = (LottieAnimationView) view.findViewById(R.id.lav_mynt_bind);
        setupLottieView(lavMynt);
        lavMynt.setDrawingCacheEnabled(true);
        lavMynt.useExperimentalHardwareAcceleration();
        lavMynt.loop(true);
        lavMynt.playAnimation();

        // For a new pairing the subtitle names the device kind. For a retry the subtitle is hidden
        // and the button offers to retry.
        if (mViewType == VIEW_TYPE_NEW) {
            tvTip.setText(findString(R.string.PAIR_PROMPT_FORALL));
            setupTipTextView(tvSubTip);
            btnConfirm.setText(findString(R.string.PAIR_DONE));
        } else {
            tvTip.setText(findString(R.string.PAIR_FAIL));
            tvSubTip.setVisibility(View.GONE);
            btnConfirm.setText(findString(R.string.PAIR_RETRY));
        }

        // The literal cases 1, 2 and 3 match MYNT_TYPE_MYNT, MYNT_TYPE_GPS and MYNT_TYPE_ES, so
        // ScanFragment receives the same kind this guide was opened with. isReplace is false here,
        // unlike in ChooseFragment's handlers.
        btnConfirm.setOnClickListener(v -> {
            switch (mMyntType) {
                case 1:
                    toNextFragment(ScanFragment.newInstance(MYNT_TYPE_MYNT), false);
                    break;
                case 2:
                    toNextFragment(ScanFragment.newInstance(MYNT_TYPE_GPS), false);
                    break;
                case 3:
                    toNextFragment(ScanFragment.newInstance(MYNT_TYPE_ES), false);
                    break;
                default:
                    break;
            }
        });
    }

    private void setupLottieView(LottieAnimationView lavMynt) {
        switch (mMyntType) {
            case 1:
                lavMynt.setImageAssetsFolder(MYNT_BIND_IMAGE_PATH);
                lavMynt.setAnimation(MYNT_BIND_JSON_NAME, LottieAnimationView.CacheStrategy.Weak);
                break;
            case 2:
                lavMynt.setImageAssetsFolder(GPS_BIND_IMAGE_PATH);
                lavMynt.setAnimation(GPS_BIND_JSON_NAME, LottieAnimationView.CacheStrategy.Weak);
                break;
            case 3:
                lavMynt.setImageAssetsFolder(ES_BIND_IMAGE_PARH);
                lavMynt.setAnimation(ES_BIND_JSON_NAME, LottieAnimationView.CacheStrategy.Weak);
                break;
            default:
                break;
        }
    }

    /**
     * An unknown kind leaves the subtitle unchanged.
     */
    private void setupTipTextView(TextView tvTip) {
        switch (mMyntType) {
            case 1:
                tvTip.setText(findString(R.string.PAIR_PROMPT_MYNT_MESSAGE));
                break;
            case 2:
                tvTip.setText(findString(R.string.PAIR_PROMPT_GPS_MESSAGE));
                break;
            case 3:
                tvTip.setText(findString(R.string.PAIR_PROMPT_ES_MESSAGE));
                break;
            default:
                break;
        }
    }

    @Override
    public String getFragmentTag() {
        return "GuideFragment";
    }
}
