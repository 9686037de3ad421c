/*
 * Turns adapter state broadcasts into BluetoothCallback calls. register() stores the callback and
 * adds the receiver to the context only the first time, so a later register() swaps the callback
 * without registering again. The receiver reads the callback on each broadcast. unregister()
 * removes the receiver and clears the callback, and the registered flag makes repeated calls to
 * either method harmless.
 */
package com.melnovan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives BluetoothAdapter.ACTION_STATE_CHANGED between register() and unregister().
 */
public class BluetoothListener {

    private final Context context;
    /**
     * Null before register() and after unregister(); broadcasts arriving then are dropped.
     */
    private BluetoothCallback callback;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Read once into a local so the null check and the call use the same reference.
            BluetoothCallback cb = callback;
            if (cb == null) {
                return;
            }
            // A missing extra yields ERROR, which matches no case and is ignored.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_OFF:
                    cb.onBluetoothOff();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    cb.onBluetoothTurningOn();
                    break;
                case BluetoothAdapter.STATE_ON:
                    cb.onBluetoothOn();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    cb.onBluetoothTurningOff();
                    break;
                default:
                    break;
            }
        }
    };

    public BluetoothListener(Context context) {
        // Prefers the application context, so the registration does not hold on to the Activity or
        // Service passed in.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * A second register replaces the callback.
     */
    public synchronized void register(BluetoothCallback callback) {
        this.callback = callback;
        if (!registered) {
            registered = true;
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    public synchronized void unregister() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
        callback = null;
    }
}
