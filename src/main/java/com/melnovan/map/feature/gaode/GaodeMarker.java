/*
 * Adapts an SDK Marker, held in the inherited marker field, to MarkerOverlay. Positions are
 * converted in both directions with the shared CoordinateConverter, and remove takes the marker
 * off the SDK map.
 */
package com.melnovan.map.feature.gaode;

import com.amap.api.maps.model.Marker;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.model.MarkerOverlay;

public class GaodeMarker extends MarkerOverlay<Marker> {

    private CoordinateConverter converter;

    public GaodeMarker(Marker marker, CoordinateConverter converter) {
        super(marker);
        this.converter = converter;
    }

    @Override
    public GeoPoint getPosition() {
        return converter.toGeoPoint(marker.getPosition());
    }

    @Override
    public void setPosition(GeoPoint position) {
        marker.setPosition(converter.toLatLng(position));
    }

    @Override
    public void remove() {
        marker.remove();
    }

}
