package com.melnovan.mynt.uix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.TroubleshootItems;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.util.Utils;
import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.persistence.db.dao.DeviceDao;
import com.melnovan.mynt.uix.activity.device.DeviceScreenTest;
import com.melnovan.mynt.uix.adapter.DeviceProfileAdapter;
import com.melnovan.stub.cloud.CloudServer;
import com.melnovan.stub.tag.SimulatedTag;
import com.melnovan.stub.tag.TagRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.melnovan.mynt.FreshAppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rx.observers.TestSubscriber;

/**
 * A device added from Main's add button: the simulated tag chosen, found, bound, set and trained;
 * a GPS tracker's SIM checked after its training.
 */
@RunWith(FreshAppRunner.class)
public class AddDeviceActivityTest {

    // One address a test: the app's device registry and database outlive a test
    static final String TAG_MAC = "C4:BE:84:12:34:56";
    static final String TRACKER_MAC = "C4:BE:84:12:34:78";
    static final String HELD_MAC = "C4:BE:84:12:34:9A";

    private CloudServer server;
    private Application app;
    private SimulatedTag tag;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer().start(0);
        CloudSettings.getInstance().setBaseUrl(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        UserCloudApi user = MyntApplication.getCurrentUser();
        get(user.register("owner@example.com", "owner", "secret"));
        get(user.login("owner@example.com", "secret"));
    }

    @After
    public void tearDown() {
        server.stop();
        CloudSettings.getInstance().setBaseUrl(System.getProperty("mynt.cloud.base_url"));
    }

    @Test
    public void tagIsChosenFoundBoundSetAndTrained() throws Exception {
        tag = new SimulatedTag(TAG_MAC, "MYNT", "CC26xx OAD", "A1", "5", 87, new byte[] { 0x1a, 0x2b }, false);
        TagRadio.install(app, tag);
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = mainScreen.get();
        String sn = Utils.parseCode(TAG_MAC);

        Activity add = addFromMain(main, R.id.rl_mynt);
        // Bound: in Main's list (Main goes to the background meanwhile) and in the cloud's
        RecyclerView list = main.findViewById(R.id.rv_device_profile);
        assertTrue(((DeviceProfileAdapter) list.getAdapter()).getData(sn) != null);
        // Its window hidden too, as the system hides a stopped activity's
        mainScreen.pause().stop();
        main.getWindow().getDecorView().setVisibility(View.GONE);
        assertTrue(cloudDevice(sn) != null);
        // It keeps the key the tag gave at pairing, which the phone sends when it connects again
        assertEquals("1A2B", DeviceRegistry.getInstance().getDevice(sn).getPassword());
        // The loss setting: the second scenario chosen is stored with the device, which is named for
        // it in the cloud and on the phone
        Gallery scenarios = add.findViewById(R.id.fancyCoverFlow);
        scenarios.setSelection(1);
        String wallet = app.getString(LossSettings.walletScenario.getNameRes());
        waitFor(() -> wallet.equals(cloudDevice(sn).getName())
                && wallet.equals(new DeviceDao().findBySn(sn).getName()));

        Activity training = next(add, R.id.btn_ok);
        // Ring the tag; its alarm answers and the page moves on
        training.findViewById(R.id.btn_ring).performClick();
        waitFor(tag::isAlarming);
        waitFor(() -> training.findViewById(R.id.iv_reward) != null);
        // Its reward moves on by itself to ringing the phone with a long press
        waitFor(() -> training.findViewById(R.id.hv_device_button) != null);
        tag.click(9);
        waitFor(() -> training.findViewById(R.id.iv_reward) != null);
        waitFor(() -> training.findViewById(R.id.btn_next) != null);
        training.findViewById(R.id.btn_next).performClick();
        idle(Duration.ofSeconds(1));
        training.findViewById(R.id.btn_start).performClick();
        assertTrue(training.isFinishing());
        // Every event the steps posted reached the app's subscribers, none of which failed
        DeviceScreenTest.assertNoCrashReport(app);
    }

    @Test
    public void trackerSimCheckShowsTheNetworkFailureThenPassesWithNetwork() {
        tag = new SimulatedTag(TRACKER_MAC, "MYNT-GPS", "CC26xx OAD", "A1", "5", 87, new byte[] { 0x1a, 0x2b }, false);
        // A SIM card with no network: the tracker never reaches the cloud
        tag.setSim("89860012345678901234", null);
        TagRadio.install(app, tag);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Activity add = addFromMain(main, R.id.rl_mynt_gps);
        Activity training = next(add, R.id.btn_ok);
        // Two animated pages, each closed by its medal
        waitFor(() -> latestPopup() != null);
        PopupWindow first = latestPopup();
        waitFor(() -> !first.isShowing());
        waitFor(() -> latestPopup() != first);
        latestPopup().getContentView().findViewById(R.id.btn_start).performClick();
        Intent check = shadowOf(training).getNextStartedActivity();
        assertEquals(SimDetectionActivity.class.getName(), check.getComponent().getClassName());

        Activity sim = Robolectric.buildActivity(SimDetectionActivity.class, check).setup().get();
        sim.findViewById(R.id.btn_operation).performClick();
        // The check asks the cloud for the tracker's contact for 180 s of real time
        waitFor(() -> sim.findViewById(R.id.lv_details) != null, 200000);
        assertEquals(app.getString(TroubleshootItems.GPS_NETWORK_ITEM.getOfflineTitleRes()),
                ((TextView) sim.findViewById(R.id.tv_title)).getText().toString());
        android.widget.ProgressBar progress = sim.findViewById(R.id.pb_detection);
        assertEquals(4, progress.getProgress());

        // Tried again with the phone offline: it stops at the phone's network, with the phone's fixes
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sim.findViewById(R.id.btn_operation).performClick();
        String phoneTitle = app.getString(TroubleshootItems.NETWORK_ITEM.getOfflineTitleRes());
        waitFor(() -> sim.findViewById(R.id.tv_title) != null
                && phoneTitle.contentEquals(((TextView) sim.findViewById(R.id.tv_title)).getText()), 30000);
        ListView fixes = sim.findViewById(R.id.lv_details);
        assertEquals(app.getString(R.string.SIM_SOLUTION_NETWORK_1), ((TextView) fixes.getAdapter()
                .getView(0, null, fixes).findViewById(R.id.tv_name)).getText().toString());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // The SIM gets network: tried again, every item passes
        tag.setSim("89860012345678901234", () -> server.trackerReached(check.getStringExtra("device_sn")));
        sim.findViewById(R.id.btn_operation).performClick();
        // Each step waits up to 30 s for its answer, which can come before the wait starts
        waitFor(() -> progress.getProgress() == progress.getMax(), 200000);
        assertEquals(app.getString(R.string.SIM_CHECK_STATE_SUCCESS),
                ((TextView) sim.findViewById(R.id.tv_state)).getText().toString());
    }

    @Test
    public void clickBindGuideClosesWhenTheTagIsBoundAgain() {
        // The device page asks for the button of a tag it holds; binding it again ends the guide
        String sn = Utils.parseCode(HELD_MAC);
        Intent intent = new Intent(app, AddBindClickButtonGuideActivity.class)
                .putExtra(AddBindClickButtonGuideActivity.ARG_SN, sn);
        Activity guide = Robolectric.buildActivity(AddBindClickButtonGuideActivity.class, intent).setup().get();

        Device device = new Device(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HELD_MAC));
        device.serial = sn;
        DeviceState state = new DeviceState();
        state.setSerialNumber(sn);
        EventBus.getInstance().post(new DeviceStateEvent(sn, 1013, device, false, true, state));
        waitFor(guide::isFinishing);
    }

    /**
     * Main's add button, the device kind, its guide, and the found tag tapped: returns the add
     * screen once the tag is bound and its loss setting shows.
     */
    public static Activity addFromMain(Activity main, int kind) {
        Activity add = next(main, R.id.btn_left);
        add.findViewById(kind).performClick();
        idle(Duration.ofMillis(500));
        add.findViewById(R.id.btn_confirm).performClick();
        idle(Duration.ofMillis(500));
        ViewGroup tags = add.findViewById(R.id.rl_tag);
        waitFor(() -> tags.getChildCount() > 0);
        tags.getChildAt(tags.getChildCount() - 1).performClick();
        waitFor(() -> add.findViewById(R.id.fancyCoverFlow) != null);
        return add;
    }

    /** Clicks the view and starts the activity it asks for. */
    private static Activity next(Activity from, int id) {
        from.findViewById(id).performClick();
        idle(Duration.ofMillis(10));
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private PopupWindow latestPopup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    private DeviceState cloudDevice(String sn) {
        for (DeviceState d : get(new DeviceApi(app).getDevices())) {
            if (sn.equals(d.getSerialNumber())) {
                return d;
            }
        }
        return null;
    }

    private static <T> T get(rx.Observable<T> observable) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        subscriber.awaitTerminalEvent(10, TimeUnit.SECONDS);
        subscriber.assertNoErrors();
        return subscriber.getOnNextEvents().get(0);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Runs the main looper's clock 20 ms for each 2 ms of real time, in which the BLE, cloud and
     * check threads run.
     */
    private static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 40000);
    }

    private static void waitFor(BooleanSupplier condition, long realMs) {
        long end = System.currentTimeMillis() + realMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
