/*
 * Checks whether a BLE scan can run, and keeps the Context and a lazily looked-up default
 * BluetoothAdapter that subclasses read directly. checkAdapterState returns one of the ERROR_*
 * codes, or ERROR_NONE when the adapter exists and is enabled.
 */
package com.melnovan.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.melnovan.bluetooth.BluetoothSupport;

public abstract class BaseLeScanner {
    // BUILDIN errors
    public static final int ERROR_NONE = 0;

    public static final int ERROR_UNSUPPORTED = 100;
    public static final int ERROR_NO_ADAPTER = 101;
    public static final int ERROR_DISABLED = 102;

    public static final int ERROR_START_FAILED = 200;

    public static final int ERROR_CODE_300 = 300;
    public static final int ERROR_CODE_301 = 301;
    public static final int ERROR_CODE_302 = 302;
    public static final int ERROR_CODE_303 = 303;


    protected Context context;
    protected BluetoothAdapter adapter;


    public BaseLeScanner(Context context) {
        this.context = context;
    }

    /**
     * The adapter is looked up only while the field is null, so after one success later calls only
     * test isEnabled. Support is checked first (100), then adapter presence (101), then enabled
     * state (102).
     */
    protected int checkAdapterState() {
        // 检查是否支持GATT(BLE)
        if (adapter == null) {
            if (!BluetoothSupport.isSupported(context)) {
                return ERROR_UNSUPPORTED;
            }
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return ERROR_NO_ADAPTER;
            }
        }
        // 检查是否开启Bluetooth
        if (!adapter.isEnabled()) {
            return ERROR_DISABLED;
        }
        return ERROR_NONE;
    }
}
