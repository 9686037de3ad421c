package com.melnovan.mynt.api.callback;

/**
 * Receives a single Bluetooth state value s on each change.
 */
public interface StateCallback {


    /**
     * 所在设备的蓝牙状态发生改变的回调
     *
     * @param s 蓝牙新的状态
     */
    void bluetoothStateChanged(int s);
}
