/*
 * Reads the current Wi-Fi SSID. When it is non-empty and wifiDao has no entry with that name, it
 * inserts a SyncState through ssidDao, labelled with the SSID, stamped with the current time and
 * set to level 0.
 */
package com.melnovan.mynt.task;

import com.melnovan.common.Logger;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.model.SyncState;
import com.melnovan.mynt.persistence.db.dao.SafeZoneWifiDao;
import com.melnovan.mynt.persistence.db.dao.SecureLocationDao;
import com.melnovan.mynt.util.WifiUtils;

/**
 * Stores the SSID of the current Wi-Fi network if it is not stored yet.
 */
public class SsidSaveTask extends ThreadTask {

    private SafeZoneWifiDao ssidDao = new SafeZoneWifiDao();
    private SecureLocationDao wifiDao = new SecureLocationDao();

    @Override
    public void run() {
        String ssid = WifiUtils.getSsid(MyntApplication.getInstance());

        // A null or empty SSID means nothing is logged or stored.
        if (ssid != null && !ssid.equals("")) {

            Logger.log(SsidSaveTask.class.getName(), "ssid:" + ssid + " added");

            // Existence is checked through SecureLocationDao, but the row is inserted through
            // SafeZoneWifiDao.
            if (!wifiDao.existsByWifiName(ssid)) {
                SyncState syncState = new SyncState();
                syncState.setLabel(ssid);
                // Elapsed holds wall-clock milliseconds taken at insert time.
                syncState.setElapsed(System.currentTimeMillis());
                syncState.setLevel(0);
                ssidDao.insert(syncState);
            }
        }
    }

}
