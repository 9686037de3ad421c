/*
 * Adapts a Google Maps Marker to MarkerOverlay. setPosition sends the point through toLatLng and
 * its adjustForChina step, getPosition returns the marker's position after gcj02ToWgs84, and
 * remove takes the marker off the map.
 */
package com.melnovan.map.feature.google;

import com.google.android.gms.maps.model.Marker;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.model.MarkerOverlay;

public class MarkerWrapper extends MarkerOverlay<Marker> {

    private LatLngConverter converter;

    public MarkerWrapper(Marker marker, LatLngConverter converter) {
        super(marker);
        this.converter = converter;
    }

    @Override
    public GeoPoint getPosition() {
        return converter.toMapLocation(marker.getPosition());
    }

    @Override
    public void setPosition(GeoPoint geoPoint) {
        marker.setPosition(converter.toLatLng(geoPoint));
    }

    @Override
    public void remove() {
        marker.remove();
    }
}
