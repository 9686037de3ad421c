/*
 * Feeds WifiStateReceiver a Wi-Fi-connected network-state broadcast while the shadow WifiManager
 * reports the SSID HomeNet, and checks that the SSID lands in SafeZoneWifiDao.
 */
package com.melnovan.mynt.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melnovan.mynt.persistence.db.dao.SafeZoneWifiDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiStateReceiverTest {

    @Test
    public void recordsAConnectedWifiAsASafeZoneCandidate() {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The shadow NetworkInfo is built as a connected, available Wi-Fi network, subtype 0.
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // onReceive is called directly, so the test needs no registered receiver or sent
        // broadcast.
        new WifiStateReceiver().onReceive(context, intent);

        // With a limit of 1, only the top SSID comes back, and it must be HomeNet.
        assertEquals("HomeNet", new SafeZoneWifiDao().findMostUsedSsid(1)[0]);
    }
}
