package com.melnovan.bluetooth;

/**
 * Bluetooth adapter state changes, as reported by BluetoothListener.
 */
public interface BluetoothCallback {

    void onBluetoothOff();

    void onBluetoothTurningOn();

    void onBluetoothOn();

    void onBluetoothTurningOff();
}
