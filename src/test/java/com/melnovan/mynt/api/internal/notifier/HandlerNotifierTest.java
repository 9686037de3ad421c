/*
 * Checks that HandlerNotifier tells every added StateCallback about a Bluetooth state change, and
 * stops telling a callback once removeCallback is called for it.
 */
package com.melnovan.mynt.api.internal.notifier;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.melnovan.mynt.api.callback.StateCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandlerNotifierTest {

    @Test
    public void addedCallbacksAllHearAnEventAndARemovedOneNoMore() {
        HandlerNotifier notifier = new HandlerNotifier();
        List<String> heard = new ArrayList<>();
        StateCallback first = state -> heard.add("first");
        StateCallback second = state -> heard.add("second");

        notifier.addCallback(first);
        notifier.addCallback(second);
        notifier.bluetoothStateChanged(BluetoothAdapter.STATE_ON);
        notifier.removeCallback(first);
        notifier.bluetoothStateChanged(BluetoothAdapter.STATE_OFF);

        // The ON change reaches both callbacks, the later-added one first; after first is removed,
        // the OFF change reaches only second.
        assertEquals("[second, first, second]", heard.toString());
    }
}
