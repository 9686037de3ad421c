/*
 * Runs the app's boot path under Robolectric with a SimulatedTag installed and checks that the
 * search finds it. A registered device is then sent through two state events on the EventBus. The
 * main looper clock is advanced 15 s, and the resulting notification is read from the shadow
 * NotificationManager. idle and waitFor alternate looper runs with short real sleeps, because the
 * bus and BLE work run on other threads.
 */
package com.melnovan.mynt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melnovan.mynt.api.util.Utils;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.receiver.BootBroadcastReceiver;
import com.melnovan.stub.tag.SimulatedTag;
import com.melnovan.stub.tag.TagRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The managers as boot starts them: the search finds a tag, and a tag that drops off while the
 * phone is on no safe Wi-Fi raises the lost notice with its name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    static final String MAC = "C4:BE:84:65:43:21";

    @Test
    public void bootStartsTheSearchAndArmsTheLostAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        // The platform is set up for a BLE scan before the boot broadcast is delivered.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        TagRadio.install(app, new SimulatedTag(MAC, "MYNT", "CC26xx OAD", "A1", "5", 87, new byte[] { 0x1a, 0x2b }, false));

        // The receiver is called directly with the boot intent, not through the system.
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        String found = Utils.parseCode(MAC);
        // DeviceManager is a singleton that the boot path starts, so the test only observes it.
        waitFor(() -> DeviceManager.getInstance().getFoundSns().contains(found));

        // A known tag with a long phone alarm and high sensitivity (15 s) connects, then drops off.
        DeviceState keys = new DeviceState();
        keys.setSerialNumber("0A1B2C3D");
        keys.setName("Keys");
        keys.setModes(Collections.singletonList(new SportData("0A1B2C3D", "keys", 0, 2, 2, 2)));
        keys.setUsage(0);
        // The device is added to the registry before its state events are posted, under the same
        // serial the events carry.
        DeviceRegistry.getInstance().addDevice(keys);
        EventBus.getInstance().post(new DeviceStateEvent("0A1B2C3D", 1002));
        // About 100 ms of real time, with the looper drained between sleeps, lets each bus
        // delivery land before the next event.
        idle(100);
        EventBus.getInstance().post(new DeviceStateEvent("0A1B2C3D", 1003));
        idle(100);
        // The looper clock is then moved 15 s in one step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification is expected, and its ticker text is the device's name.
        assertEquals(1, shown.size());
        assertEquals("Keys", shown.get(0).tickerText.toString());
    }

    /** Bus deliveries hop through the io scheduler to the main looper. */
    private static void idle(int ms) {
        // ms / 2 rounds of one idle and a 2 ms sleep, so idle(100) runs 50 rounds.
        for (int i = 0; i < ms / 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(2);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int n = 0; !condition.getAsBoolean(); n++) {
            // Fails once 10000 steps, about 10 s of looper clock, have passed without the
            // condition holding.
            assertTrue("timed out", n < 10000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            sleep(2);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
