/*
 * Adapts a Google Maps Circle to the CircleOverlay API. A center written in goes through
 * LatLngConverter.toLatLng and its adjustForChina step, while the center read back passes through
 * toMapLocation's gcj02ToWgs84 transform. Radius, visibility and removal are forwarded unchanged
 * to the Circle.
 */
package com.melnovan.map.feature.google;

import com.google.android.gms.maps.model.Circle;
import com.melnovan.map.model.CircleOverlay;
import com.melnovan.map.model.GeoPoint;

public class CircleWrapper extends CircleOverlay<Circle> {

    private LatLngConverter converter;

    public CircleWrapper(Circle circle, LatLngConverter converter) {
        super(circle);
        this.converter = converter;
    }

    @Override
    public void setCenter(GeoPoint center) {
        descriptor.setCenter(converter.toLatLng(center));
    }

    @Override
    public GeoPoint getCenter() {
        return converter.toMapLocation(descriptor.getCenter());
    }

    @Override
    public void setRadius(Double radius) {
        // A null radius throws on unboxing before it reaches the Circle.
        descriptor.setRadius(radius);
    }

    @Override
    public double getRadius() {
        return descriptor.getRadius();
    }

    @Override
    public void remove() {
        descriptor.remove();
    }

    @Override
    public void setVisible(boolean visible) {
        descriptor.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return descriptor.isVisible();
    }
}
