/*
 * Displays a device's step and calorie totals as numbers and as progress plates, plus a daily-goal
 * row that opens StepGoalSettingActivity. onCreateView binds the views, sets the title texts and
 * calls initView. initView fills everything from the cached DeviceState and then asks
 * GpsInfoPresenter for fresher activity info. The presenter answers through the anonymous adapter,
 * which overwrites the same four views. Device events 1002 and 1003 for this serial re-evaluate
 * whether the goal row is enabled, and returning from the goal screen rereads the goal from the
 * cached device.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.model.ActivityInfo;
import com.melnovan.mynt.presenter.GpsInfoPresenter;
import com.melnovan.mynt.uix.activity.device.setting.StepGoalSettingActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.view.binder.EnabledStateDisplayer;
import com.melnovan.mynt.uix.view.widget.PlateView;

public class GpsActivityFragment extends BaseFragment implements View.OnClickListener {

    private static final String ARG_SN = "sn";

    /**
     * Request code passed to startActivityForResult when opening the step-goal screen.
     */
    private final int REQ_STEP_GOAL = 101;

    @BindView(R.id.pl_step)
    PlateView mPvStep;
    @BindView(R.id.pl_cal)
    PlateView mPvCal;
    @BindView(R.id.tv_step)
    TextView mTvStep;
    @BindView(R.id.tv_cal)
    TextView mTvCal;

    @BindView(R.id.rl_daily_goal)
    RelativeLayout mRlDailyGoal;
    /**
     * Not bound by id; initView looks it up inside the goal row, so it stays null until initView
     * gets past its device checks.
     */
    TextView mTvDailyGoalValue;

    private String mDeviceSn;

    private GpsInfoPresenter mGpsInfoPresenter;

    /**
     * Presenter callbacks: only the two overridden methods act, and the rest keep
     * EmptyGpsInfoView's behaviour.
     */
    private GpsInfoPresenter.EmptyGpsInfoView mIGpsInfoAdapter = new GpsInfoPresenter.EmptyGpsInfoView() {

        @Override
        public void onActivityInfo(ActivityInfo info) {
            int step = info.getStep();
            int calorie = info.getCalorie();
            int stepGoal = info.getStepGoal();
            int calGoal = info.getCalorieGoal();

            mTvStep.setText(String.valueOf(step));
            mTvCal.setText(String.valueOf(calorie));
            // Each ratio is value over goal, and a zero goal gives 0 instead of a division by
            // zero. 4500 steps against a 6000 goal gives 0.75; the ratio is not capped, so 9000 of
            // 6000 passes 1.5.
            mPvStep.setPlateBorderForeRatio(stepGoal != 0 ? step / (float) stepGoal : 0);
            mPvCal.setPlateBorderForeRatio(calGoal != 0 ? calorie / (float) calGoal : 0);
        }

        @Override
        public void onException(Throwable e) {
            // Forwards presenter failures to the fragment's own onException.
            GpsActivityFragment.this.onException(e);
        }
    };

    public static GpsActivityFragment newInstance(@NonNull String deviceSn) {
        GpsActivityFragment fragment = new GpsActivityFragment();

        Bundle args = new Bundle();
        args.putCharSequence(ARG_SN, deviceSn);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceSn = getArguments().getString(ARG_SN);

        mGpsInfoPresenter = new GpsInfoPresenter(getContext());
        mGpsInfoPresenter.attachView(mIGpsInfoAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mGpsInfoPresenter.detachView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_gps_activity, container, false);
        ButterKnife.bind(this, view);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(findString(R.string.MYNTSETTING_ACTIVITY_TITLE));

        TextView tvDesc = (TextView) view.findViewById(R.id.tv_description);
        tvDesc.setText(findString(R.string.MYNTSETTING_ACTIVITY_DESC));

        initView();

        return view;
    }

    private void initView() {
        DeviceState device = findMTDevice(mDeviceSn);
        // Only device type 1 is handled. For a missing device or any other type, the views keep
        // their layout defaults, the goal row gets no listener and no activity info is requested.
        if (device == null || device.getDeviceType() != 1) {
            return;
        }

        mTvStep.setText(String.valueOf(device.getStep()));
        mTvCal.setText(String.valueOf(device.getCalorie()));
        mPvStep.setPlateBorderForeRatio(device.getStepGoal() != 0 ? device.getStep() / (float) device.getStepGoal() : 0);
        mPvCal.setPlateBorderForeRatio(device.getCalorieGoal() != 0 ? device.getCalorie() / (float) device.getCalorieGoal() : 0);

        // The enabled state comes from EnabledStateDisplayer and is updated again from
        // onDeviceEvent.
        mRlDailyGoal.setEnabled(EnabledStateDisplayer.isEnabledFor(device));
        mRlDailyGoal.setOnClickListener(this);

        TextView tvSettingName = (TextView) mRlDailyGoal.findViewById(R.id.tv_setting_name);
        tvSettingName.setText(findString(R.string.MYNTSETTING_ACTIVITY_GOAL_TITLE));

        mTvDailyGoalValue = (TextView) mRlDailyGoal.findViewById(R.id.tv_setting_value);
        // The goal number is concatenated directly with the localized steps label, so a goal of
        // 8000 shows as 8000 followed by that label.
        mTvDailyGoalValue.setText(device.getStepGoal() + findString(R.string.GPS_EXERCISE_STEPS));

        // Requested last, so the presenter's result replaces the cached values already shown.
        mGpsInfoPresenter.loadActivityInfo(mDeviceSn);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Neither the request code nor the result code is checked; the goal is reread from the
        // cached device whenever any result comes back.
        DeviceState device = findMTDevice(mDeviceSn);
        int stepGoal = device.getStepGoal();
        mTvDailyGoalValue.setText(stepGoal + findString(R.string.GPS_EXERCISE_STEPS));
    }

    @Override
    public void onClick(View v) {
        if (v == mRlDailyGoal) {
            Intent intent = new Intent(getContext(), StepGoalSettingActivity.class);
            intent.putExtra("device_sn", mDeviceSn);
            startActivityForResult(intent, REQ_STEP_GOAL);
        }
    }

    /**
     * 接收设备相关事件
     *
     * @param event 设备相关事件
     * @param sn 设备SN
     */
    @Override
    protected void onDeviceEvent(int event, String sn, Object... data) {
        super.onDeviceEvent(event, sn, data);

        // TextUtils.equals also accepts a null serial on either side without throwing.
        if (TextUtils.equals(mDeviceSn, sn) &&
                (event == 1002 || event == 1003)) {

            EnabledStateDisplayer displayer = new EnabledStateDisplayer();
            displayer.updateView(findMTDevice(mDeviceSn), mRlDailyGoal);
        }
    }

}
