/*
 * Fluent holder of circle settings that AbstractGaodeMap.addCircle copies onto SDK CircleOptions;
 * every setter returns this for chaining.
 */
package com.melnovan.map.options;

import com.melnovan.map.model.GeoPoint;

public class MapCircleOptions {

    /**
     * Has no default and stays null unless set, and addCircle converts it without a null check.
     */
    private GeoPoint center;
    /**
     * Defaults to 0.0; getRadius boxes it as a Double, which addCircle unboxes for the SDK.
     */
    private double radius;
    /**
     * Colors, stroke width and z-index all default to 0 when never set.
     */
    private int strokeColor;
    private int fillColor;
    private float strokeWidth;
    private float zIndex;

    public MapCircleOptions setCenter(GeoPoint center) {
        this.center = center;
        return this;
    }

    public GeoPoint getCenter() {
        return center;
    }

    public MapCircleOptions setRadius(double radius) {
        this.radius = radius;
        return this;
    }

    public Double getRadius() {
        return radius;
    }

    public MapCircleOptions setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public MapCircleOptions setFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public int getFillColor() {
        return fillColor;
    }

    public MapCircleOptions setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public MapCircleOptions setZIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public float getZIndex() {
        return zIndex;
    }

}
