package com.melnovan.mynt.presenter.iview;

import com.melnovan.mynt.model.LocationRecord;

import java.util.List;

/**
 * Main screen prompts: safe-zone WiFi suggestion, lost devices found, and login on another device.
 */
public interface IMainView extends MvpView {

    void onPromptSmartSafeZoneWifi(String wifiSsid);

    void onLostDevicesFound(List<LocationRecord> records);

    void onLoginOtherDevice();

}
