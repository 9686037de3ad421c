package com.melnovan.mynt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melnovan.mynt.persistence.db.dao.SafeZoneWifiDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PollingServiceTest {

    @Test
    public void schedulesItselfAndItsTaskSavesTheCurrentWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        PollingService.startPollingService(context, 60, PollingService.class, PollingService.ACTION);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(60 * 1000L, alarm.interval);
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PollingService.ACTION, start.getAction());

        Robolectric.buildService(PollingService.class, start).create().startCommand(0, 1);

        // The SSID task runs on its own thread.
        String[] saved = null;
        for (int i = 0; i < 200 && saved == null; i++) {
            Thread.sleep(10);
            saved = new SafeZoneWifiDao().findMostUsedSsid(1);
        }
        assertNotNull(saved);
        assertEquals("Office", saved[0]);
    }
}
