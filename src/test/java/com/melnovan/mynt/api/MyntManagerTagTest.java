/*
 * Drives MyntManager end to end against a SimulatedTag hooked into the Robolectric Bluetooth
 * shadows, with one Events object registered for every callback kind and polled by the test
 * thread. Each test pairs through startSearch, the found callback, connect and the bind callback.
 * It then issues a command and waits until the matching callback or tag state shows its effect.
 * waitFor steps the main looper's clock while the real BLE worker threads run, so results that
 * cross threads surface without fixed sleeps. One test instead hands a raw scan record to the
 * shadow scanner and bypasses the simulated tag.
 */
package com.melnovan.mynt.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.KeyCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.api.oad.BlockOadUpdater;
import com.melnovan.mynt.api.oad.OADUpdater;
import com.melnovan.mynt.api.util.Utils;
import com.melnovan.stub.tag.SimulatedTag;
import com.melnovan.stub.tag.TagRadio;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * A tag found, paired, rung, clicked, updated and disconnected through MyntManager, the way
 * DeviceManager drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyntManagerTagTest {

    /**
     * The serial the manager reports for the tag is Utils.parseCode of this address, and every
     * test asserts that before going further.
     */
    static final String MAC = "C4:BE:84:12:34:56";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SimulatedTag tag;
    private MyntManager manager;
    /**
     * Final and created with the test instance, so it is registered in setUp before any search
     * begins; its volatile fields carry results from callback threads to the polling test thread.
     */
    private final Events events = new Events();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadowed platform is made to report the scan and connect permissions granted, LE
        // supported and the adapter enabled, all before MyntManager is constructed from the
        // application.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        manager = new MyntManager(app);
        // One object takes every callback kind, so each test reads all outcomes from the same
        // fields.
        manager.addFoundCallback(events);
        manager.addPairCallback(events);
        manager.addEventCallback(events);
        manager.addKeyCallback(events);
    }

    /**
     * A CC26xx tag of the given software version is found and connected, and pairs.
     */
    private Device pair(String software, boolean hid) {
        // The tag is rebuilt per call and kept in a field so tests can press its button and read
        // its alarm state or stored image.
        tag = new SimulatedTag(MAC, "MYNT", "CC26xx OAD", "A1", software, 87, new byte[] { 0x1a, 0x2b }, hid);
        // Installed before startSearch so the scan can see the tag.
        TagRadio.install(app, tag);
        manager.startSearch();
        waitFor(() -> events.found != null);
        String sn = events.found.serial;
        // A serial mismatch stops the test here, before any connect attempt.
        assertEquals(Utils.parseCode(MAC), sn);

        assertTrue(manager.connect(sn));
        // connect returning true only means the attempt started; pairing is complete when
        // pairBindOver hands back the bound Device.
        waitFor(() -> events.bound != null);
        return events.bound;
    }

    @Test
    public void tagIsPairedRungClickedAndDisconnected() {
        // Software 5: paired by key
        Device device = pair("5", false);
        // The tag was built with key bytes 0x1a, 0x2b, and the paired key is expected as their
        // upper-case hex, "1A2B".
        assertEquals("1A2B", events.key);
        assertEquals("CC26xx OAD", device.info.getFirmwareVersion());
        assertEquals("5", device.info.getSoftwareVersion());

        manager.readBattery(device.serial);
        // Battery starts at -1 in Events, so this wait cannot pass before an actual report of the
        // 87 the tag was built with.
        waitFor(() -> events.battery == 87);

        manager.alarm(device.serial, true);
        // Alarm success is read from the tag side rather than from a callback.
        waitFor(() -> tag.isAlarming());

        // Two presses on the simulated button are expected to arrive as a single DoubleClick
        // event.
        tag.click(2);
        waitFor(() -> events.click == ClickEvent.DoubleClick);

        manager.disconnect(device.serial);
        waitFor(() -> events.disconnected);
    }

    @Test
    public void firmwareImageIsWrittenThroughTheBlockUpdater() throws Exception {
        // Software 12: paired through the HID control mode; it takes an application image
        Device device = pair("12", true);
        // 0xE000 is 57344 bytes; the fixed seed 7 makes the image the same on every run, and the
        // final byte-for-byte comparison checks that the tag received it whole.
        byte[] image = new byte[0xE000];
        new Random(7).nextBytes(image);
        File file = folder.newFile("image.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }

        Update update = new Update();
        // The callback records which updater the manager chose, the last progress and the outcome.
        manager.writeOadFile(device.serial, file.getPath(), false, update);
        // done is a Boolean, so null means still running; onError also sets it, so a failure ends
        // the wait and the assertions below report it.
        waitFor(() -> update.done != null);

        assertTrue(update.updater instanceof BlockOadUpdater);
        assertTrue(update.done);
        assertEquals(100f, update.progress, 0.01f);
        assertArrayEquals(image, tag.getImage());
    }

    @Test
    public void tagAdvertisingNoManufacturerDataIsFound() {
        // Flags, the two service UUIDs of a BLE tag, and its name: 21 bytes, no manufacturer data
        byte[] record = { 2, 0x01, 0x06, 5, 0x03, 0x00, (byte) 0xfe, 0x01, (byte) 0xfe,
                11, 0x09, 'M', 'Y', 'N', 'T', '-', 'T', 'A', 'G', '-', '1' };
        // The shadow scanner gets one ScanResult built from the record, at -70 dBm and timestamp
        // 0, with the device name set to match the record.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("MYNT-TAG-1");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), -70, 0));

        manager.startSearch();
        waitFor(() -> events.found != null);
        assertEquals(Utils.parseCode(MAC), events.found.serial);
        // With no manufacturer data in the record, the found device's version is expected to be
        // 255.
        assertEquals(255, events.found.version);
    }

    /**
     * Runs the main looper's clock 1 ms for each 2 ms of real time, in which the BLE worker
     * threads run.
     */
    private static void waitFor(BooleanSupplier condition) {
        // The condition is checked before any idling, so a wait already met costs nothing; after
        // 10001 one-millisecond steps, about 10 s of looper clock, the next failed check throws.
        for (int n = 0; !condition.getAsBoolean(); n++) {
            if (n > 10000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            try {
                // The real sleep gives the BLE worker threads time to run between looper steps.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Records only what the update test asserts; onStart is left empty.
     */
    static class Update implements OADUpdater.Callback {
        OADUpdater updater;
        float progress;
        /**
         * Null until onStop or onError runs; written from updater callbacks and read through
         * waitFor.
         */
        Boolean done;

        @Override
        public void onPrepare(OADUpdater updater) {
            this.updater = updater;
        }

        @Override
        public void onStart(OADUpdater updater) {
        }

        @Override
        public void onProgress(OADUpdater updater, float progress) {
            this.progress = progress;
        }

        @Override
        public void onStop(OADUpdater updater, boolean success) {
            done = success;
        }

        @Override
        public void onError(OADUpdater updater, int errorcode) {
            done = false;
        }
    }

    /**
     * Only the hooks the tests wait on store anything; every other callback is left empty.
     */
    static class Events implements FoundCallback, PairCallback, EventCallback, KeyCallback {
        volatile Device found;
        volatile Device bound;
        volatile String key;
        /**
         * -1 is a value no battery report can match, so waits compare against a real reading.
         */
        volatile int battery = -1;
        volatile ClickEvent click;
        volatile boolean disconnected;

        @Override
        public String keyStored(Device device) {
            // Hands back whatever keyPaired last stored, null before any pairing.
            return key;
        }

        @Override
        public void keyPaired(Device device, String key) {
            this.key = key;
        }

        @Override
        public void foundDevice(Device device, boolean reachable) {
            found = device;
        }

        @Override
        public void foundDeviceRemoved(Device device) {
        }

        @Override
        public void pairConnectStart(Device device) {
        }

        @Override
        public void pairConnectOver(Device device, int status, int error) {
        }

        @Override
        public void pairDisconnectError(Device device, int status, int error) {
        }

        @Override
        public void pairServicesDiscovered(Device device, boolean isDone) {
        }

        @Override
        public void pairServicesDiscoverTimeout(Device device) {
        }

        @Override
        public void eventInfoChanged(Device device, Device.Info info) {
        }

        @Override
        public void eventRssiChanged(Device device, int rssi) {
        }

        @Override
        public void eventAlarmChanged(Device device, boolean alarm) {
        }

        @Override
        public void eventActionChanged(Device device, Device.Action action) {
        }

        @Override
        public void eventFired(Device device, ActionEvent event) {
        }

        @Override
        public void eventHistoryBattery(Device device, int[] history, boolean success) {
        }

        @Override
        public void foundFailed(int reason) {
        }

        @Override
        public void pairBindOver(Device device) {
            bound = device;
        }

        @Override
        public void pairDisconnect(Device device, boolean byLocal) {
            // Set whether the link was dropped locally or by the tag.
            disconnected = true;
        }

        @Override
        public void eventFired(Device device, ClickEvent clickEvent) {
            click = clickEvent;
        }

        @Override
        public void eventBatteryChanged(Device device, int battery) {
            this.battery = battery;
        }
    }
}
