/*
 * Mutable latitude/longitude pair with public fields, built directly or copied from an Android
 * Location.
 */
package com.melnovan.map.model;

import android.location.Location;

public class GeoPoint {

    public double latitude;
    public double longitude;

    public static GeoPoint fromLocation(Location location) {
        return new GeoPoint(location.getLatitude(), location.getLongitude());
    }

    public GeoPoint(double lat, double lon) {
        latitude = lat;
        longitude = lon;
    }

    /**
     * A zero in either coordinate counts as unset, so a point such as (0.0, 114.1) on the equator
     * is reported invalid.
     */
    public boolean isValid() {
        return !(latitude == 0 || longitude == 0);
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
