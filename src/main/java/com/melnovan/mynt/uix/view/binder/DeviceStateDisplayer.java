/*
 * Base for binders that look up a device by id in DeviceRegistry and push its state into a view.
 * display hands its Object argument to applyDeviceState, which calls the subclass's updateView
 * only when both the device and the view are non-null.
 */
package com.melnovan.mynt.uix.view.binder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.melnovan.common.ui.util.Observable;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;

public abstract class DeviceStateDisplayer implements Observable.Displayer {

    @Override
    public void display(@Nullable View view, @Nullable Object device) {
        // The cast needs a String id; any other non-null object throws ClassCastException.
        applyDeviceState(view, (String) device);
    }

    public void applyDeviceState(@Nullable View view, @Nullable String deviceId) {
        DeviceState device = DeviceRegistry.getInstance().getDevice(deviceId);
        // An unknown id or a null view skips the update, which is what keeps updateView's
        // arguments non-null.
        if (null != device && null != view) {
            updateView(device, view);
        }
    }

    public abstract void updateView(@NonNull  DeviceState deviceState, @NonNull View view);

}
