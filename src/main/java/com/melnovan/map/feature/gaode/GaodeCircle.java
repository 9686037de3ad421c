/*
 * Exposes an SDK Circle, held in the inherited descriptor field, through the CircleOverlay
 * interface. Reads and writes of the center pass through the shared CoordinateConverter. Radius,
 * removal and visibility go straight to the SDK circle.
 */
package com.melnovan.map.feature.gaode;

import com.amap.api.maps.model.Circle;
import com.melnovan.map.model.CircleOverlay;
import com.melnovan.map.model.GeoPoint;

public class GaodeCircle extends CircleOverlay<Circle> {

    private CoordinateConverter converter;

    public GaodeCircle(Circle circle, CoordinateConverter converter) {
        super(circle);
        this.converter = converter;
    }

    @Override
    public void setCenter(GeoPoint center) {
        descriptor.setCenter(converter.toLatLng(center));
    }

    @Override
    public void setRadius(Double radius) {
        descriptor.setRadius(radius);
    }

    @Override
    public double getRadius() {
        return descriptor.getRadius();
    }

    @Override
    public GeoPoint getCenter() {
        return converter.toGeoPoint(descriptor.getCenter());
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
