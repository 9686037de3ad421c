/*
 * Serves the device list screen from the shared DeviceRegistry singleton, asking it to load
 * devices when the presenter is built and returning its current list on each getDeviceList call.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.iview.IMainListView;

import java.util.List;

public class MainListPresenter extends BasePresenter<IMainListView>{

    public MainListPresenter(Context context) {
        super(context);
        DeviceRegistry.getInstance().loadDevices();
    }

    public List<DeviceState> getDeviceList() {
        return DeviceRegistry.getInstance().getDevices();
    }

    @Override
    public void detachView() {
        super.detachView();
    }
}
