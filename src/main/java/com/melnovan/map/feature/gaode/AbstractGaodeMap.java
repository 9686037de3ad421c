/*
 * Adapts the AMap SDK to the MapWrapper interface, translating positions through one shared
 * CoordinateConverter. Values coming out of the SDK go through gcj02ToWgs84, and values sent into
 * it go through the wrapper's adjustForChina. The AMap instance is fetched lazily from the
 * subclass's getAMap inside isMapReady. initMap then configures location and UI settings and
 * registers listeners that forward SDK events to the callbacks inherited from MapWrapper. Overlays
 * are built from the options classes and returned as Gaode wrappers that keep the same converter.
 * Most methods dereference aMap without a check, so isMapReady must have returned true first.
 */
package com.melnovan.map.feature.gaode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.melnovan.map.MapWrapper;
import com.melnovan.map.SnapshotReadyCallback;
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

public abstract class AbstractGaodeMap<MapFragment> extends MapWrapper {

    static final String TAG = AbstractGaodeMap.class.getName();

    protected MapFragment fragment;

    protected AMap aMap;

    /**
     * Handed to every marker, circle and polyline wrapper created here, so all of them convert
     * coordinates the same way.
     */
    protected CoordinateConverter converter;

    /**
     * Padding used by moveCamera(Bounds); it stays 0 when the two-argument constructor is used.
     */
    protected int padding;

    /**
     * Holds only the most recently created camera task, and each task is run at once by execute.
     */
    protected Task cameraTask;

    /**
     * Raw SDK location from the last change event, stored unconverted and converted again on each
     * getMyLocation call.
     */
    private Location myLocation;

    public AbstractGaodeMap(Context context, MapFragment mapFragment) {
        super(context);
        fragment = mapFragment;
        converter = new CoordinateConverter(this);
    }

    public AbstractGaodeMap(Context context, MapFragment mapFragment, int padding) {
        super(context);
        this.fragment = mapFragment;
        this.converter = new CoordinateConverter(this);
        this.padding = padding;
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        // Skips the SDK call when the requested state already matches the current one.
        if (aMap.isMyLocationEnabled() != enabled) {
            aMap.setMyLocationEnabled(enabled);
        }
    }

    @Override
    public boolean isMyLocationEnabled() {
        return aMap.isMyLocationEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void releaseMarkers() {
        // aMap.clear removes every overlay from the SDK map, and the null check lets this run
        // before the map is ready.
        if (aMap != null) {
            aMap.clear();
        }
        super.releaseMarkers();
    }

    @Override
    public void clearMarkers() {
        // Does the same SDK clear as releaseMarkers, followed by the inherited clearMarkers
        // behavior.
        if (aMap != null) {
            aMap.clear();
        }
        super.clearMarkers();
    }

    @Override
    protected boolean isMapReady() {
        // getAMap is retried on each call until it returns non-null, and the result is then
        // cached. A null result logs a warning and reports not ready.
        if (aMap == null) {
            aMap = getAMap();
            if (aMap == null) {
                Log.w(TAG, "Gaode map is not ready yet");
                return false;
            }
        }
        return true;
    }

    @Override
    protected void initMap() {
        // Assumes aMap is already set, as a true result from isMapReady guarantees.
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // Requests a location update every 2000 ms.
        myLocationStyle.interval(2000);
        myLocationStyle.myLocationType(5);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);

        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setLogoPosition(2);

        // Listeners are registered last, after aMap is configured.
        addMapListeners();
    }

    private void addMapListeners() {
        // Each listener reads its callback field when the event fires, so callbacks set after
        // initMap still receive events. Positions are converted out of SDK coordinates before they
        // are forwarded.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                if (mapLoadedCallback != null) {
                    mapLoadedCallback.onMapLoaded();
                }
            }
        });

        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mapClickCallback != null) {
                    mapClickCallback.onMapClick(converter.toGeoPoint(latLng));
                }
            }
        });

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition gaodeCameraPosition) {
                if (cameraChangeCallback != null) {
                    // Zoom, tilt and bearing pass through unchanged; only the target position is
                    // converted.
                    cameraChangeCallback.onCameraChange(new CameraPosition2(
                            converter.toGeoPoint(gaodeCameraPosition.target),
                            gaodeCameraPosition.zoom, gaodeCameraPosition.tilt, gaodeCameraPosition.bearing
                    ));
                }
            }

            @Override
            public void onCameraChangeFinish(CameraPosition gaodeCameraPosition) {
                if (cameraChangeCallback != null) {
                    cameraChangeCallback.onCameraChangeFinish(new CameraPosition2(
                            converter.toGeoPoint(gaodeCameraPosition.target),
                            gaodeCameraPosition.zoom, gaodeCameraPosition.tilt, gaodeCameraPosition.bearing
                    ));
                }
            }
        });

        aMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // The location is cached before the callback check, so getMyLocation works even
                // when no listener is set.
                myLocation = location;
                if (myLocationChangeCallback != null) {
                    myLocationChangeCallback.onMyLocationChange(
                            converter.convertLocation(location));
                }
            }
        });
    }

    @Override
    public float getMaxZoomLevel() {
        return aMap.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return aMap.getMinZoomLevel();
    }

    @Override
    public float getSuitableZoomLevel() {
        // Three levels below the SDK maximum; for example, a maximum of 19 gives 16.
        return aMap.getMaxZoomLevel() - 3;
    }

    @Override
    public CameraPosition2 getCameraPosition() {
        // Returns null while aMap is unset instead of throwing.
        CameraPosition2 cameraPosition = null;
        if (aMap != null) {
            CameraPosition gaodeCameraPosition = aMap.getCameraPosition();
            cameraPosition = new CameraPosition2(
                    converter.toGeoPoint(gaodeCameraPosition.target),
                    gaodeCameraPosition.zoom, gaodeCameraPosition.tilt, gaodeCameraPosition.bearing);
        }
        return cameraPosition;
    }

    @Override
    public Overlay<BitmapDescriptor> fromResource(int resId) {
        // Registers the icon in the inherited markers map under the resource id as text; for
        // example, id 2131 is stored under "2131".
        GaodeIcon gaodeIcon = new GaodeIcon(BitmapDescriptorFactory.fromResource(resId));
        markers.put(String.valueOf(resId), gaodeIcon);
        return gaodeIcon;
    }

    @Override
    public Overlay<?> fromDrawable(Drawable drawable) {
        // Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap. A drawable with
        // no intrinsic size reports -1, and createBitmap rejects that width or height.
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bmp);
        drawable.setBounds(0, 0,
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        GaodeIcon gaodeIcon = new GaodeIcon(BitmapDescriptorFactory.fromBitmap(bmp));
        // Stored under the drawable's toString value.
        markers.put(drawable.toString(), gaodeIcon);
        return gaodeIcon;
    }

    @Override
    public Overlay<?> fromView(View view) {
        // The icon shows whatever the view's drawing cache holds at the time of this call.
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = view.getDrawingCache();
        GaodeIcon gaodeIcon = new GaodeIcon(BitmapDescriptorFactory.fromBitmap(bmp));
        markers.put(view.toString(), gaodeIcon);
        return gaodeIcon;
    }

    @Override
    public BoundsBuilder<?> createLatLngBoundsBuilder() {
        // Wraps a fresh SDK LatLngBounds.Builder; GaodeBoundsBuilder shows how points are added to
        // it.
        return new GaodeBoundsBuilder(new LatLngBounds.Builder());
    }

    @Override
    public Location getMyLocation() {
        // Conversion happens on read, so the cached value stays in SDK coordinates.
        return myLocation == null ? null : converter.convertLocation(myLocation);
    }

    @Override
    public void moveCamera(final Bounds bounds) {
        // Runs synchronously through Task.execute, using the padding field set at construction.
        cameraTask = new Task(new Runnable() {
            @Override
            public void run() {
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(converter.toLatLngBounds(bounds), padding));
            }
        });
        cameraTask.execute();
    }

    @Override
    public void moveCamera(final Bounds bounds, final int padding) {
        // Works like the single-argument version but uses the caller's padding, which shadows the
        // field.
        cameraTask = new Task(new Runnable() {
            @Override
            public void run() {
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(converter.toLatLngBounds(bounds), padding));
            }
        });
        cameraTask.execute();
    }

    @Override
    public void moveCamera(final GeoPoint location) {
        // Keeps the current zoom level; this reads aMap directly, so the map must be ready.
        moveCamera(location, aMap.getCameraPosition().zoom);
    }

    @Override
    public void moveCamera(final GeoPoint location, final float zoom) {
        cameraTask = new Task(new Runnable() {
            @Override
            public void run() {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(converter.toLatLng(location), zoom));
            }
        });
        cameraTask.execute();
    }

    @Nullable
    @Override
    public MarkerOverlay<?> addMarker(MapMarkerOptions markerOptions2) {
        // Each option is copied onto SDK MarkerOptions with the position converted. The icon's
        // descriptor is cast to BitmapDescriptor, so the icon must hold one, as the GaodeIcon
        // values from fromResource, fromDrawable and fromView do.
        MarkerOptions markerOptions = new MarkerOptions();

        markerOptions
            .position(converter.toLatLng(markerOptions2.getPosition()))
            .title(markerOptions2.getTitle())
            .icon((BitmapDescriptor) markerOptions2.getIcon().getDescriptor())
            .anchor(markerOptions2.getAnchorU(), markerOptions2.getAnchorV())
            .zIndex(markerOptions2.getZIndex())
            .visible(markerOptions2.isVisible())
            .draggable(markerOptions2.isDraggable());

        Marker gaodeMarker = aMap.addMarker(markerOptions);
        // A null SDK marker yields null, which is why the method is marked @Nullable.
        return gaodeMarker == null ? null : new GaodeMarker(gaodeMarker, converter);
    }

    @Nullable
    @Override
    public CircleOverlay<?> addCircle(MapCircleOptions circleOptions2) {
        CircleOptions circleOptions = new CircleOptions();

        // Only the center is converted; radius, colors, stroke width and z-index pass through
        // unchanged, and the radius is unboxed from Double.
        circleOptions
            .center(converter.toLatLng(circleOptions2.getCenter()))
            .radius(circleOptions2.getRadius())
            .strokeColor(circleOptions2.getStrokeColor())
            .fillColor(circleOptions2.getFillColor())
            .strokeWidth(circleOptions2.getStrokeWidth())
            .zIndex(circleOptions2.getZIndex());

        Circle gaodeCircle = aMap.addCircle(circleOptions);
        return gaodeCircle == null ? null : new GaodeCircle(gaodeCircle, converter);
    }

    @Override
    public GeoPoint getPositionLocation(Point point) {
        // Maps a screen pixel to an SDK LatLng, then converts it like every other position coming
        // out of the SDK.
        LatLng position = aMap.getProjection().fromScreenLocation(point);
        return converter.toGeoPoint(position);
    }

    @Nullable
    @Override
    public PolylineOverlay<?> addPolyline(MapPolylineOptions polylineOptions2) {
        PolylineOptions polylineOptions = new PolylineOptions();

        // A texture is always set, built from the options' texture resource id through
        // fromResource, which also registers that icon in the markers map.
        polylineOptions
            .color(polylineOptions2.getColor())
            .width(polylineOptions2.getWidth())
            .addAll(converter.toLatLngList(polylineOptions2.getPoints()))
            .zIndex(polylineOptions2.getZIndex())
            .visible(polylineOptions2.isVisible())
            .setCustomTexture((BitmapDescriptor) fromResource(polylineOptions2.getTextureResId()).getDescriptor());

        Polyline gaodePolyline = aMap.addPolyline(polylineOptions);
        return gaodePolyline == null ? null : new GaodePolyline(gaodePolyline, converter);
    }

    @Override
    public void snapshot(final SnapshotReadyCallback callback) {
        if (callback != null) {
            // Only the single-argument screenshot callback forwards the bitmap, and the variant
            // that takes a status has an empty body. A null callback requests no screenshot at
            // all.
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {

                @Override
                public void onMapScreenShot(Bitmap bitmap) {
                    callback.onSnapshotReady(bitmap);
                }

                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) {
                }
            });
        }
    }

    @Override
    public Point toScreenLocation(GeoPoint geoPoint) {
        return aMap.getProjection().toScreenLocation(converter.toLatLng(geoPoint));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Turns every gesture on or off in one call.
        aMap.getUiSettings().setAllGesturesEnabled(enabled);
    }

    /**
     * Supplies the SDK map from the concrete fragment type. It may return null, which isMapReady
     * treats as not ready.
     */
    protected abstract AMap getAMap();

    /**
     * Wraps a Runnable and runs it on the calling thread when execute is called, with no deferral
     * or queueing.
     */
    private static class Task {

        private Runnable action;

        public Task(Runnable action) {
            this.action = action;
        }

        public void execute() {
            action.run();
        }
    }

}
