/*
 * Implements MapWrapper on top of a GoogleMap, with subclasses supplying the map through
 * createMap2. isMapReady fetches the map lazily; initMap then configures it, installs
 * MyLocationListener as its location source, hooks the map's load, click and camera events to the
 * wrapper's callbacks, and turns my-location on. Turning my-location on or off also connects or
 * disconnects a GoogleApiClient. Once the client is connected, onConnected asks the fused location
 * API to feed updates into that same listener, which forwards them to the map and to
 * myLocationChangeCallback. Markers, circles and polylines are built from the library's option
 * objects, with coordinates passing through LatLngConverter.
 */
package com.melnovan.map.feature.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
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

import java.util.Map;

/**
 * MapFragment here is a type parameter naming the type of the mapFragment field, not the Google
 * class.
 */
public abstract class GoogleMapWrapper<MapFragment> extends MapWrapper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    static final String TAG = GoogleMapWrapper.class.getName();

    private Map<String, Polyline> polylines;
    protected GoogleMap googleMap;
    protected MapFragment mapFragment;
    protected LatLngConverter converter;
    /**
     * Shared by all instances: updates arrive every 5 s (5 * 1000 ms), are accepted as often as
     * every 100 ms, and use high accuracy.
     */
    private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(5 * 1000L)
            .setFastestInterval(100L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    protected GoogleApiClient locationClient;
    protected GoogleMapWrapper<MapFragment>.MyLocationListener locationSource;
    protected int padding;
    protected int boundsPadding;

    public GoogleMapWrapper(Context context, MapFragment mapFragment) {
        this(context, mapFragment, 0, 0);
    }

    public GoogleMapWrapper(Context context, MapFragment mapFragment, int padding, int boundsPadding) {
        super(context);
        this.mapFragment = mapFragment;
        this.converter = new LatLngConverter(this);
        this.padding = padding;
        this.boundsPadding = boundsPadding;
        this.locationSource = new MyLocationListener();
    }

    /**
     * Acts only when the requested state differs from the map's, so repeated calls are no-ops.
     * Enabling builds the GoogleApiClient if it is missing, with this object as connection and
     * failure listener, then connects it and unpauses the listener. Disabling disconnects the
     * client if present and pauses the listener. googleMap must already be set, since it is
     * dereferenced first.
     */
    @Override
    public void setMyLocationEnabled(boolean enabled) {
        if (googleMap.isMyLocationEnabled() != enabled) {
            googleMap.setMyLocationEnabled(enabled);
            if (enabled) {
                if (locationClient == null) {
                    locationClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                            .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
                }
                locationClient.connect();
                locationSource.resume();
            } else {
                if (locationClient != null) {
                    locationClient.disconnect();
                }
                locationSource.pause();
            }
        }
    }

    @Override
    public boolean isMyLocationEnabled() {
        return googleMap.isMyLocationEnabled();
    }

    /**
     * The map must be ready before this runs, because setMyLocationEnabled reads googleMap without
     * a null check.
     */
    @Override
    public void onResume() {
        super.onResume();
        setMyLocationEnabled(true);
    }

    @Override
    public void onPause() {
        setMyLocationEnabled(false);
        super.onPause();
    }

    /**
     * Turns location off and drops the client so that a later enable builds a new one, then clears
     * every shape from the map before the superclass step runs; with no map, only the superclass
     * step runs.
     */
    @Override
    public void releaseMarkers() {
        if (googleMap != null) {
            setMyLocationEnabled(false);
            locationClient = null;
            googleMap.clear();
        }
        super.releaseMarkers();
    }

    @Override
    public void clearMarkers() {
        if (googleMap != null) {
            googleMap.clear();
        }
        super.clearMarkers();
    }

    /**
     * Returns true once a map exists. While googleMap is null, each call retries createMap2; with
     * FragmentGoogleMap the first attempt only starts the async request, so false is returned
     * until the map arrives.
     */
    @Override
    protected boolean isMapReady() {
        if (googleMap == null) {
            googleMap = createMap2();
            if (googleMap == null) {
                Log.w(TAG, "Google map is not ready yet");
                return false;
            }
        }
        return true;
    }

    @Override
    public void initMap() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Only the top edge is padded: a padding of 48 becomes setPadding(0, 48, 0, 0).
        googleMap.setPadding(0, padding, 0, 0);
        googleMap.setLocationSource(locationSource);
        // Forcing my-location off here ensures that the later setMyLocationEnabled(true) sees a
        // differing state, so it builds and connects the location client.
        googleMap.setMyLocationEnabled(false);
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);

        registerMapListeners();

        // Enable my location after register location source to the map.
        setMyLocationEnabled(true);
    }

    /**
     * Each listener reads its callback field when the event fires, so callbacks set after initMap
     * still receive events. Positions are converted with toLocation, without the gcj02ToWgs84 step
     * that the overlay getters apply.
     */
    private void registerMapListeners() {
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (mapLoadedCallback != null) {
                    mapLoadedCallback.onMapLoaded();
                }
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mapClickCallback != null) {
                    mapClickCallback.onMapClick(converter.toLocation(latLng));
                }
            }
        });

        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (cameraChangeCallback != null) {
                    cameraChangeCallback.onCameraChange(new CameraPosition2(
                            converter.toLocation(cameraPosition.target), cameraPosition.zoom,
                            cameraPosition.tilt, cameraPosition.bearing));
                }
            }
        });
    }

    /**
     * Returns the platform map, or null while it is not yet available; isMapReady treats null as
     * not ready and calls again later.
     */
    protected abstract GoogleMap createMap2();

    /**
     * Returns null when there is no map yet or when the map's call throws.
     */
    @Override
    public Location getMyLocation() {
        if (googleMap != null) {
            try {
                return googleMap.getMyLocation();
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        UiSettings settings = googleMap.getUiSettings();
        settings.setAllGesturesEnabled(enabled);
    }

    /**
     * Uses the boundsPadding given at construction, while the overload below takes its padding per
     * call. Both corners pass through toLatLngBounds and thus through adjustForChina.
     */
    @Override
    public void moveCamera(Bounds bounds) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(converter.toLatLngBounds(bounds), boundsPadding));
    }

    @Override
    public void moveCamera(Bounds bounds, int padding) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(converter.toLatLngBounds(bounds), padding));
    }

    @Override
    public void moveCamera(GeoPoint point) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(converter.toLatLng(point)));
    }

    @Override
    public void moveCamera(GeoPoint point, float zoom) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(converter.toLatLng(point), zoom));
    }

    /**
     * The icon must be non-null and wrap a BitmapDescriptor, as the icons from fromResource,
     * fromDrawable and fromView do; any other descriptor type fails the cast. Null is returned if
     * the map adds no marker.
     */
    @Override
    @Nullable
    public MarkerOverlay<?> addMarker(MapMarkerOptions markerOptions) {
        com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions();
        options.position(converter.toLatLng(markerOptions.getPosition()))
                .title(markerOptions.getTitle())
                .icon((BitmapDescriptor) markerOptions.getIcon().getDescriptor())
                .anchor(markerOptions.getAnchorU(), markerOptions.getAnchorV())
                .rotation(markerOptions.getRotation())
                .visible(markerOptions.isVisible());

        Marker m = googleMap.addMarker(options);
        return m == null ? null : new MarkerWrapper(m, converter);
    }

    @Override
    @Nullable
    public CircleOverlay<?> addCircle(MapCircleOptions circleOptions) {
        // Radius, colors and stroke width are copied as given; only the center is converted.
        com.google.android.gms.maps.model.CircleOptions options = new com.google.android.gms.maps.model.CircleOptions();
        options.center(converter.toLatLng(circleOptions.getCenter()))
                .radius(circleOptions.getRadius())
                .strokeColor(circleOptions.getStrokeColor())
                .fillColor(circleOptions.getFillColor())
                .strokeWidth(circleOptions.getStrokeWidth());

        Circle c = googleMap.addCircle(options);
        return c == null ? null : new CircleWrapper(c, converter);
    }

    @Override
    public BoundsBuilder<?> createLatLngBoundsBuilder() {
        return new GoogleBoundsBuilder(new LatLngBounds.Builder());
    }

    @Override
    @Nullable
    public PolylineOverlay<?> addPolyline(MapPolylineOptions polylineOptions) {
        // Width is narrowed to float, and the points go through toLatLngList, so a null point list
        // gives a polyline with no vertices.
        com.google.android.gms.maps.model.PolylineOptions options = new com.google.android.gms.maps.model.PolylineOptions();
        options.color(polylineOptions.getColor())
            .width((float) polylineOptions.getWidth())
            .addAll(converter.toLatLngList(polylineOptions.getPoints()))
            .zIndex(polylineOptions.getZIndex())
            .visible(polylineOptions.isVisible());

        Polyline p = googleMap.addPolyline(options);
        return p == null ? null : new PolylineWrapper(p, converter);
    }

    @Override
    public CameraPosition2 getCameraPosition() {
        // Returns null before the map exists; otherwise the camera target is copied with no
        // coordinate transform.
        CameraPosition2 ret = null;
        if (googleMap != null) {
            CameraPosition pos = googleMap.getCameraPosition();
            ret = new CameraPosition2(converter.toLocation(pos.target), pos.zoom, pos.tilt, pos.bearing);
        }
        return ret;
    }

    @Override
    public float getMaxZoomLevel() {
        return googleMap.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return googleMap.getMinZoomLevel();
    }

    /**
     * Five levels below the map's maximum: for example, a maximum of 21 gives 16.
     */
    @Override
    public float getSuitableZoomLevel() {
        return googleMap.getMaxZoomLevel() - 5;
    }

    /**
     * Each icon is also stored in the inherited markers map under the resource id as text, so
     * creating the same resource again replaces the earlier entry.
     */
    @Override
    public Overlay<BitmapDescriptor> fromResource(int resource) {
        BitmapIcon img = new BitmapIcon(BitmapDescriptorFactory.fromResource(resource));
        markers.put(String.valueOf(resource), img);
        return img;
    }

    @Override
    public Overlay<?> fromDrawable(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size, so a drawable without one (reporting -1)
        // cannot be rendered here. The map key is drawable.toString().
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        BitmapIcon image = new BitmapIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        markers.put(drawable.toString(), image);
        return image;
    }

    @Override
    public Overlay<?> fromView(View view) {
        // Uses the view's drawing cache as the icon bitmap and leaves caching enabled; the entry
        // is keyed by view.toString().
        view.setDrawingCacheEnabled(true);
        Bitmap b = view.getDrawingCache();
        BitmapIcon image = new BitmapIcon(BitmapDescriptorFactory.fromBitmap(b));
        markers.put(view.toString(), image);
        return image;
    }

    /**
     * Converts a screen pixel through the current projection and returns the raw coordinates, with
     * no transform applied.
     */
    @Override
    public GeoPoint getPositionLocation(Point screen) {
        Projection projection = googleMap.getProjection();
        LatLng pos = projection.fromScreenLocation(screen);
        return new GeoPoint(pos.latitude, pos.longitude);
    }

    /**
     * A null callback skips the snapshot request entirely; otherwise the bitmap is relayed once
     * the map delivers it.
     */
    @Override
    public void snapshot(final SnapshotReadyCallback callback) {
        if (callback != null) {
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    callback.onSnapshotReady(bitmap);
                }
            });
        }
    }

    @Override
    public Point toScreenLocation(GeoPoint geoPoint) {
        // The point is adjusted through toLatLng before projecting, the same way overlays are
        // placed.
        return googleMap.getProjection().toScreenLocation(converter.toLatLng(geoPoint));
    }

    /**
     * Runs after locationClient.connect succeeds, and sends updates into locationSource at the
     * static request's rates. Any exception is printed, and no updates are requested.
     */
    @Override
    public void onConnected(Bundle bundle) {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, locationSource);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Serves two roles: the map activates it as its LocationSource, and the fused API delivers
     * fixes to it as a LocationListener. A fix is forwarded to the map, and then to
     * myLocationChangeCallback, only while a map listener is active and the listener is not
     * paused.
     */
    private class MyLocationListener implements LocationSource, LocationListener {
        private OnLocationChangedListener listener;
        private boolean paused;

        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            this.listener = onLocationChangedListener;
        }

        @Override
        public void deactivate() {
            listener = null;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (listener != null && !paused) {
                listener.onLocationChanged(location);
                if (myLocationChangeCallback != null) {
                    myLocationChangeCallback.onMyLocationChange(location);
                }
            }
        }

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
        }
    }
}
