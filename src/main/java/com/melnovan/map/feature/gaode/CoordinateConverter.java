/*
 * Translates positions between this library's GeoPoint and Location values and the AMap SDK's
 * LatLng types. Values leaving the SDK go through CoordinateTransform.gcj02ToWgs84. Values sent to
 * the SDK go through the owning MapWrapper's adjustForChina, so the two directions use different
 * routines.
 */
package com.melnovan.map.feature.gaode;

import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.melnovan.map.CoordinateTransform;
import com.melnovan.map.MapWrapper;
import com.melnovan.map.model.Bounds;
import com.melnovan.map.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

class CoordinateConverter {

    private MapWrapper wrapper;

    public CoordinateConverter(MapWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public Location convertLocation(Location gaodeLocation) {
        if (gaodeLocation == null) {
            return null;
        }
        // Copies the input so the caller's Location is left untouched. Only latitude and longitude
        // are replaced; other fields such as time and accuracy keep their values.
        Location location = new Location(gaodeLocation);
        GeoPoint geoPoint = CoordinateTransform.gcj02ToWgs84(GeoPoint.fromLocation(location));
        location.setLatitude(geoPoint.latitude);
        location.setLongitude(geoPoint.longitude);
        return location;
    }

    public GeoPoint toGeoPoint(LatLng gaodePosition) {
        return CoordinateTransform.gcj02ToWgs84(new GeoPoint(gaodePosition.latitude, gaodePosition.longitude));
    }

    public LatLng toLatLng(GeoPoint gpsPosition) {
        GeoPoint localPosition = wrapper.adjustForChina(gpsPosition);
        return new LatLng(localPosition.latitude, localPosition.longitude);
    }

    public LatLngBounds toLatLngBounds(Bounds bounds) {
        // Each corner is converted separately with toLatLng.
        return new LatLngBounds(toLatLng(bounds.southWest), toLatLng(bounds.northEast));
    }

    public List<LatLng> toLatLngList(List<GeoPoint> geoPoints) {
        List<LatLng> gaodePoints = new ArrayList<>();
        // Null or empty input gives an empty list, never null.
        if (geoPoints != null && geoPoints.size() > 0) {
            for (GeoPoint marker : geoPoints) {
                gaodePoints.add(toLatLng(marker));
            }
        }
        return gaodePoints;
    }

}
