/*
 * Records the names of newly connected Wi-Fi networks. On a connected network-state broadcast it
 * reads the current SSID. If SecureLocationDao does not already know that name, it inserts a
 * SyncState through SafeZoneWifiDao, labelled with the SSID, stamped with the current time and
 * given level 1.
 */
package com.melnovan.mynt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.melnovan.common.Logger;
import com.melnovan.mynt.model.SyncState;
import com.melnovan.mynt.persistence.db.dao.SafeZoneWifiDao;
import com.melnovan.mynt.persistence.db.dao.SecureLocationDao;
import com.melnovan.mynt.util.WifiUtils;

public class WifiStateReceiver extends BroadcastReceiver {

    /**
     * Both DAOs are created together on the first receive and reused by later broadcasts to the
     * same receiver instance.
     */
    private SafeZoneWifiDao wifiRecordDao;
    private SecureLocationDao wifiSsidDao;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Opened on the first broadcast rather than with the receiver: the database takes the
        // application, which is set up in MyntApplication.onCreate.
        if (wifiRecordDao == null) {
            wifiRecordDao = new SafeZoneWifiDao();
            wifiSsidDao = new SecureLocationDao();
        }
        String action = intent.getAction();
        if (action != null && action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (networkInfo == null) {
                return;
            }

            // Only the connected state counts, so connecting, disconnecting and disconnected
            // broadcasts write nothing.
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {

                String ssid = WifiUtils.getSsid(context);
                // Empty names and the platform's "<unknown ssid>" placeholder are skipped, so
                // neither ever becomes a record.
                if (ssid != null && !ssid.equals("") && !ssid.equals("<unknown ssid>")) {
                    if (!wifiSsidDao.existsByWifiName(ssid)) {
                        Logger.log(WifiStateReceiver.class.getName(), "ssid:" + ssid + "added");

                        SyncState systemTime = new SyncState();
                        systemTime.setLabel(ssid);
                        systemTime.setElapsed(System.currentTimeMillis());
                        systemTime.setLevel(1);

                        wifiRecordDao.insert(systemTime);
                    }
                }
            }
        }
    }
}
