/*
 * Fluent holder of polyline settings read by AbstractGaodeMap.addPolyline. The defaults are a
 * green line of width 10, visible and at z-index 0.
 */
package com.melnovan.map.options;

import android.graphics.Color;

import com.melnovan.map.model.GeoPoint;

import java.util.List;

public class MapPolylineOptions {

    private int color = Color.GREEN;
    private int width = 10;
    /**
     * Null by default; addPolyline's toLatLngList turns null into an empty point list.
     */
    private List<GeoPoint> points = null;
    private int zIndex = 0;
    private boolean visible = true;
    /**
     * Defaults to 0. addPolyline always passes this id to fromResource to build the line's
     * texture, so it needs to name a drawable resource.
     */
    private int textureResId;

    public MapPolylineOptions setColor(int color) {
        this.color = color;
        return this;
    }

    public MapPolylineOptions setWidth(int width) {
        this.width = width;
        return this;
    }

    public MapPolylineOptions setPoints(List<GeoPoint> points) {
        this.points = points;
        return this;
    }

    public MapPolylineOptions setZIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MapPolylineOptions setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

    public int getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public MapPolylineOptions setTextureResId(int textureResId) {
        this.textureResId = textureResId;
        return this;
    }

    public int getTextureResId() {
        return textureResId;
    }

}
