package com.melnovan.stub.tag;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.IBinder;

import com.melnovan.mynt.InstalledApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The app on a phone whose system HID host profile is at hand when the app starts (the app asks
 * for it once, at start): the profile connects each bonded device, as the system does with a
 * bonded HID tag in range.
 */
public class HidHostApplication extends InstalledApplication {

    private static final int HID_HOST = 4;

    @Override
    public void onCreate() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setProfileProxy(HID_HOST, new HidHost(adapter));
        super.onCreate();
    }

    /**
     * Connects the adapter's bonded devices.
     */
    static class HidHost implements BluetoothProfile {

        private final BluetoothAdapter adapter;

        HidHost(BluetoothAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public BluetoothAdapter getAdapter() {
            return adapter;
        }

        @Override
        public void onServiceConnected(IBinder service) {
        }

        @Override
        public void onServiceDisconnected() {
        }

        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return new ArrayList<>(adapter.getBondedDevices());
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            List<BluetoothDevice> devices = new ArrayList<>();
            for (int state : states) {
                if (state == STATE_CONNECTED) {
                    devices.addAll(getConnectedDevices());
                }
            }
            return devices;
        }

        @Override
        public int getConnectionState(BluetoothDevice device) {
            return adapter.getBondedDevices().contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
        }
    }
}
