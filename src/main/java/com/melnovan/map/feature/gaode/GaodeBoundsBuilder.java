/*
 * Collects GeoPoints into the SDK's LatLngBounds.Builder and turns the result into a Bounds made
 * of its south-west and north-east corners.
 */
package com.melnovan.map.feature.gaode;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.melnovan.map.builder.BoundsBuilder;
import com.melnovan.map.model.Bounds;
import com.melnovan.map.model.GeoPoint;

public class GaodeBoundsBuilder extends BoundsBuilder<LatLngBounds.Builder> {

    public GaodeBoundsBuilder(LatLngBounds.Builder builder) {
        super(builder);
    }

    @Override
    public BoundsBuilder<LatLngBounds.Builder> addPoint(GeoPoint point) {
        // Latitude and longitude go into the SDK builder as they are, with no CoordinateConverter
        // step, and build reads the corners back the same way.
        builder.include(new LatLng(point.latitude, point.longitude));
        return this;
    }

    private GeoPoint toGeoPoint(LatLng latLng) {
        return new GeoPoint(latLng.latitude, latLng.longitude);
    }

    @Override
    public Bounds build() {
        LatLngBounds latLngBounds = builder.build();
        return new Bounds(toGeoPoint(latLngBounds.southwest), toGeoPoint(latLngBounds.northeast));
    }

}
