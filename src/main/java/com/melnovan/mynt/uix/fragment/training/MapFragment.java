/*
 * Training page for checking the device's location. The view shows a localized title, message and
 * next-button label, loads the device avatar, and pulses a circle image. The next button advances
 * TrainingActivity. The pulse starts in onCreateView and is cleared in onDestroyView.
 */
package com.melnovan.mynt.uix.fragment.training;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.activity.TrainingActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.util.AvatarLoader;

public class MapFragment extends BaseFragment {

    private String mDeviceSn;

    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_description)
    TextView mTvDescription;
    @BindView(R.id.btn_next)
    Button mBtnNext;
    @BindView(R.id.civ_avatar)
    CircleImageView mCivAvatar;
    @BindView(R.id.iv_map_circle)
    ImageView mIvMapCircle;

    public static MapFragment newInstance(String deviceSn) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString("device_sn", deviceSn);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mDeviceSn stays null and is passed as such to findMTDevice.
        if (getArguments() != null) {
            mDeviceSn = getArguments().getString("device_sn");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_training_map, container, false);
        // All bound fields used below are null until this call.
        ButterKnife.bind(this, view);

        mTvTitle.setText(findString(R.string.EDUCATION_CHECKLOCATION_TITLE));
        mTvDescription.setText(findString(R.string.EDUCATION_CHECKLOCATION_MESSAGE));
        mBtnNext.setText(findString(R.string.BTN_NOTI_GUIDE_CMF));

        AvatarLoader avatarLoader = new AvatarLoader();
        avatarLoader.loadImage(mCivAvatar, findMTDevice(mDeviceSn));

        // Scales from 1 to 1.3 on both axes around the image centre. With 1200 ms per pass,
        // reverse mode and infinite repeats, it grows for 1.2 s, shrinks for 1.2 s, and loops.
        ScaleAnimation animation = new ScaleAnimation(1, 1.3f, 1, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1200);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        mIvMapCircle.startAnimation(animation);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The animation repeats without end, so it is cleared explicitly when the view goes away.
        mIvMapCircle.clearAnimation();
    }

    /**
     * The cast assumes the host activity is a TrainingActivity.
     */
    @OnClick(R.id.btn_next)
    public void onNextClicked(View view) {
        ((TrainingActivity) getActivity()).toNextPage();
    }
}
