package com.melnovan.mynt.uix.activity.device.setting;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.GpsInfoPresenter;

/**
 * Lets the user set a daily step goal between MIN_STEP and MAX_STEP with a SeekBar. The bar's
 * progress is the goal minus MIN_STEP. onCreate sets the bar and the step label from the device's
 * current goal, and only then attaches the listener. Every progress change updates the label and
 * sends the new goal through GpsInfoPresenter.
 */
public class StepGoalSettingActivity extends BaseDeviceSettingActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * The bar's range is MAX_STEP - MIN_STEP, that is 15000, and progress p stands for a goal of
     * MIN_STEP + p.
     */
    private static int MIN_STEP = 5000;
    private static int MAX_STEP = 20000;
    private SeekBar mSeekBar;
    private TextView mTVStep;
    private GpsInfoPresenter mGpsInfoPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGpsInfoPresenter = new GpsInfoPresenter(this);
        DeviceState device = findMTDevice(mDeviceSn);
        // Without a device, the bar and label stay unset and no listener is attached, so
        // onProgressChanged never runs.
        if (device != null) {
            int step_value = device.getStepGoal();
            mSeekBar = (SeekBar) mFLContent.findViewById(R.id.seekBar);
            mSeekBar.setMax(MAX_STEP - MIN_STEP);
            // A goal of 8000 gives progress 3000. A goal at or below 5000 gives progress 0.
            mSeekBar.setProgress(step_value - MIN_STEP > 0 ? step_value - MIN_STEP : 0);
            // Attached after setProgress, so the initial position does not trigger an update.
            mSeekBar.setOnSeekBarChangeListener(this);
            // Goals at or below MIN_STEP are shown as MIN_STEP, matching the bar at 0.
            int value = step_value - MIN_STEP > 0 ? step_value : MIN_STEP;
            mTVStep = (TextView) mFLContent.findViewById(R.id.tv_step_value);
            mTVStep.setText(value + findString(R.string.GPS_EXERCISE_STEPS));
        }

    }

    @NonNull
    @Override
    protected LayoutResource getLayoutResource() {
        return new LayoutResource() {
            @Override
            public int getTitleResId() {
                return R.string.MYNTSETTING_ACTIVITY_GOAL_TITLE;
            }

            @Override
            public int getThumbnailResId() {
                return R.drawable.img_device_setting_step_150x90dp;
            }

            @Override
            public int getDescriptionResId() {
                return R.string.MYNTSETTING_ACTIVITY_GOAL_DESC;
            }

            @Override
            public int getContentResId() {
                return R.layout.item_setting_seekbar;
            }
        };
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 3000 gives a goal of 8000. fromUser is ignored, so every change, including each
        // step of a drag, sends an update.
        int value = MIN_STEP + progress;
        mTVStep.setText(value + findString(R.string.GPS_EXERCISE_STEPS));
        DeviceState device = findMTDevice(mDeviceSn);
        mGpsInfoPresenter.updateDeviceMode(device, value);
    }

    /**
     * Required by the listener interface; goals are sent from onProgressChanged instead.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
