package com.melnovan.mynt.uix.activity.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.DeviceServiceApi;
import com.melnovan.mynt.cloud.api.bean.SyncRecord;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.presenter.DeviceDataPresenter;
import com.melnovan.mynt.receiver.JpushMessageReceiver;
import com.melnovan.mynt.uix.fragment.device.RealTimeMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melnovan.mynt.FreshAppRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * A GPS tracker bound to the account in the cloud stand-in, and its screens.
 */
@RunWith(FreshAppRunner.class)
public class GpsScreensTest extends DeviceScreenTest {

    /**
     * The serial the tracker is saved under. Every test opens its screens with it.
     */
    static final String SN = "GPS0000001";

    @Before
    public void bindTracker() {
        // signIn registers each email only once per JVM, then logs in. So Bob's session is
        // restored even after a test has signed in someone else.
        signIn("bob@example.com");
        // The registry keeps the tracker between tests, so saving it again is skipped.
        if (device(SN) != null) {
            return;
        }
        DeviceState tracker = new DeviceState();
        tracker.setSerialNumber(SN);
        tracker.setName("Tracker");
        tracker.setDeviceType(1);
        tracker.setAuthority(2);
        tracker.initModes();
        tracker.initProfiles();
        DeviceDataPresenter presenter = new DeviceDataPresenter(app);
        presenter.saveDevice((DeviceState) get(presenter.updateDeviceCloud(tracker)));
        DeviceRegistry.getInstance().loadDevices();
    }

    @Test
    public void trackerPageShowsTheDaysActivityFromTheCloud() {
        DeviceGpsActivity page = open(DeviceGpsActivity.class, DeviceActivity.ARG_SN, SN);
        TextView steps = page.findViewById(R.id.tv_step);
        // Waits until the step count shows 0, the value for a day with no recorded activity.
        waitFor(() -> "0".contentEquals(steps.getText()));
    }

    @Test
    public void simPushIsStoredForTheTrackerAndSkippedForASerialNotOnThisPhone() {
        // onReceive is called directly, with no system broadcast dispatch.
        JpushMessageReceiver receiver = new JpushMessageReceiver();
        // The unknown serial goes first: the loop must get past it to the tracker's push, so a
        // throw on the unknown serial fails the test.
        for (String sn : new String[] { "GPS0009999", SN }) {
            Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
            // The payload carries type 401 with the SIM fields. Its expiry_time is checked
            // unchanged against the stored device below.
            push.putExtra("cn.jpush.android.EXTRA", "{\"type\":401,\"sn\":\"" + sn
                    + "\",\"sim_type\":201,\"sim_status\":1,\"expiry_time\":1900000000}");
            receiver.onReceive(app, push);
        }
        // A new presenter reads the device from storage, so the check is of what was stored, not
        // of a cached object.
        assertEquals(1900000000L, new DeviceDataPresenter(app).getDevice(SN).getSimExpiryTime());
    }

    @Test
    public void realTimeTrackingStartsAndStops() throws Exception {
        RealTimeActivity screen = open(RealTimeActivity.class, "device_sn", SN);
        RealTimeMapFragment fragment = (RealTimeMapFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("RealTimeMapFragment");
        // The map renderer does not run under Robolectric: its loaded callback is called here. It
        // asks the cloud for the time left, then offers to start.
        fragment.onMapLoaded();
        // The dialog only appears after the time-left query has answered.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Formatting with an empty argument gives the status text's prefix. startsWith then
        // matches whatever value the screen fills in.
        String waiting = screen.getString(R.string.REALTIME_DIALOG_WAIT_ACTIVE_TITLE, "");
        TextView status = screen.findViewById(R.id.tv_real_time_status);
        waitFor(() -> status.getText().toString().startsWith(waiting));

        // The stand-in counts tracking time in whole seconds.
        Thread.sleep(1100);
        screen.findViewById(R.id.iv_real_time_off).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DeviceServiceApi api = new DeviceServiceApi(app);
        // Polls the cloud until the second element of the time limits reaches at least 1.
        waitFor(() -> get(api.getRealtimeTimeLimits(SN)).get(1) >= 1);
    }

    @Test
    public void trackerIsSharedWithAnotherUser() {
        // Carol is registered so the search can find her, then Bob is logged back in to share his
        // tracker.
        signIn("carol@example.com");
        logIn("bob@example.com");
        ShareGpsSearchPeopleActivity search = open(ShareGpsSearchPeopleActivity.class,
                ShareGpsSearchPeopleActivity.ARG_SN, SN);
        EditText box = search.findViewById(R.id.et_search);
        box.setText("carol");
        // The search action on the field starts the user search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView users = search.findViewById(R.id.lv_user);
        // Waits until the adapter exists and holds exactly one match.
        waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);

        // A view for item 0 is built from the adapter, since performItemClick needs one.
        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        PopupWindow confirm = shadowOf(app).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.dlg_btn_confirm).performClick();

        DeviceServiceApi api = new DeviceServiceApi(app);
        // Polls until the cloud lists exactly one friend share, then reads the list once more.
        waitFor(() -> get(api.listFriendShares(SN)).size() == 1);
        List<SyncRecord> friends = get(api.listFriendShares(SN));
        // The friend record carries the user name in its path field.
        assertEquals("carol", friends.get(0).path);
    }
}
