package com.melnovan.mynt.api.internal.location;

import android.location.Location;

/**
 * Outcome of one LocationProvider request: a fix, no provider enabled, or no fix in time.
 */
public interface LocationCallback {

    void onLocationDisabled();

    void onLocationRequest(Location location);

    void onLocationTimeout();
}
