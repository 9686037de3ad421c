/*
 * Holds a south-west and a north-east corner. Its factory builds such a box around a centre by
 * moving along the two diagonals on a sphere.
 */
package com.melnovan.map.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

public class Bounds {

    public final GeoPoint southWest;
    public final GeoPoint northEast;

    public Bounds(GeoPoint southWest, GeoPoint northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public static Bounds squareAround(GeoPoint center, float length) {
        // Each corner is placed length·√2 metres from the centre, along bearing 225° for
        // south-west and 45° for north-east. With length 100, for example, each corner lies about
        // 141.4 m from the centre.
        double halfLength = length * Math.sqrt(2.0);

        LatLng origin = new LatLng(center.latitude, center.longitude);
        LatLng southWest = SphericalUtil.computeOffset(origin, halfLength, 225);
        LatLng northEast = SphericalUtil.computeOffset(origin, halfLength, 45);

        return new Bounds(
                new GeoPoint(southWest.latitude, southWest.longitude),
                new GeoPoint(northEast.latitude, northEast.longitude));
    }

    @Override
    public String toString() {
        // Relies on GeoPoint.toString, so the output looks like "[1.0, 2.0, 3.0, 4.0]".
        return String.format("[%s, %s]", southWest, northEast);
    }
}
