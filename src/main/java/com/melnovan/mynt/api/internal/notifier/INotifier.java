/*
 * Gathers the state, found, pair, event, GPS and debug callbacks plus MyntIntent into one type,
 * implemented by BroadcastNotifier and HandlerNotifier so either works where an INotifier is
 * expected.
 */
package com.melnovan.mynt.api.internal.notifier;

import com.melnovan.mynt.api.callback.DebugCallback;
import com.melnovan.mynt.api.callback.EventCallback;
import com.melnovan.mynt.api.callback.FoundCallback;
import com.melnovan.mynt.api.callback.GpsCallback;
import com.melnovan.mynt.api.callback.PairCallback;
import com.melnovan.mynt.api.callback.StateCallback;
import com.melnovan.mynt.api.internal.MyntIntent;

public interface INotifier extends
        StateCallback,
        FoundCallback,
        PairCallback,
        EventCallback,
        GpsCallback,
        DebugCallback,
        MyntIntent {

}
