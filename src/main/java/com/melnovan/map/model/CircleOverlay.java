/*
 * Abstract wrapper around a circle object of type C. Subclasses implement visibility, removal,
 * centre and radius on that object, and getValue returns the object as stored.
 */
package com.melnovan.map.model;

public abstract class CircleOverlay<C> {

    protected C descriptor;

    public CircleOverlay(C value) {
        descriptor = value;
    }

    public <T> C getValue() {
        return descriptor;
    }

    public abstract void setVisible(boolean visible);

    public abstract boolean isVisible();

    public abstract void remove();

    public abstract void setCenter(GeoPoint center);

    public abstract GeoPoint getCenter();

    public abstract void setRadius(Double value);

    public abstract double getRadius();
}
