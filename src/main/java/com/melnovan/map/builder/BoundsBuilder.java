/*
 * Abstract base for collecting GeoPoints into a Bounds by feeding a map library's own builder of
 * type Builder, which subclasses add points to and then finalize.
 */
package com.melnovan.map.builder;

import com.melnovan.map.model.Bounds;
import com.melnovan.map.model.GeoPoint;

public abstract class BoundsBuilder<Builder> {

    protected Builder builder;

    public BoundsBuilder(Builder builder) {
        this.builder = builder;
    }

    public abstract BoundsBuilder<Builder> addPoint(GeoPoint point);

    public abstract Bounds build();

}
