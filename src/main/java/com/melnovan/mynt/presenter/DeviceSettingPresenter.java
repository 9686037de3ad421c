/*
 * Thin wrapper over DeviceBasePresenter that forwards usage changes to updateUsageInfo, reordering
 * the arguments, and sport data to updateDeviceInfo.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.mynt.model.SportData;

public class DeviceSettingPresenter extends DeviceBasePresenter {

    public DeviceSettingPresenter(Context context) {
        super(context);
    }

    public void updateUsage(String deviceId, int usage, String usageName, String colorGradient) {
        updateUsageInfo(deviceId, usageName, colorGradient, usage);
    }

    public void saveSetting(String deviceId, SportData sportData) {
        super.updateDeviceInfo(deviceId, sportData);
    }
}
