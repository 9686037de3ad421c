/*
 * Single callback that passes the Device for which a GPS location is requested.
 */
package com.melnovan.mynt.api.callback;

import com.melnovan.mynt.api.model.Device;

public interface GpsCallback {
    void gpsLocationRequest(Device device);
}
