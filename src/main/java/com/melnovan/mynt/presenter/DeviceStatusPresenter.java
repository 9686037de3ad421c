/*
 * Exposes the inherited device-settings and control-mode updates through overrides that only
 * delegate to DeviceBasePresenter.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.mynt.model.SportSummary;

public class DeviceStatusPresenter extends DeviceBasePresenter {

    public DeviceStatusPresenter(Context context) {
        super(context);
    }

    @Override
    public void updateDeviceSettings(String sn, SportSummary summary) {
        super.updateDeviceSettings(sn, summary);
    }

    @Override
    public void setControlMode(String sn, int model) {
        super.setControlMode(sn, model);
    }
}
