/*
 * Exercises the safe-zone editor reached from the settings list, with no cloud server involved.
 * setUp signs the current user in and gives the Wi-Fi shadow a connection named HomeNet, which the
 * Wi-Fi zone test expects to be stored as the zone's text. Each test opens SettingActivity, taps a
 * settings row by its view type, asserts that SecureLocationActivity was started, starts it, and
 * checks the outcome through SecureLocationDao. Row 11 opens a new zone and row 203 is the row of
 * an existing zone, used for both deleting and editing.
 */
package com.melnovan.mynt.uix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.StartApp;
import com.melnovan.mynt.model.MotionState;
import com.melnovan.mynt.persistence.db.dao.SecureLocationDao;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melnovan.mynt.FreshAppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Safe zones from the settings list: a Wi-Fi zone added and deleted, a GPS zone refused without
 * a place and an existing one edited on its own tab.
 */
@RunWith(FreshAppRunner.class)
public class SafeZoneScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Signed in locally only; no server is started in this class.
        MyntApplication.getCurrentUser().setSignedIn(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        // The Wi-Fi zone takes its SSID from this connection info, as the assertion on getText
        // checks.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Drains the main looper first so activities started from posted work are recorded, then
     * returns the next one, or null if none was started.
     */
    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private Activity settings() throws Exception {
        return StartApp.start(new Intent(app, SettingActivity.class));
    }

    /** Taps a settings row and brings up the safe-zone screen it starts. */
    private Activity openZone(Activity setting, int row) throws Exception {
        // row builds the row view from the adapter, so the click goes through that view's own
        // listener.
        SettingScreensTest.row(setting, row).performClick();
        Intent next = nextStarted();
        assertEquals(SecureLocationActivity.class.getName(), next.getComponent().getClassName());
        return StartApp.start(next);
    }

    @Test
    public void wifiZoneIsAddedThenDeleted() throws Exception {
        Activity zone = openZone(settings(), 11);
        ((EditText) zone.findViewById(R.id.edit_name)).setText("Gym");
        zone.findViewById(R.id.btn_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(zone).getResultCode());
        // Secure type 1 is the list where the new Wi-Fi zone is expected, with the entered name as
        // title and the SSID as text.
        List<MotionState> wifi = new SecureLocationDao().listBySecureType(1);
        assertEquals(1, wifi.size());
        assertEquals("Gym", wifi.get(0).getTitle());
        assertEquals("HomeNet", wifi.get(0).getText());

        // A fresh settings screen is started so that its list includes the zone just saved.
        Activity setting = settings();
        SettingScreensTest.row(setting, 203).findViewById(R.id.cancel).performClick();
        // Deleting asks for confirmation in a popup, and only its confirm button removes the zone.
        PopupWindow confirm = shadowOf(app).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.dlg_btn_confirm).performClick();
        assertTrue(new SecureLocationDao().listAll().isEmpty());
    }

    @Test
    public void gpsZoneNeedsAPlaceAndAnExistingOneIsEditedOnItsTab() throws Exception {
        Activity zone = openZone(settings(), 11);
        ((RadioGroup) zone.findViewById(R.id.group_options)).check(R.id.opt_gps);
        // Idled so the screen's reaction to the radio change has run before saving is tried.
        shadowOf(Looper.getMainLooper()).idle();
        zone.findViewById(R.id.btn_right).performClick();
        // With no place chosen, the save is refused with a toast and nothing is stored.
        assertEquals(app.getString(R.string.SECURE_AREA_NO_GPS_NO_SETTING), ((android.widget.TextView)
                ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tip)).getText().toString());
        assertTrue(new SecureLocationDao().listAll().isEmpty());

        MotionState park = new MotionState();
        park.setTitle("Park");
        park.setCount(2);
        park.setLatitude(31.2);
        park.setLongitude(121.5);
        new SecureLocationDao().save(park);
        // The dao assigns the id on save; the stored zone's getEndIndex is used as that id to look
        // it up again.
        int id = new SecureLocationDao().listAll().get(0).getEndIndex();

        Activity edit = openZone(settings(), 203);
        SeekBar radius = edit.findViewById(R.id.seekBar);
        // The radius is moved to 180, but only the name and the count are checked afterwards; a
        // count still at 2 shows that editing keeps fields the screen did not touch.
        radius.setProgress(180);
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Big park");
        edit.findViewById(R.id.btn_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        MotionState saved = new SecureLocationDao().findById(id);
        assertEquals("Big park", saved.getTitle());
        assertEquals(2, saved.getCount());
        // Saving the edit must not start another screen.
        assertNull(nextStarted());
    }
}
