/*
 * Turns three Wi-Fi broadcasts into WifiCallback calls. The constructor registers the receiver on
 * the application context at once, so broadcasts before setCallback() are dropped; unregister()
 * removes it a single time and nothing registers it again. For network-state changes the receiver
 * fills in connection info from WifiManager when the broadcast lacks it, and passes the SSID with
 * quotes stripped.
 */
package com.melnovan.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Listens for Wi-Fi broadcasts from construction until unregister() and passes them to the
 * callback.
 */
public class WifiListener {

    private final Context context;
    /**
     * Read by the receiver on each broadcast; null makes it ignore them.
     */
    private WifiCallback callback;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            WifiCallback cb = callback;
            // A null action is filtered here because a switch on a null String throws
            // NullPointerException.
            if (cb == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    cb.onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Without NetworkInfo there is nothing to report, so the broadcast is dropped.
                    if (info == null) {
                        return;
                    }
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    // Looked up only when connected; a disconnected update without the extra
                    // passes null for both ssid and wifiInfo.
                    if (wifiInfo == null && info.isConnected()) {
                        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        wifiInfo = wm == null ? null : wm.getConnectionInfo();
                    }
                    cb.onNetworkStateChanged(info, wifiInfo == null ? null : unquote(wifiInfo.getSSID()), wifiInfo);
                    break;
                case WifiManager.RSSI_CHANGED_ACTION:
                    // -127 is passed when the broadcast has no RSSI extra.
                    cb.onRssiChanged(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -127));
                    break;
                default:
                    break;
            }
        }
    };

    public WifiListener(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        this.context.registerReceiver(receiver, filter);
        registered = true;
    }

    public void setCallback(WifiCallback callback) {
        this.callback = callback;
    }

    public void unregister() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
    }

    private static String unquote(String ssid) {
        // Removes one pair of enclosing quotes, so "\"Home\"" gives Home; a value not both
        // starting and ending with a quote, or a lone quote, is returned unchanged.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
