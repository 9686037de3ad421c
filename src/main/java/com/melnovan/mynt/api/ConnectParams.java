/*
 * Holds five public connection timing values and converts them to and from BaseFeature.Timeouts.
 * Each field is copied with one fixed pairing that is the same in both directions, so a round trip
 * keeps every value.
 */
package com.melnovan.mynt.api;

import com.melnovan.mynt.api.internal.feature.BaseFeature;

public class ConnectParams {

    public int scanPeriod = 2000;
    public int connectTimeout = 5000;
    public int writeTimeout = 2000;
    public int readTimeout = 15000;
    /**
     * Computed once from the default readTimeout, giving 7500; assigning readTimeout later does
     * not change it.
     */
    public int heartbeatInterval = readTimeout / 2;

    public static ConnectParams fromInternal(BaseFeature.Timeouts timeouts) {
        ConnectParams params = new ConnectParams();
        params.scanPeriod = timeouts.connectTimeout;
        params.connectTimeout = timeouts.scanTimeout;
        params.writeTimeout = timeouts.retryDelay;
        params.readTimeout = timeouts.searchTimeout;
        params.heartbeatInterval = timeouts.halfSearchTimeout;
        return params;
    }

    public static BaseFeature.Timeouts toInternal(ConnectParams params) {
        BaseFeature.Timeouts timeouts = new BaseFeature.Timeouts();
        timeouts.connectTimeout = params.scanPeriod;
        timeouts.scanTimeout = params.connectTimeout;
        timeouts.retryDelay = params.writeTimeout;
        timeouts.searchTimeout = params.readTimeout;
        timeouts.halfSearchTimeout = params.heartbeatInterval;
        return timeouts;
    }
}
