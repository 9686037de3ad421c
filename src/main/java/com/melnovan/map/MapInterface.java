/*
 * A map-backend-neutral contract covering several areas: the my-location layer, enabling the map,
 * adding polyline, marker and circle overlays from option objects, moving the camera, zoom limits,
 * converting between screen points and GeoPoints, taking snapshots, and building overlays from
 * views, drawables or resources.
 */
package com.melnovan.map;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.annotation.Nullable;
import android.view.View;

import com.melnovan.map.builder.BoundsBuilder;
import com.melnovan.map.model.Bounds;
import com.melnovan.map.model.CameraPosition2;
import com.melnovan.map.model.CircleOverlay;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.model.MarkerOverlay;
import com.melnovan.map.model.Overlay;
import com.melnovan.map.model.PolylineOverlay;
import com.melnovan.map.options.MapCircleOptions;
import com.melnovan.map.options.MapMarkerOptions;
import com.melnovan.map.options.MapPolylineOptions;

public interface MapInterface {

    boolean isMyLocationEnabled();

    Location getMyLocation();

    void setMyLocationEnabled(boolean enabled);

    void setEnabled(boolean enabled);

    /**
     * May return null when the overlay cannot be added; callers must check.
     */
    @Nullable PolylineOverlay<?> addPolyline(MapPolylineOptions options);

    @Nullable MarkerOverlay<?> addMarker(MapMarkerOptions options);

    @Nullable CircleOverlay<?> addCircle(MapCircleOptions options);

    BoundsBuilder<?> createLatLngBoundsBuilder();

    CameraPosition2 getCameraPosition();

    /**
     * The overloads move to fit bounds (optionally with padding in pixels) or to centre on a point
     * (optionally at a zoom level).
     */
    void moveCamera(Bounds bounds);

    void moveCamera(GeoPoint center);

    void moveCamera(GeoPoint center, float zoomLevel);

    void moveCamera(Bounds bounds, int padding);

    float getMaxZoomLevel();

    float getMinZoomLevel();

    float getSuitableZoomLevel();

    /**
     * Screen point to map coordinate; toScreenLocation converts the other way.
     */
    GeoPoint getPositionLocation(Point point);

    void snapshot(SnapshotReadyCallback callback);

    Point toScreenLocation(GeoPoint location);

    Overlay<?> fromView(View view);

    Overlay<?> fromDrawable(Drawable drawable);

    Overlay<?> fromResource(int resourceId);
}
