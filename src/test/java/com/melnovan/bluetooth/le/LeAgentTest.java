/*
 * Drives LeAgent against Robolectric's Bluetooth shadows, with a Recorder callback that logs each
 * event as a string into a list, so each test checks the agent's reports by comparing strings.
 * setUp turns on the LE feature and enables the default adapter before the agent is created. The
 * scan tests wait for the scanner shadow to show a registered callback or an active scan, then
 * feed or inspect it. The connection tests drive the GATT shadow by hand: they add a service, mark
 * the device connected and fire the callbacks themselves.
 */
package com.melnovan.bluetooth.le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Scan and GATT connection through LeAgent on Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LeAgentTest {

    /**
     * Both UUIDs come from BleUuids.toUuid with short hex forms; tagService builds its service and
     * characteristic from them and writeValue looks them up, so they must stay in step.
     */
    private static final UUID SERVICE = BleUuids.toUuid("FFE0");
    private static final UUID CHARA = BleUuids.toUuid("FFE1");

    /**
     * Filled by Recorder in callback order; the tests assert on exact strings such as "connected "
     * plus the device address, so changing a Recorder format means changing the assertions too.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    private LeAgent agent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The LE feature is marked present on the package manager shadow before the agent is
        // created.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // JUnit builds a new test instance per test, so every test gets a fresh agent, Recorder
        // and empty events list.
        agent = new LeAgent(app, new Recorder());
    }

    @Test
    public void scanReportsEachAdvertiserUntilStopped() throws Exception {
        agent.startScan();
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        // The scan starts on the scanner's own thread.
        for (int i = 0; i < 200 && shadowOf(leScanner).getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // If no callback is registered within the wait of about 2 s (200 rounds of 10 ms), next()
        // throws NoSuchElementException and the test fails here.
        ScanCallback scanCallback = shadowOf(leScanner).getScanCallbacks().iterator().next();
        // Raw advertising bytes; the same array must come back through bleScanned, which the
        // assertArrayEquals below checks against lastRecord.
        byte[] advert = {2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF};
        BluetoothDevice tag = adapter.getRemoteDevice("C8:FD:19:00:00:01");

        // Fires the platform callback as the stack would for one match, with RSSI -61 and
        // timestamp 0; the agent is expected to pass it on to bleScanned.
        scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(tag, ScanRecord.parseFromBytes(advert), -61, 0));
        agent.stopScan();

        // Only one result was delivered, so it is the first event; Recorder writes it as the
        // address followed by the RSSI.
        assertEquals("scanned C8:FD:19:00:00:01 -61", events.get(0));
        assertArrayEquals(advert, lastRecord);
        // An empty callback set after stopScan shows the agent unregistered the same callback it
        // registered.
        assertTrue(shadowOf(leScanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanForAServiceAsksThePlatformForThatServiceOnly() throws Exception {
        agent.startScan(new UUID[] {SERVICE});
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        // Waits on active scans rather than callbacks, because the filters the agent passed are
        // only visible on the active scan record.
        for (int i = 0; i < 200 && shadowOf(leScanner).getActiveScans().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Read before stopScan, while the scan is still listed as active.
        List<ScanFilter> filters = shadowOf(leScanner).getActiveScans().get(0).scanFilters();
        agent.stopScan();

        // One requested UUID gives exactly one filter, and that filter carries the UUID as its
        // service UUID.
        assertEquals(1, filters.size());
        assertEquals(new ParcelUuid(SERVICE), filters.get(0).getServiceUuid());
    }

    @Test
    public void connectDiscoversServicesWritesAndReportsTheDisconnect() {
        BluetoothDevice tag = adapter.getRemoteDevice("C8:FD:19:00:00:02");

        assertTrue(agent.connect(tag, false));
        // The connector the agent keeps for this device owns the BluetoothGatt the shadow works
        // on.
        BluetoothGatt gatt = agent.getConnector(tag).getGatt();
        // The service is added before the connection is reported so that the discovery the agent
        // starts on connect finds it.
        shadowOf(gatt).addDiscoverableService(tagService());
        // Registers the device as connected for the GATT profile with the BluetoothManager shadow.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
        // Reports the connection through the shadow; the expected events show the agent answering
        // with a connect report and then a discovery report.
        shadowOf(gatt).notifyConnection(tag.getAddress());

        // writeValue finds the characteristic by service and characteristic UUID on this device's
        // connection and returns true when the write is issued.
        assertTrue(agent.writeValue(SERVICE, CHARA, tag, new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());

        // The shadow calls back from inside gatt.disconnect(); a real stack reports after close().
        BluetoothGattCallback gattCallback = shadowOf(gatt).getGattCallback();
        // With the shadow's callback cleared, a disconnect the agent issues cannot call back
        // synchronously; the test delivers the disconnect itself, once, just below.
        shadowOf(gatt).setGattCallback(null);
        gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

        // Order and count both matter: a second disconnect report or a missing discovery breaks
        // this string comparison.
        assertEquals("[connected C8:FD:19:00:00:02, discovered C8:FD:19:00:00:02, disconnected C8:FD:19:00:00:02]",
                events.toString());
    }

    @Test
    public void reconnectingKeepsTheConnectorAndTheAdapterListener() {
        BluetoothDevice tag = adapter.getRemoteDevice("C8:FD:19:00:00:03");
        // The first attempt never connects; the second tears it down and replaces it.
        agent.connect(tag, false);
        agent.connect(tag, false);
        // After the second connect the device still has a connector, the replacement built by the
        // second attempt.
        assertNotNull(agent.getConnector(tag));

        BluetoothGatt gatt = agent.getConnector(tag).getGatt();
        // Reports the connection on the replacement connector's GATT.
        shadowOf(gatt).notifyConnection(tag.getAddress());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        // Idling the main looper delivers the broadcast; the last event being the state report
        // shows the adapter-state listener survived the replacement.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("state " + BluetoothAdapter.STATE_TURNING_OFF, events.get(events.size() - 1));
    }

    /**
     * Set by Recorder.bleScanned; only the scan test reads it.
     */
    private byte[] lastRecord;

    /**
     * A primary service with one writable characteristic, so writeValue has a target to find.
     */
    private static BluetoothGattService tagService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /**
     * Non-static so it can append to this test instance's events and set lastRecord; the
     * characteristic, descriptor and RSSI callbacks record nothing because no test checks them.
     */
    private class Recorder implements LeAgent.BluetoothLeCallback {
        @Override public void bleStateChanged(int state) { events.add("state " + state); }
        @Override public void bleScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
            events.add("scanned " + device.getAddress() + " " + rssi);
            lastRecord = scanRecord;
        }
        @Override public void bleScanFailed(int error) { events.add("scan failed " + error); }
        @Override public void bleConnectSuccess(BluetoothDevice device) { events.add("connected " + device.getAddress()); }
        @Override public void bleServicesDiscoveredSuccess(BluetoothDevice device) { events.add("discovered " + device.getAddress()); }
        @Override public void bleServicesDiscoveredFailed(BluetoothDevice device, int status) { events.add("discovery failed"); }
        @Override public void bleServicesDiscoverTimeout(BluetoothDevice device) { events.add("discovery timeout"); }
        @Override public void bleConnectFailed(BluetoothDevice device, int error, int status) { events.add("connect failed " + error); }
        @Override public void bleDisconnect(BluetoothDevice device, int status) { events.add("disconnected " + device.getAddress()); }
        @Override public void bleDisconnectError(BluetoothDevice device, int error, int status) { events.add("disconnect error"); }
        @Override public void bleCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, int status, int op) { }
        @Override public void bleDescriptorChanged(BluetoothDevice device, BluetoothGattDescriptor d, int status, int op) { }
        @Override public void bleRssiChanged(BluetoothDevice device, int rssi, int status) { }
    }
}
