package com.melnovan.mynt.uix.activity.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melnovan.common.util.StorageUtils;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.api.internal.MyntGattInfo;
import com.melnovan.mynt.api.util.Utils;
import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.uix.activity.AddDeviceActivityTest;
import com.melnovan.mynt.uix.activity.MainActivity;
import com.melnovan.stub.cloud.CloudServer;
import com.melnovan.stub.tag.SimulatedTag;
import com.melnovan.stub.tag.TagRadio;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rx.observers.TestSubscriber;

/**
 * What the device screen tests share: the app against the loopback cloud stand-in, a signed-in
 * user, and a simulated tag added the way a user adds one (Main's add button, search, tap, use
 * page). The app's managers are singletons that outlive a test in Robolectric's sandbox, so the
 * stand-in, the user and the pairing are set up once for all the tests of a JVM.
 */
public abstract class DeviceScreenTest {

    static final String MAC = "C4:BE:84:0D:E1:11";

    protected static CloudServer server;
    protected static SimulatedTag tag;
    private static DeviceState paired;
    protected Application app;
    /** Main, from which the tag was added. */
    protected MainActivity main;

    @Before
    public void startCloud() throws Exception {
        if (server == null) {
            server = new CloudServer().start(0);
        }
        CloudSettings.getInstance().setBaseUrl(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    @After
    public void leaveCloud() {
        CloudSettings.getInstance().setBaseUrl(null);
    }

    /** Registers and signs in the app's user, as the login screen does. */
    protected UserCloudApi signIn(String email) {
        UserCloudApi user = MyntApplication.getCurrentUser();
        if (!registered.contains(email)) {
            get(user.register(email, email.substring(0, email.indexOf('@')), "secret"));
            registered.add(email);
        }
        return logIn(email);
    }

    private static final java.util.Set<String> registered = new java.util.HashSet<>();

    protected UserCloudApi logIn(String email) {
        UserCloudApi user = MyntApplication.getCurrentUser();
        TestSubscriber<UserCloudApi> login = new TestSubscriber<>();
        user.login(email, "secret").subscribe(login);
        login.awaitTerminalEvent(10, TimeUnit.SECONDS);
        if (!login.getOnErrorEvents().isEmpty()) {
            // Signed in before from another app instance: take the session over, as the login
            // screen does.
            get(user.updateUuid());
        }
        return user;
    }

    /** A HID tag added from Main's add button: found, tapped, bound and given its use. */
    protected DeviceState pairTag() {
        return pairTag(false);
    }

    /**
     * @param hidControl the tag in its custom control mode and bonded to the phone, whose HID host
     *                   connects it (the app then runs under HidHostApplication)
     */
    protected DeviceState pairTag(boolean hidControl) {
        if (paired != null) {
            return paired;
        }
        tag = new SimulatedTag(MAC, "MYNT", "CC26xx OAD", "A1", "12", 87, new byte[] { 0x1a, 0x2b }, true);
        if (hidControl) {
            tagValue(MyntGattInfo.HID_SERV, MyntGattInfo.HID_CHAR_MODE).setValue(new byte[] { 0x04 });
        }
        BluetoothDevice radio = TagRadio.install(app, tag);
        if (hidControl) {
            shadowOf(radio).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                    .setBondedDevices(Collections.singleton(radio));
        }
        String sn = Utils.parseCode(MAC);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // To the use page, laid out as on a phone: its carousel stores the first use
        AddDeviceActivityTest.addFromMain(main, R.id.rl_mynt);
        waitFor(() -> device(sn) != null && device(sn).online);
        idle();
        shadowOf(app).clearNextStartedActivities();
        paired = device(sn);
        return paired;
    }

    @After
    public void noCrashReport() throws IOException {
        assertNoCrashReport(app);
    }

    /** No exception reached the app's crash handler: a report's text fails the test. */
    public static void assertNoCrashReport(Context app) throws IOException {
        File[] reports = new File(StorageUtils.getPackageDir(app), "crash").listFiles();
        if (reports != null && reports.length > 0) {
            throw new AssertionError(new String(Files.readAllBytes(reports[0].toPath())));
        }
    }

    /** The simulated tag's own characteristic: what it serves and what it was last written. */
    protected static BluetoothGattCharacteristic tagValue(UUID service, UUID characteristic) {
        return tag.getServices().stream().filter(s -> s.getUuid().equals(service)).findFirst().get()
                .getCharacteristic(characteristic);
    }

    protected static DeviceState device(String sn) {
        return DeviceRegistry.getInstance().getDevice(sn);
    }

    protected static <A extends Activity> A open(Class<A> type, String key, String sn) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, sn);
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Runs the main looper's clock 1 ms for each 2 ms of real time, in which the BLE worker threads
     * and the cloud calls run.
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int n = 0; !condition.getAsBoolean(); n++) {
            assertTrue("timed out", n < 10000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T> T get(rx.Observable<T> observable) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        subscriber.awaitTerminalEvent(10, TimeUnit.SECONDS);
        subscriber.assertNoErrors();
        return subscriber.getOnNextEvents().get(0);
    }
}
