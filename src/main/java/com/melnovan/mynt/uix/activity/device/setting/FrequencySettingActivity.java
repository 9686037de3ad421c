package com.melnovan.mynt.uix.activity.device.setting;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melnovan.mynt.R;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.presenter.DeviceSettingPresenter;
import com.melnovan.mynt.thirdpart.rangebar.RangeBar;

/**
 * Lets the user choose one of three location-report frequencies on a three-tick slider. After the
 * base setup, onCreate builds the labels and finds the RangeBar inside the inflated content. It
 * places the thumb from the selected mode's stored frequency and then starts listening. Each index
 * change converts the slider position to a stored type and saves it on the selected mode through
 * the presenter. LossSettings then turns that type into an interval, which DeviceManager writes to
 * the device.
 */
public class FrequencySettingActivity extends BaseDeviceSettingActivity implements RangeBar.OnRangeBarChangeListener {

    /**
     * Labels in slider order: index 0 slow, 1 middle, 2 fast.
     */
    private String[] FREQUENCY_VALUE_NAMES;

    private RangeBar mRangeBar;

    private DeviceSettingPresenter mAntiLostSettingPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAntiLostSettingPresenter = new DeviceSettingPresenter(this);
        // Must run before setTickCount, which reads the label array's length.
        initRangeValue();
        mRangeBar = (RangeBar) mFLContent.findViewById(R.id.rangebar);
        mRangeBar.setTickCount(FREQUENCY_VALUE_NAMES.length, FREQUENCY_VALUE_NAMES, getRangeBarIndex(findMTDevice(mDeviceSn)));
        // Registered after the initial index is set, so that setup never reaches
        // onIndexChangeListener.
        mRangeBar.setOnRangeBarChangeListener(this);
    }

    @NonNull
    @Override
    protected LayoutResource getLayoutResource() {
        return new LayoutResource() {
            @Override
            public int getTitleResId() {
                return R.string.GPS_MYNT_FREQUENCY;
            }

            @Override
            public int getThumbnailResId() {
                return R.drawable.img_device_setting_location_frequency_150x90dp;
            }

            @Override
            public int getDescriptionResId() {
                return R.string.MYNTSETTING_LOSS_FREQUENCY_DESC;
            }

            @Override
            public int getContentResId() {
                return R.layout.item_setting_rangbar;
            }
        };

    }

    @Override
    public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
        // Slider positions run slow to fast, stored values run the other way
        int type = -1;
        // Only the right thumb index is used. For example, index 0 (slow) gives type 3 and index 2
        // (fast) gives type 1.
        switch (rightThumbIndex) {
            case 0:
                type = 3;
                break;
            case 1:
                type = 2;
                break;
            case 2:
                type = 1;
                break;
            default:
                break;
        }

        // An index outside 0..2 leaves type at -1, so nothing is saved or written.
        if (type != -1) {
            DeviceState device = findMTDevice(mDeviceSn);
            SportData sportData = device.getSelectedMode();
            // The selected mode object is changed in place before it is passed to saveSetting.
            sportData.setFrequency(type);
            mAntiLostSettingPresenter.saveSetting(mDeviceSn, sportData);

            // The stored type is converted to the interval in minutes that is written to the
            // device. No completion callback is passed.
            int data = LossSettings.getFrequencyValue(type);
            DeviceManager.getInstance().writeLocateInterval(device, data, null);
        }
    }

    private void initRangeValue() {
        FREQUENCY_VALUE_NAMES = new String[3];
        FREQUENCY_VALUE_NAMES[0] = findString(R.string.FREQUENCY_TYPE_SLOW);
        FREQUENCY_VALUE_NAMES[1] = findString(R.string.FREQUENCY_TYPE_MIDDLE);
        FREQUENCY_VALUE_NAMES[2] = findString(R.string.FREQUENCY_TYPE_FAST);
    }

    /**
     * Inverse of the listener's mapping: type 3 gives index 0, 2 gives 1 and 1 gives 2. Any other
     * stored value shows the middle tick.
     */
    private int getRangeBarIndex(DeviceState device) {
        SportData data = device.getSelectedMode();
        int type = data.getFrequency();
        int indextemp = 1;
        switch (type) {
            case 3:
                indextemp = 0;
                break;
            case 2:
                indextemp = 1;
                break;
            case 1:
                indextemp = 2;
                break;
        }
        return indextemp;
    }
}
