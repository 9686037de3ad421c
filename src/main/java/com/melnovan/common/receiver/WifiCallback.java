package com.melnovan.common.receiver;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.support.annotation.Nullable;

public interface WifiCallback {

    /**
     * @param state one of the WifiManager.WIFI_STATE_* values
     */
    void onWifiStateChanged(int state);

    /**
     * @param ssid the connected network's SSID without quotes, or null
     */
    void onNetworkStateChanged(NetworkInfo networkInfo, @Nullable String ssid, @Nullable WifiInfo wifiInfo);

    void onRssiChanged(int rssi);
}
