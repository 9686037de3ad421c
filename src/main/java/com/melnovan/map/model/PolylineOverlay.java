/*
 * Abstract wrapper around a polyline object of type LINE; subclasses return its points as
 * GeoPoints and remove it.
 */
package com.melnovan.map.model;

import java.util.List;

public abstract class PolylineOverlay<LINE> {

    protected LINE polyline;

    public PolylineOverlay(LINE value) {
        polyline = value;
    }

    public LINE getPolyline() {
        return polyline;
    }

    public abstract List<GeoPoint> getPoints2();

    public abstract void remove();
}
