/*
 * Fluent holder of marker settings with defaults, read by AbstractGaodeMap.addMarker; each setter
 * returns this so calls can be chained.
 */
package com.melnovan.map.options;

import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.model.Overlay;

public class MapMarkerOptions {

    /**
     * Defaults to latitude 0, longitude 0.
     */
    private GeoPoint position = new GeoPoint(0, 0);
    private String title = null;
    /**
     * Null by default, but addMarker calls getIcon().getDescriptor() without a check. An icon
     * holding a BitmapDescriptor must be set before the options are added.
     */
    private Overlay<?> icon = null;
    /**
     * Anchor values are fractions of the icon's width and height, and the defaults of 0.5 and 1
     * put the icon's bottom center on the position.
     */
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private float rotation = 0f;
    private int zIndex = 0;
    private boolean visible = true;
    /**
     * Defaults to false, while visible defaults to true.
     */
    private boolean draggable;

    public MapMarkerOptions setPosition(GeoPoint position) {
        this.position = position;
        return this;
    }

    public MapMarkerOptions setTitle(String title) {
        this.title = title;
        return this;
    }

    public MapMarkerOptions setIcon(Overlay<?> icon) {
        this.icon = icon;
        return this;
    }

    public MapMarkerOptions setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        return this;
    }

    public MapMarkerOptions setRotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MapMarkerOptions setZIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MapMarkerOptions setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MapMarkerOptions setDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public Overlay<?> getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getRotation() {
        return rotation;
    }

    public int getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isDraggable() {
        return draggable;
    }

}
