/*
 * Enables or disables a view from a device's firmware state. The static helpers let other code ask
 * the same question by id or by state.
 */
package com.melnovan.mynt.uix.view.binder;

import android.support.annotation.NonNull;
import android.view.View;

import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.util.FirmwareUtils;

public class EnabledStateDisplayer extends DeviceStateDisplayer {

    /**
     * Looks the id up through DeviceRegistry and passes the result on unchecked.
     */
    public static boolean isEnabledById(String deviceId) {
        return isEnabledFor(DeviceRegistry.getInstance().getDevice(deviceId));
    }

    /**
     * Both FirmwareUtils checks must pass; either one failing disables.
     */
    public static boolean isEnabledFor(DeviceState deviceState) {
        return FirmwareUtils.isEnabled(deviceState)
                && FirmwareUtils.isAvailable(deviceState);
    }

    @Override
    public void updateView(@NonNull DeviceState deviceState, @NonNull View view) {
        if (null != deviceState) {
            // Sets enabled in both directions, so a view turns back on once the device qualifies
            // again.
            view.setEnabled(isEnabledFor(deviceState));
        }
    }
}
