/*
 * Accumulates GeoPoints into a Google LatLngBounds.Builder and turns the result into the library's
 * Bounds, mapping the southwest and northeast corners back to GeoPoints.
 */
package com.melnovan.map.feature.google;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melnovan.map.builder.BoundsBuilder;
import com.melnovan.map.model.Bounds;
import com.melnovan.map.model.GeoPoint;

public class GoogleBoundsBuilder extends BoundsBuilder<LatLngBounds.Builder> {

    public GoogleBoundsBuilder(LatLngBounds.Builder builder) {
        super(builder);
    }

    @Override
    public BoundsBuilder<LatLngBounds.Builder> addPoint(GeoPoint point) {
        // Coordinates are included as given, without the adjustForChina step that LatLngConverter
        // applies elsewhere in this package.
        builder.include(new LatLng(point.latitude, point.longitude));
        return this;
    }

    private GeoPoint toLatLon(LatLng latLng) {
        return new GeoPoint(latLng.latitude, latLng.longitude);
    }

    @Override
    public Bounds build() {
        LatLngBounds b = builder.build();
        return new Bounds(toLatLon(b.southwest), toLatLon(b.northeast));
    }
}
