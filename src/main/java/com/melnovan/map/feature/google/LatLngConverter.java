/*
 * Translates between the library's GeoPoint and Google LatLng types for one MapWrapper. Every
 * outgoing conversion (a single point, bounds corners, point lists) passes through the wrapper's
 * adjustForChina. Incoming values are either copied directly by toLocation or run through
 * CoordinateTransform.gcj02ToWgs84 by toMapLocation.
 */
package com.melnovan.map.feature.google;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melnovan.map.CoordinateTransform;
import com.melnovan.map.MapWrapper;
import com.melnovan.map.model.Bounds;
import com.melnovan.map.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

class LatLngConverter {

    private MapWrapper wrapper;

    public LatLngConverter(MapWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public GeoPoint toLocation(LatLng latLng) {
        return new GeoPoint(latLng.latitude, latLng.longitude);
    }

    public GeoPoint toMapLocation(LatLng latLng) {
        return CoordinateTransform.gcj02ToWgs84(new GeoPoint(latLng.latitude, latLng.longitude));
    }

    public LatLng toLatLng(GeoPoint location) {
        location = wrapper.adjustForChina(location);
        return new LatLng(location.latitude, location.longitude);
    }

    public LatLngBounds toLatLngBounds(Bounds bounds) {
        return new LatLngBounds(
                toLatLng(bounds.southWest),
                toLatLng(bounds.northEast)
        );
    }

    public List<LatLng> toLatLngList(List<GeoPoint> points) {
        List<LatLng> list = new ArrayList<LatLng>();
        // Null or empty input yields a new empty list rather than null, so polyline options
        // receive a list either way.
        if (points != null && points.size() > 0) {
            for (GeoPoint point : points) {
                list.add(toLatLng(point));
            }
        }
        return list;
    }
}
