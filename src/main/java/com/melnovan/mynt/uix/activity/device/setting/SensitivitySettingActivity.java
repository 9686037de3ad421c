package com.melnovan.mynt.uix.activity.device.setting;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.presenter.DeviceSettingPresenter;
import com.melnovan.mynt.thirdpart.rangebar.RangeBar;

/**
 * Lets the user choose an anti-loss sensitivity on a three-tick slider labelled high, middle and
 * low. After the base setup, onCreate builds the labels, finds the RangeBar in the inflated
 * content and places the thumb from the selected mode's stored sensitivity. It registers the
 * listener last. Each index change turns the position into a stored value and saves the selected
 * mode through the presenter.
 */
public class SensitivitySettingActivity extends BaseDeviceSettingActivity implements RangeBar.OnRangeBarChangeListener {

    /**
     * Labels in slider order: index 0 high, 1 middle, 2 low.
     */
    private String[] SENSITIVITY_VALUE_NAMES;

    private RangeBar mRangeBar;

    private DeviceSettingPresenter mAntiLostSettingPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAntiLostSettingPresenter = new DeviceSettingPresenter(this);
        // Must precede setTickCount, which uses the array length as the tick count.
        initRangeValue();
        mRangeBar = (RangeBar) mFLContent.findViewById(R.id.rangebar);
        mRangeBar.setTickCount(SENSITIVITY_VALUE_NAMES.length, SENSITIVITY_VALUE_NAMES, getRangeBarIndex(findMTDevice(mDeviceSn)));
        mRangeBar.setOnRangeBarChangeListener(this);
    }

    @NonNull
    @Override
    protected LayoutResource getLayoutResource() {
        return new LayoutResource() {
            @Override
            public int getTitleResId() {
                return R.string.SENSITIVITY;
            }

            @Override
            public int getThumbnailResId() {
                return R.drawable.img_device_setting_sensitivity_150x90dp;
            }

            @Override
            public int getDescriptionResId() {
                return R.string.MYNTSETTING_LOSS_SENSITIVITY_DESC;
            }

            @Override
            public int getContentResId() {
                return R.layout.item_setting_rangbar;
            }
        };
    }

    @Override
    public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
        // Slider positions run high to low, stored values run the other way
        int type = -1;
        // For example, index 0 (high) stores 2 and index 2 (low) stores 0. The left thumb index is
        // ignored.
        switch (rightThumbIndex) {
            case 0:
                type = 2;
                break;
            case 1:
                type = 1;
                break;
            case 2:
                type = 0;
                break;
            default:
                break;
        }

        // An index outside 0..2 leaves type at -1, so nothing is saved.
        if (type != -1) {
            SportData sportData = findMTDevice(mDeviceSn).getSelectedMode();
            sportData.setSensitivity(type);
            mAntiLostSettingPresenter.saveSetting(mDeviceSn, sportData);
        }

    }

    private void initRangeValue() {
        SENSITIVITY_VALUE_NAMES = new String[3];
        SENSITIVITY_VALUE_NAMES[0] = findString(R.string.SENSITIVITY_TYPE_HIGH);
        SENSITIVITY_VALUE_NAMES[1] = findString(R.string.SENSITIVITY_TYPE_MIDDLE);
        SENSITIVITY_VALUE_NAMES[2] = findString(R.string.SENSITIVITY_TYPE_LOW);
    }

    /**
     * Stored 2 shows index 0 and stored 0 shows index 2. Stored 1, like any other value, keeps the
     * default middle index 1.
     */
    private int getRangeBarIndex(DeviceState device) {
        SportData data = device.getSelectedMode();
        int type = data.getSensitivity();
        int indextemp = 1;
        switch (type) {
            case 2:
                indextemp = 0;
                break;
            case 0:
                indextemp = 2;
                break;
        }
        return indextemp;
    }
}
