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
 * Lets the user choose the phone-side alarm type on a four-tick slider labelled off, short, middle
 * and long. The flow follows the other slider screens: base setup, labels, RangeBar lookup in the
 * content, then a start index from the selected mode's phone alarm value. The listener is
 * registered last. Each index change maps the position to a stored value and saves the updated
 * selected mode through the presenter. The thumbnail is the one part that varies: it depends on
 * the device's type.
 */
public class PhoneAlarmSettingActivity extends BaseDeviceSettingActivity implements RangeBar.OnRangeBarChangeListener {

    /**
     * Labels in slider order: off, short, middle, long.
     */
    private String[] ALARM_VALUE_NAMES;

    private RangeBar mRangeBar;

    private DeviceSettingPresenter mAntiLostSettingPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAntiLostSettingPresenter = new DeviceSettingPresenter(this);
        // Must run before setTickCount reads the label count.
        initRangeValue();
        mRangeBar = (RangeBar) mFLContent.findViewById(R.id.rangebar);
        mRangeBar.setTickCount(ALARM_VALUE_NAMES.length, ALARM_VALUE_NAMES, getRangeBarIndex(findMTDevice(mDeviceSn)));
        mRangeBar.setOnRangeBarChangeListener(this);
    }

    @NonNull
    @Override
    protected LayoutResource getLayoutResource() {
        return new LayoutResource() {
            @Override
            public int getTitleResId() {
                return R.string.PHONE_ALARM_TYPE;
            }

            // Device type 2 gets the _es picture and every other type gets the _mynt one. In the
            // shown code only initView asks for this, and it does so only after findMTDevice has
            // returned a device.
            @Override
            public int getThumbnailResId() {
                return findMTDevice(mDeviceSn).getDeviceType() == 2 ? R.drawable.img_device_setting_phone_alarm_es_200x120dp
                        : R.drawable.img_device_setting_phone_alarm_mynt_200x120dp;
            }

            @Override
            public int getDescriptionResId() {
                return R.string.MYNTSETTING_LOSS_PHONEALARM_DESC;
            }

            @Override
            public int getContentResId() {
                return R.layout.item_setting_rangbar;
            }
        };
    }

    @Override
    public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
        // The last two slider positions map to swapped stored values
        int type = -1;
        // The ticks map as 0 to 0, 1 to 1, 2 to 3 and 3 to 2. For example, choosing the middle
        // label stores 3.
        switch (rightThumbIndex) {
            case 0:
                type = 0;
                break;
            case 1:
                type = 1;
                break;
            case 2:
                type = 3;
                break;
            case 3:
                type = 2;
                break;
            default:
                break;
        }

        // An index outside 0..3 leaves type at -1 and nothing is saved.
        if (type != -1) {
            SportData sportData = findMTDevice(mDeviceSn).getSelectedMode();
            sportData.setPhoneAlarm(type);
            mAntiLostSettingPresenter.saveSetting(mDeviceSn, sportData);
        }
    }

    private void initRangeValue() {
        ALARM_VALUE_NAMES = new String[4];
        ALARM_VALUE_NAMES[0] = findString(R.string.ALARM_TYPE_OFF);
        ALARM_VALUE_NAMES[1] = findString(R.string.ALARM_TYPE_SHORT);
        ALARM_VALUE_NAMES[2] = findString(R.string.ALARM_TYPE_MIDDLE);
        ALARM_VALUE_NAMES[3] = findString(R.string.ALARM_TYPE_LONG);
    }

    /**
     * Inverse of the listener's mapping: stored 2 shows the long tick (3) and stored 3 shows the
     * middle tick (2). Unknown values default to index 2.
     */
    private int getRangeBarIndex(DeviceState device) {
        SportData data = device.getSelectedMode();
        int mAlarmType = data.getPhoneAlarm();
        int indextemp = 2;
        switch (mAlarmType) {
            case 0:
                indextemp = 0;
                break;
            case 1:
                indextemp = 1;
                break;
            case 2:
                indextemp = 3;
                break;
            case 3:
                indextemp = 2;
                break;
            default:
                break;
        }
        return indextemp;
    }
}
