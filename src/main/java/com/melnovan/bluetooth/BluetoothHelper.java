package com.melnovan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

/**
 * System-level (HID host) connections of Bluetooth devices. The profile proxy is held while
 * enabled; the connect call is hidden API, reached by reflection.
 */
public class BluetoothHelper {

    /**
     * BluetoothProfile.HID_HOST, hidden in the SDK.
     */
    private static final int PROFILE_HID_HOST = 4;

    private final Context context;
    private volatile BluetoothProfile hidProxy;
    private volatile boolean enabled;

    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (!enabled) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    adapter.closeProfileProxy(profile, proxy);
                }
                return;
            }
            hidProxy = proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            hidProxy = null;
        }
    };

    public BluetoothHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setEnabled(boolean enable) {
        if (enabled == enable) {
            return;
        }
        enabled = enable;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (enable) {
            adapter.getProfileProxy(context, serviceListener, PROFILE_HID_HOST);
        } else if (hidProxy != null) {
            adapter.closeProfileProxy(PROFILE_HID_HOST, hidProxy);
            hidProxy = null;
        }
    }

    /**
     * Devices connected through the HID host profile, or null while the profile is not available.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        BluetoothProfile proxy = hidProxy;
        return proxy == null ? null : proxy.getConnectedDevices();
    }

    public int getConnectionState(BluetoothDevice device) {
        BluetoothProfile proxy = hidProxy;
        return proxy == null || device == null ? BluetoothProfile.STATE_DISCONNECTED : proxy.getConnectionState(device);
    }

    /**
     * Asks the HID host profile to connect device; false if that could not be started.
     */
    public boolean connect(BluetoothDevice device) {
        BluetoothProfile proxy = hidProxy;
        if (proxy == null || device == null) {
            return false;
        }
        try {
            Method m = proxy.getClass().getMethod("connect", BluetoothDevice.class);
            return (Boolean) m.invoke(proxy, device);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Connects a bonded device; an unbonded one is bonded first, and the system connects it once
     * bonded.
     */
    public boolean connectBonded(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return connect(device);
        }
        return device.createBond();
    }

    /**
     * Connects without bonding.
     */
    public boolean connectUnbonded(BluetoothDevice device) {
        return connect(device);
    }
}
