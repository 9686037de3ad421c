/*
 * Shows one reward screen of the training flow: the layout is inflated and bound, then filled from
 * four template methods that subclasses supply, plus the avatar of the device whose serial came in
 * the arguments. The hosting TrainingActivity moves to its next page when the start button is
 * tapped, or, if a subclass hides that button, through a callback posted on each resume and
 * cancelled on pause.
 */
package com.melnovan.mynt.uix.fragment.training;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.activity.TrainingActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.util.AvatarLoader;

public abstract class RewardFragment extends BaseFragment {

    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_description)
    TextView mTvDescription;
    @BindView(R.id.iv_reward)
    ImageView mIvRewardBg;
    @BindView(R.id.civ_avatar)
    CircleImageView mCivAvatar;
    @BindView(R.id.btn_start)
    Button mBtnStart;

    // parameter
    private String mDeviceSn;

    /**
     * Checks getActivity for null because the callback may fire after the fragment is detached; it
     * assumes the host is a TrainingActivity.
     */
    private final Runnable mAutoAdvance = () -> {
        if (getActivity() != null) {
            ((TrainingActivity) getActivity()).toNextPage();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceSn = getArguments().getString("device_sn");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_training_reward, container, false);
        ButterKnife.bind(this, v);
        this.mTvTitle.setText(generateTitle());
        this.mTvDescription.setText(generateDescription());
        this.mIvRewardBg.setImageResource(generateRewardBackgroundResource());
        // The avatar is looked up from the serial read in onCreate, which stays null when no
        // arguments were given.
        new AvatarLoader().loadImage(mCivAvatar, findMTDevice(mDeviceSn));
        mBtnStart.setText(findString(R.string.EDUCATION_CHECKLOCATION_DIALOG_BUTTON));
        mBtnStart.setVisibility(generateStartBtnVisible() ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!generateStartBtnVisible()) {
            // Posting on a view runs the callback on the UI thread; 1500 ms after resume the page
            // advances unless onPause removes it first.
            mTvTitle.postDelayed(mAutoAdvance, 1500);
        }
    }

    @Override
    public void onPause() {
        // Removing the callback before pausing keeps a backgrounded or departing screen from
        // advancing the flow later.
        mTvTitle.removeCallbacks(mAutoAdvance);
        super.onPause();
    }

    @OnClick(R.id.iv_reward)
    public void onRewardBackgroundClicked(View view) {
        // Tapping the reward image advances the page only when developMode is on.
        if (MyntApplication.developMode) {
            ((TrainingActivity) getActivity()).toNextPage();
        }
    }

    @OnClick(R.id.btn_start)
    public void onStartButtonClick(View view) {
        ((TrainingActivity) getActivity()).toNextPage();
    }

    @NonNull
    protected abstract String generateTitle();
    @NonNull
    protected abstract String generateDescription();
    @DrawableRes
    protected abstract int generateRewardBackgroundResource();
    protected abstract boolean generateStartBtnVisible();

}
