package com.melnovan.mynt.uix.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.melnovan.map.model.Address2;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.R;
import com.melnovan.mynt.api.internal.MyntGattInfo;
import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.ble.OadUpdater;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.persistence.PrefsManager;
import com.melnovan.mynt.persistence.db.dao.DeviceDao;
import com.melnovan.mynt.uix.activity.MainActivity;
import com.melnovan.mynt.uix.activity.OadUpdateActivity;
import com.melnovan.mynt.uix.activity.device.setting.MyntAlarmSettingActivity;
import com.melnovan.mynt.uix.activity.report.ReportLossActivity;
import com.melnovan.mynt.uix.activity.report.ShareDeviceActivity;
import com.melnovan.mynt.uix.fragment.device.MapFragment;
import com.melnovan.mynt.uix.fragment.map.DeviceMapFragment;
import com.melnovan.mynt.thirdpart.rangebar.RangeBar;
import com.melnovan.mynt.uix.adapter.ControlAntiLostModeChangeAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.melnovan.mynt.FreshAppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import com.melnovan.stub.tag.HidHostApplication;
import com.melnovan.stub.tag.TagRadio;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A paired tag's screens, opened the way the main list and the device page open them. The app's
 * managers are singletons that outlive a test in Robolectric's sandbox, while the Bluetooth shadows
 * do not: so one test pairs the tag and walks its jobs in turn, one method each.
 */
@RunWith(FreshAppRunner.class)
public class TagScreensTest extends DeviceScreenTest {

    private DeviceState device;
    private String sn;

    @Test
    public void tagScreens() throws Exception {
        signIn("ann@example.com");
        device = pairTag();
        sn = device.getSerialNumber();

        tagPageSaysTheTagHasNoLocationYet();
        tagPageShowsTheTagsUseAndStoresAnother();
        tagPageRenamesKeepingTheAvatarAndRingsTheTag();
        lossAlarmLengthIsStoredAndWrittenToTheTag();
        longPressRingsThePhoneUntilItsNotificationStopsIt();
        mainListDistanceFollowsTheTagsSignal();
        reportingLostMarksTheTagAndAskingAFriendBuildsAShareLink();
        mapShowsTheTagsLastLocation();
        removingTheTagTakesItOffMain();
    }

    private void tagPageSaysTheTagHasNoLocationYet() {
        DeviceMyntActivity page = open(DeviceMyntActivity.class, DeviceActivity.ARG_SN, sn);
        // The map renderer does not run under Robolectric: its loaded callback is called here.
        ((MapFragment) page.getSupportFragmentManager().findFragmentByTag("Map")).onMapLoaded();
        assertTrue(page.findViewById(R.id.tv_no_location_msg).isShown());
    }

    private void tagPageShowsTheTagsUseAndStoresAnother() {
        DeviceMyntActivity page = open(DeviceMyntActivity.class, DeviceActivity.ARG_SN, sn);
        Gallery uses = page.findViewById(R.id.fancyCoverFlow);
        ControlAntiLostModeChangeAdapter names = (ControlAntiLostModeChangeAdapter) uses.getAdapter();
        // The selector starts at the use the tag was given on the add screen, which named it
        assertEquals(new DeviceDao().findBySn(sn).getName(),
                app.getString(names.getModeName(uses.getSelectedItemPosition())));

        // It takes a pick a second after the page opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int other = (uses.getSelectedItemPosition() + 1) % uses.getCount();
        uses.setSelection(other);
        String name = app.getString(names.getModeName(other));
        waitFor(() -> name.equals(device(sn).getName())
                && name.equals(new DeviceDao().findBySn(sn).getName()));
        waitFor(() -> get(new DeviceApi(app).getDevices()).stream()
                .anyMatch(d -> sn.equals(d.getSerialNumber()) && name.equals(d.getName())));
    }

    private void tagPageRenamesKeepingTheAvatarAndRingsTheTag() {
        String avatar = new DeviceDao().findBySn(sn).getPic();
        DeviceMyntActivity page = open(DeviceMyntActivity.class, DeviceActivity.ARG_SN, sn);

        page.onSheetActionClick(0, DeviceActivity.OP_RENAME);
        ((EditText) page.findViewById(R.id.editText_name)).setText("Wallet");
        idle();
        DeviceState stored = new DeviceDao().findBySn(sn);
        assertEquals("Wallet", stored.getName());
        assertEquals(avatar, stored.getPic());
        // Main's row and the loss alarm read the registry's name
        RecyclerView list = main.findViewById(R.id.rv_device_profile);
        waitFor(() -> "Wallet".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText()));
        assertEquals("Wallet", device(sn).getName());

        page.findViewById(R.id.btn_ring).performClick();
        waitFor(tag::isAlarming);
    }

    private void lossAlarmLengthIsStoredAndWrittenToTheTag() {
        // The tag's own alarm is off until the user turns it on in the app settings.
        PrefsManager.getInstance().getSettings().setDisableDeviceAlarmFlag(false);
        MyntAlarmSettingActivity screen = open(MyntAlarmSettingActivity.class, "device_sn", sn);
        int before = tag.getAlarmNumber();

        // The slider's last position is "long", stored as 2.
        screen.onIndexChangeListener((RangeBar) screen.findViewById(R.id.rangebar), 0, 3);

        DeviceState stored = new DeviceDao().findBySn(sn);
        assertEquals(2, stored.getSelectedMode().getMyntAlarm());
        int expected = LossSettings.getAlarmDuration(stored);
        assertNotEquals(before, expected);
        waitFor(() -> tag.getAlarmNumber() == expected);
    }

    @Test
    @Config(application = HidHostApplication.class)
    public void buttonActionOfAHidTagIsStoredAndWrittenToTheTag() {
        signIn("ann@example.com");
        device = pairTag(true);
        sn = device.getSerialNumber();

        buttonActionIsStored();
        int action = device(sn).getSelectedProfile().getClickAction();
        BluetoothGattCharacteristic actions = tagValue(MyntGattInfo.HID_SERV, MyntGattInfo.HID_CHAR_CUSTOM);
        waitFor(() -> actions.getValue()[0] == action);
    }

    private void buttonActionIsStored() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlSettingActivity.class)
                .putExtra("device_sn", sn)
                .putExtra(ControlSettingActivity.EXTRA_CONTROL_TYPE, 0)
                .putExtra(ControlSettingActivity.EXTRA_ACTION_VALUE, device.getSelectedProfile().getTotal());
        ControlSettingActivity screen = Robolectric.buildActivity(ControlSettingActivity.class, intent)
                .setup().get();
        idle();
        int before = device.getSelectedProfile().getTotal();
        RecyclerView rows = screen.findViewById(R.id.rv_setting_items);
        View link = null;
        for (int i = 0; i < rows.getChildCount() && link == null; i++) {
            View v = rows.getChildAt(i).findViewById(R.id.tv_link);
            if (v.isEnabled() && !v.isSelected()) {
                link = v;
            }
        }
        link.performClick();

        int action = new DeviceDao().findBySn(sn).getSelectedProfile().getTotal();
        assertNotEquals(before, action);
        // The registry's profile is what the 1006 handler writes to a tag connected over HID.
        waitFor(() -> device(sn).getSelectedProfile().getClickAction() == action);
    }

    private void longPressRingsThePhoneUntilItsNotificationStopsIt() throws Exception {
        // The phone's player plays the reminder tone, 30 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));

        tag.click(9);
        // Ringing at full volume, with the alarm notification up
        int full = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == full && notices.size() == 1);
        // Tapped: its stop action goes to AlarmReceiver
        notices.getAllNotifications().get(0).contentIntent.send();
        waitFor(() -> notices.size() == 0);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void mainListDistanceFollowsTheTagsSignal() {
        // Main's row, after the settings above had the registry reload the tag; the phone reads the
        // link's signal strength every two seconds
        RecyclerView list = main.findViewById(R.id.rv_device_profile);
        List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
                .getBluetoothGatts();
        shadowOf(links.get(links.size() - 1)).setRssi(-108);
        String moderate = main.getString(R.string.DISTANCE_TYPE_MODERATE);
        waitFor(() -> moderate.contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.tv_distance)).getText()));
    }

    private void reportingLostMarksTheTagAndAskingAFriendBuildsAShareLink() {
        // The tag is out of the phone's range
        TagRadio.outOfRange(app, tag);
        DeviceManager.getInstance().disconnectDevice(sn);
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        waitFor(() -> bluetooth.getConnectedDevices(BluetoothProfile.GATT).isEmpty());
        List<DeviceStateEvent> reported = new ArrayList<>();
        EventBus.getInstance().toObservable(DeviceStateEvent.class)
                .filter(e -> e.code == 1014 && sn.equals(e.sn)).subscribe(reported::add);
        ReportLossActivity report = open(ReportLossActivity.class, "device_sn", sn);
        report.findViewById(R.id.btn_report).performClick();
        // The cloud accepted the report: 1014 carries (reported, succeeded).
        waitFor(() -> !reported.isEmpty());
        assertEquals(true, reported.get(0).args[0]);
        assertEquals(true, reported.get(0).args[1]);

        ShareDeviceActivity share = open(ShareDeviceActivity.class, "device_sn", sn);
        // The location thumbnail reports where the tag was last seen.
        Address2 seen = new Address2(Address2.FORMAT_BRIEF);
        seen.setLatitude(31.25);
        seen.setLongitude(121.5);
        share.onDeviceLocation(seen);
        share.findViewById(R.id.btn_share_link).performClick();

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(server.getBaseUrl()));

        // The tag's page, opened again, shows it reported
        DeviceMyntActivity page = open(DeviceMyntActivity.class, DeviceActivity.ARG_SN, sn);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_report).getVisibility());

        // Another phone sees the tag and tells the cloud; Main tells the owner it was found
        signIn("dan@example.com");
        get(new DeviceApi(app).uploadLocation(sn, 31.25, 121.5, System.currentTimeMillis() / 1000, 10));
        logIn("ann@example.com");
        Robolectric.buildActivity(MainActivity.class).setup();
        String found = app.getString(R.string.LOST_FOUND_TITLE);
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && found.contentEquals(((TextView) shadowOf(app)
                .getLatestPopupWindow().getContentView().findViewById(R.id.dlg_tv_title)).getText()));

        // Found it, on the tag's page: the report is taken back
        DeviceMyntActivity again = open(DeviceMyntActivity.class, DeviceActivity.ARG_SN, sn);
        again.findViewById(R.id.btn_found).performClick();
        waitFor(() -> !device(sn).isReportMode() && !new DeviceDao().findBySn(sn).isReportMode()
                && again.findViewById(R.id.ll_report).getVisibility() != View.VISIBLE);
    }

    private void removingTheTagTakesItOffMain() {
        DeviceMyntActivity page = open(DeviceMyntActivity.class, DeviceActivity.ARG_SN, sn);
        page.findViewById(R.id.tv_remove_device).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.dlg_btn_confirm).performClick();
        waitFor(page::isFinishing);
        RecyclerView list = main.findViewById(R.id.rv_device_profile);
        // Its one row left is the list's footer
        waitFor(() -> device(sn) == null && list.getAdapter().getItemCount() == 1);
    }

    private void mapShowsTheTagsLastLocation() {
        // Last seen here; out of range since the report.
        device(sn).setLatitude(31.25);
        device(sn).setLongitude(121.5);

        // Opened from the arrow on the tag page's location row
        DeviceMyntActivity page = open(DeviceMyntActivity.class, DeviceActivity.ARG_SN, sn);
        shadowOf(app).clearNextStartedActivities();
        page.getSupportFragmentManager().findFragmentByTag("Map").getView().findViewById(R.id.iv_arrow).performClick();
        Intent toMap = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceMapActivity.class.getName(), toMap.getComponent().getClassName());
        DeviceMapActivity map = Robolectric.buildActivity(DeviceMapActivity.class, toMap).setup().get();
        DeviceMapFragment fragment = (DeviceMapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.frag_container);
        // The map renderer does not run under Robolectric: its loaded callback is called here.
        fragment.onMapLoaded();

        android.widget.TextView address = fragment.getView().findViewById(R.id.tv_address);
        String none = map.getString(R.string.NO_LOCATION_TITLE);
        waitFor(() -> address.getText().length() > 0 && !none.contentEquals(address.getText()));
    }

    @Test
    public void firmwareUpdateFromTheTagPageReachesItsDoneState() {
        signIn("ann@example.com");
        sn = pairTag().getSerialNumber();
        // The tag's versions are stored as it is bound
        waitFor(() -> "12".equals(device(sn).getSoftwareVersion()));
        DeviceMyntActivity page = open(DeviceMyntActivity.class, DeviceActivity.ARG_SN, sn);
        // The bundled image (profile.json: 13) is newer than the tag's software 12
        assertTrue(OadUpdater.canUpdate(device(sn)));

        page.onSheetActionClick(0, DeviceActivity.OP_OAD_UPDATE);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OadUpdateActivity.class.getName(), intent.getComponent().getClassName());
        OadUpdateActivity screen = Robolectric.buildActivity(OadUpdateActivity.class, intent).setup().get();
        TextView tip = screen.findViewById(R.id.tv_tip);

        String sent = screen.getString(R.string.OAD_PROGRESS_FILE_COMPLETED_TITLE);
        waitFor(() -> sent.contentEquals(tip.getText()));
        // The tag boots the image it took: it reports the new software version from now on
        tagValue(MyntGattInfo.INFO_SERV, MyntGattInfo.INFO_CHAR_SOFTWARE_VERSION).setValue("13");
        // The app resets Bluetooth to find the rebooted tag; the system reports the adapter's states
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        waitFor(() -> !adapter.isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        waitFor(adapter::isEnabled);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));

        String done = screen.getString(R.string.OAD_PROGRESS_SUCCESS_TITLE);
        waitFor(() -> done.contentEquals(tip.getText()));
        assertEquals("13", new DeviceDao().findBySn(sn).getSoftwareVersion());
        // The page shows the new version and offers no update
        page = open(DeviceMyntActivity.class, DeviceActivity.ARG_SN, sn);
        assertEquals(sn + " (v13)", ((TextView) page.findViewById(R.id.tv_version)).getText().toString());
        assertFalse(OadUpdater.canUpdate(device(sn)));
    }
}
