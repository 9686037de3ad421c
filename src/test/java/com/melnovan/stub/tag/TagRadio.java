package com.melnovan.stub.tag;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Puts a SimulatedTag on the air behind Robolectric's Bluetooth shadows: its advertisement is a
 * scan result, and a GATT connection to its address reaches it. The shadows call the app back
 * inside each GATT call; like a real stack, every callback here reaches the app later, through
 * the main looper: the answer to a request one connection interval after it (a write without
 * response at once), and what the tag sends in reply after that answer.
 */
public final class TagRadio extends BluetoothGattCallback implements SimulatedTag.Radio {

    static final long INTERVAL_MS = 20;

    /**
     * Tags linked per application, so that no test sees another's links.
     */
    private static final Map<Context, List<BluetoothDevice>> connected = new WeakHashMap<>();

    private final Context context;
    private final SimulatedTag tag;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private long replyDelay = INTERVAL_MS;

    public static BluetoothDevice install(final Context context, final SimulatedTag tag) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(tag.getAddress());
        shadowOf(device).setName(tag.getName());
        shadowOf(device).setGattConnectionInterceptor(gatt -> new TagRadio(context, tag, gatt));
        ScanRecord record = ScanRecord.parseFromBytes(tag.getAdvertisement());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -60, 0));
        return device;
    }

    /**
     * The tag out of the phone's range: scans no longer hear it. (The shadow scanner keeps every
     * result it was given and has no call to take one back.)
     */
    public static void outOfRange(Context context, SimulatedTag tag) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Set<ScanResult> heard = ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
        heard.removeIf(r -> r.getDevice().getAddress().equals(tag.getAddress()));
    }

    private TagRadio(Context context, SimulatedTag tag, BluetoothGatt gatt) {
        this.context = context;
        this.tag = tag;
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        this.app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        for (BluetoothGattService service : tag.getServices()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        setConnected(gatt.getDevice(), true);
        tag.connected(this);
        // The link comes up: the shadow reports it to this callback
        gatt.connect();
    }

    /**
     * The system's list of GATT links, which the app checks before each operation.
     */
    private void setConnected(BluetoothDevice device, boolean on) {
        List<BluetoothDevice> links = connected.get(context.getApplicationContext());
        if (links == null) {
            links = new ArrayList<>();
            connected.put(context.getApplicationContext(), links);
        }
        links.remove(device);
        if (on) {
            links.add(device);
        }
        ShadowBluetoothManager.reset();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        for (BluetoothDevice d : links) {
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, d);
        }
    }

    private void deliver(Runnable callback) {
        deliver(callback, INTERVAL_MS);
    }

    private void deliver(Runnable callback, long delay) {
        main.postDelayed(() -> {
            // A closed handle gets no more callbacks
            if (!shadowOf(gatt).isClosed()) {
                callback.run();
            }
        }, delay);
    }

    @Override
    public void notify(BluetoothGattCharacteristic c, byte[] value) {
        deliver(() -> {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        }, replyDelay);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            tag.disconnected();
            setConnected(g.getDevice(), false);
        }
        deliver(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        deliver(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        deliver(() -> app.onCharacteristicRead(g, c, value, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue().clone();
        long delay = c.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE ? 0 : INTERVAL_MS;
        deliver(() -> app.onCharacteristicWrite(g, c, status), delay);
        replyDelay = delay;
        tag.onWrite(c, value);
        replyDelay = INTERVAL_MS;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        byte[] value = d.getValue().clone();
        deliver(() -> app.onDescriptorWrite(g, d, status));
        tag.onDescriptorWrite(d, value);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        deliver(() -> app.onReadRemoteRssi(g, rssi, status));
    }
}
