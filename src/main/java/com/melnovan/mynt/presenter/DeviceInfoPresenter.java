/*
 * Turns a chosen control mode or loss scenario into calls on the shared device logic in
 * DeviceBasePresenter: a mode becomes a control-mode change, and a scenario becomes either a usage
 * change under a localized name or a SportData update.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.melnovan.mynt.ControlModes;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.device.DeviceState;

public class DeviceInfoPresenter extends DeviceBasePresenter {

    public DeviceInfoPresenter(Context context) {
        super(context);
    }

    public void saveDeviceInfo(DeviceState deviceState, ControlModes.ModeDefinition mode) {
        setControlMode(deviceState.getSerialNumber(), mode.getModeId());
    }

    public void saveDeviceInfo(DeviceState deviceState, LossSettings.LossScenario scenario) {
        // The name is localized at call time, which is the same form isUsageMatched later compares
        // against.
        String usageName = LanguageManager.getString(scenario.getNameRes());
        String colorGradient = scenario.getColorHex();
        updateUsageInfo(deviceState.getSerialNumber(), usageName, colorGradient, scenario.getOutlineColor());
    }

    public void saveDeviceConfig(String sn, LossSettings.LossScenario scenario) {
        // An empty serial number or a null scenario does nothing.
        if (TextUtils.isEmpty(sn) || scenario == null) {
            return;
        }
        // The SportData takes the serial number, the scenario name and its five color values.
        SportData sportData = new SportData(
                sn,
                scenario.getName(),
                scenario.getOutlineColor(),
                scenario.getPrimaryColor(),
                scenario.getSecondaryColor(),
                scenario.getAccentColor(),
                scenario.getHighlightColor()
        );
        updateDeviceInfo(sn, sportData);
    }
}
