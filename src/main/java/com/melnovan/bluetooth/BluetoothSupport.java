/*
 * Static checks of Bluetooth availability: LE hardware through PackageManager, on/off state
 * through the default adapter, and the scan API from the SDK level.
 */
package com.melnovan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BluetoothSupport {

    /**
     * Whether the device has Bluetooth LE.
     */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // False also on a device with no adapter, where getDefaultAdapter() returns null.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Same result as isEnabled().
     */
    public static boolean isBluetoothEnabled() {
        return isEnabled();
    }

    /**
     * Whether the platform scans through BluetoothLeScanner (API 21 and later).
     */
    public static boolean isNewScanApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
