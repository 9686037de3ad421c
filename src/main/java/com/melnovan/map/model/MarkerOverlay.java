/*
 * Abstract wrapper around a marker object of type M; subclasses implement its removal and its
 * position access.
 */
package com.melnovan.map.model;

public abstract class MarkerOverlay<M> {

    protected M marker;

    public MarkerOverlay(M value) {
        marker = value;
    }

    public <T> M getMarker() {
        return marker;
    }

    public abstract void remove();

    public abstract GeoPoint getPosition();

    public abstract void setPosition(GeoPoint position);
}
