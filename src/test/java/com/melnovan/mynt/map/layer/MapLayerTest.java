/*
 * Tests MapLayer against RecordingMap, a MapWrapper that draws nothing but returns overlays
 * reporting the positions they were made with and remembers the last camera move. The marker
 * manager is checked to keep one marker per key, and fitAll to send camera bounds that cover every
 * marker and the full extent of the circle. Bounds come from the LatLngBounds builder of the
 * Google Maps library, so the expected corners follow real bounds math.
 */
package com.melnovan.mynt.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;
import com.melnovan.map.MapWrapper;
import com.melnovan.map.SnapshotReadyCallback;
import com.melnovan.map.builder.BoundsBuilder;
import com.melnovan.map.feature.google.GoogleBoundsBuilder;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapLayerTest {

    /** The map view can't draw under Robolectric: this map keeps what it is given. */
    static class RecordingMap extends MapWrapper {
        Bounds movedTo;
        /**
         * Stays 0 until the padded moveCamera is called, so a positive value shows that overload
         * was used.
         */
        int padding;

        RecordingMap() { super(RuntimeEnvironment.getApplication()); }

        @Override public MarkerOverlay<?> addMarker(MapMarkerOptions options) {
            // Captured now so the marker keeps reporting this position; setPosition is ignored.
            final GeoPoint at = options.getPosition();
            return new MarkerOverlay<Object>(null) {
                @Override public void remove() {}
                @Override public GeoPoint getPosition() { return at; }
                @Override public void setPosition(GeoPoint position) {}
            };
        }
        @Override public CircleOverlay<?> addCircle(final MapCircleOptions options) {
            return new CircleOverlay<Object>(null) {
                @Override public void setVisible(boolean visible) {}
                @Override public boolean isVisible() { return true; }
                @Override public void remove() {}
                @Override public void setCenter(GeoPoint center) {}
                // Center and radius are echoed back from the options the circle was made with.
                @Override public GeoPoint getCenter() { return options.getCenter(); }
                @Override public void setRadius(Double value) {}
                @Override public double getRadius() { return options.getRadius(); }
            };
        }
        /**
         * A real builder, so including points grows the bounds as on a device.
         */
        @Override public BoundsBuilder<?> createLatLngBoundsBuilder() { return new GoogleBoundsBuilder(new LatLngBounds.Builder()); }
        @Override public void moveCamera(Bounds bounds, int padding) { movedTo = bounds; this.padding = padding; }
        /**
         * The unpadded overload records the bounds but leaves padding as it was.
         */
        @Override public void moveCamera(Bounds bounds) { movedTo = bounds; }
        @Override public PolylineOverlay<?> addPolyline(MapPolylineOptions options) { return null; }
        /**
         * Reports the map ready and skips initialisation, as there is no real map view.
         */
        @Override protected boolean isMapReady() { return true; }
        @Override protected void initMap() {}
        @Override public boolean isMyLocationEnabled() { return false; }
        @Override public Location getMyLocation() { return null; }
        @Override public void setMyLocationEnabled(boolean enabled) {}
        @Override public void setEnabled(boolean enabled) {}
        @Override public CameraPosition2 getCameraPosition() { return null; }
        @Override public void moveCamera(GeoPoint center) {}
        @Override public void moveCamera(GeoPoint center, float zoomLevel) {}
        @Override public float getMaxZoomLevel() { return 20; }
        @Override public float getMinZoomLevel() { return 3; }
        @Override public float getSuitableZoomLevel() { return 15; }
        @Override public GeoPoint getPositionLocation(Point point) { return null; }
        @Override public void snapshot(SnapshotReadyCallback callback) {}
        /**
         * A fixed projection of 1000 pixels per degree, x from longitude and y from latitude,
         * gives tests predictable screen points.
         */
        @Override public Point toScreenLocation(GeoPoint location) { return new Point((int) (location.longitude * 1000), (int) (location.latitude * 1000)); }
        @Override public Overlay<?> fromView(View view) { return null; }
        @Override public Overlay<?> fromDrawable(Drawable drawable) { return null; }
        @Override public Overlay<?> fromResource(int resourceId) { return null; }
    }

    @Test
    public void keepsOneMarkerPerKeyAndFitsTheCameraAroundMarkersAndZones() {
        RecordingMap map = new RecordingMap();
        MapLayer layer = new MapLayer(RuntimeEnvironment.getApplication());
        layer.onMapCreated(map);

        // addItem returns true when the key is new.
        assertTrue(layer.getMarkerManager().addItem("tag-1", new MapMarkerOptions().setPosition(new GeoPoint(31.20, 121.40))));
        assertTrue(layer.getMarkerManager().addItem("tag-2", new MapMarkerOptions().setPosition(new GeoPoint(31.25, 121.50))));
        // A second item under an existing key is refused and the count stays 2, and the (0, 0)
        // point stays out of the bounds asserted below.
        assertFalse(layer.getMarkerManager().addItem("tag-1", new MapMarkerOptions().setPosition(new GeoPoint(0, 0))));
        assertEquals(2, layer.getMarkerManager().size());
        // A 1 km safe zone around the first tag reaches further south-west than the tag itself.
        layer.getCircleManager().addItem("zone", new MapCircleOptions().setCenter(new GeoPoint(31.20, 121.40)).setRadius(1000));

        // fitAll is expected to span both markers and the circle.
        layer.fitAll();

        // 1000 m is about 0.0090° of latitude at about 111 km per degree, and at 31.2° latitude it
        // is about 0.0090 / cos 31.2° ≈ 0.0105° of longitude, so the zone pushes the south-west
        // corner to about (31.191, 121.3895).
        assertEquals(31.20 - 0.0090, map.movedTo.southWest.latitude, 0.0002);
        assertEquals(121.40 - 0.0105, map.movedTo.southWest.longitude, 0.0002);
        // The zone's north-east edge, about (31.209, 121.4105), lies inside tag-2's point, so this
        // corner is exactly tag-2's position.
        assertEquals(31.25, map.movedTo.northEast.latitude, 1e-9);
        assertEquals(121.50, map.movedTo.northEast.longitude, 1e-9);
        // A positive padding shows that fitAll used the padded moveCamera.
        assertTrue(map.padding > 0);
    }
}
