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
 * Lets the user choose the device-side alarm type on a four-tick slider labelled off, short,
 * middle and long. onCreate runs after the base setup, so the RangeBar is found in the inflated
 * content. The thumb starts at the tick for the selected mode's stored alarm value, and the
 * listener is set last. Each index change maps the position to a stored value and saves it on the
 * selected mode through the presenter. Nothing is written to the device directly here.
 */
public class MyntAlarmSettingActivity extends BaseDeviceSettingActivity implements RangeBar.OnRangeBarChangeListener {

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
        // Must run before setTickCount, which uses the label count as the tick count.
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
                return R.string.MYNT_ALARM_TYPE;
            }

            @Override
            public int getThumbnailResId() {
                return R.drawable.img_device_setting_device_alarm_200x120dp;
            }

            @Override
            public int getDescriptionResId() {
                return R.string.MYNTSETTING_LOSS_MYNTALARM_DESC;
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
        // For example, the middle tick (index 2) stores 3 and the long tick (index 3) stores 2.
        // Off and short store their own index.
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
        // Indexes outside 0..3 leave type at -1 and save nothing.
        if (type != -1) {
            DeviceState device = findMTDevice(mDeviceSn);
            SportData sportData = device.getSelectedMode();
            sportData.setMyntAlarm(type);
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
     * Inverse of the listener's mapping, so values round-trip: stored 3 gives index 2, which
     * stores 3 again. Unknown stored values fall back to index 2, the middle label.
     */
    private int getRangeBarIndex(DeviceState device) {
        SportData data = device.getSelectedMode();
        int mtype = data.getMyntAlarm();
        int indextemp = 2;
        switch (mtype) {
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
