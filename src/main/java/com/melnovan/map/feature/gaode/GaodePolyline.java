/*
 * Adapts an SDK Polyline, held in the inherited polyline field, to PolylineOverlay. Points are
 * read back as converted GeoPoints, and remove takes the line off the SDK map.
 */
package com.melnovan.map.feature.gaode;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.model.PolylineOverlay;

import java.util.ArrayList;
import java.util.List;

public class GaodePolyline extends PolylineOverlay<Polyline> {

    private CoordinateConverter converter;

    public GaodePolyline(Polyline polyline, CoordinateConverter converter) {
        super(polyline);
        this.converter = converter;
    }

    @Override
    public List<GeoPoint> getPoints2() {
        // Builds a new list on every call, converting each SDK point in order, so changes to the
        // returned list do not affect the polyline.
        List<GeoPoint> geoPoints = new ArrayList<>();

        List<LatLng> points = polyline.getPoints();
        for (LatLng point : points) {
            geoPoints.add(converter.toGeoPoint(point));
        }

        return geoPoints;
    }

    @Override
    public void remove() {
        polyline.remove();
    }

}
