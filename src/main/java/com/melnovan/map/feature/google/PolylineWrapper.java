/*
 * Adapts a Google Maps Polyline to PolylineOverlay, exposing its vertices as GeoPoints and
 * forwarding removal.
 */
package com.melnovan.map.feature.google;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.model.PolylineOverlay;

import java.util.ArrayList;
import java.util.List;

public class PolylineWrapper extends PolylineOverlay<Polyline> {

    private LatLngConverter converter;

    public PolylineWrapper(Polyline polyline, LatLngConverter converter) {
        super(polyline);
        this.converter = converter;
    }

    @Override
    public List<GeoPoint> getPoints2() {
        // A fresh list is built on each call, with each vertex converted by toMapLocation, so
        // editing the returned list leaves the polyline unchanged.
        List<GeoPoint> ret = new ArrayList<GeoPoint>();
        List<LatLng> points = polyline.getPoints();
        for (LatLng point : points) {
            ret.add(converter.toMapLocation(point));
        }
        return ret;
    }

    @Override
    public void remove() {
        polyline.remove();
    }
}
