/*
 * Starts PollingService's repeating alarm, then runs the service with the intent that alarm would
 * fire, and waits for its background task to store the current SSID in SafeZoneWifiDao. The
 * alarm's interval and action are read back from the shadow AlarmManager before the service is
 * built.
 */
package com.melnovan.mynt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melnovan.mynt.persistence.db.dao.SafeZoneWifiDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // The 60 passed in is seconds; the alarm holds 60000 ms.
        assertEquals(60 * 1000L, alarm.interval);
        // The alarm's PendingIntent keeps the intent it was made from, which doubles as the
        // service's start intent.
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PollingService.ACTION, start.getAction());

        Robolectric.buildService(PollingService.class, start).create().startCommand(0, 1);

        // The SSID task runs on its own thread. The database outlives a test, so other rows may be there too.
        List<String> saved = new ArrayList<>();
        // At most 200 polls 10 ms apart, about two seconds, before the final assertion fails.
        for (int i = 0; i < 200 && !saved.contains("Office"); i++) {
            Thread.sleep(10);
            String[] ssids = new SafeZoneWifiDao().findMostUsedSsid(10);
            // A null result counts as no SSIDs yet.
            saved = ssids == null ? new ArrayList<String>() : Arrays.asList(ssids);
        }
        assertTrue(saved.contains("Office"));
    }
}
