/*
 * Value holder for a camera centre, zoom, tilt and bearing; all four fields are final and set once
 * in the constructor.
 */
package com.melnovan.map.model;

public class CameraPosition2 {

    public final GeoPoint center;

    public final float zoom;

    public final float tilt;

    public final float bearing;

    public CameraPosition2(GeoPoint center, float zoom, float tilt, float bearing) {
        this.center = center;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
