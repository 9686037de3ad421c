/*
 * Base class for map backends. It holds the context, a weak map of overlays keyed by string and
 * the callback slots that subclasses fire. It also converts coordinates for the China locale and
 * runs initMap once the subclass reports the map ready. Subclasses supply isMapReady and initMap
 * and call createMap when readiness may have changed.
 */
package com.melnovan.map;

import android.content.Context;
import android.location.Location;

import com.melnovan.map.model.CameraPosition2;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.model.Overlay;

import java.util.Locale;
import java.util.WeakHashMap;

public abstract class MapWrapper implements MapInterface {

    protected static final boolean DEBUG = false;

    protected Context context;
    /**
     * Entries can vanish once their keys are no longer strongly referenced elsewhere.
     */
    protected WeakHashMap<String, Overlay<?>> markers;

    /**
     * Makes createMap run initMap at most once per instance.
     */
    private boolean created;

    public MapWrapper(Context context) {
        this.context = context;
        markers = new WeakHashMap<>();
        created = false;
    }

    /**
     * Reads the locale from the resource configuration; for example, a country of "CN" or "cn"
     * matches.
     */
    public boolean isChinaLocale() {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        return country.toLowerCase().equals("cn");
    }

    /**
     * Outside the China locale, the same GeoPoint is returned unchanged.
     */
    public GeoPoint adjustForChina(GeoPoint location) {
        if (isChinaLocale()) {
            return CoordinateTransform.wgs84ToGcj02(location);
        }
        return location;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void releaseMarkers() {
        if (markers != null) {
            for (Overlay<?> overlay : markers.values()) {
                if (overlay != null) {
                    overlay.draw();
                }
            }
            // Setting the map to null makes later releaseMarkers and clearMarkers calls do
            // nothing.
            markers = null;
        }
    }

    public void clearMarkers() {
        if (markers != null) {
            markers.clear();
        }
    }

    /**
     * Calls made before the map is ready are ignored, so the subclass must call again once
     * isMapReady turns true. The created callback must be set before that call to be notified.
     */
    public void createMap() {
        if (isMapReady() && !created) {
            initMap();
            if (mapCreatedCallback != null) {
                mapCreatedCallback.onMapCreated();
            }
            created = true;
        }
    }

    public void setMapCreatedCallback(OnMapCreatedCallback callback) {
        this.mapCreatedCallback = callback;
    }

    public void setMapLoadedCallback(OnMapLoadedCallback callback) {
        this.mapLoadedCallback = callback;
    }

    public void setMapClickCallback(OnMapClickCallback callback) {
        this.mapClickCallback = callback;
    }

    public void setCameraChangeCallback(OnCameraChangeCallback callback) {
        this.cameraChangeCallback = callback;
    }

    public void setMyLocationChangeCallback(OnMyLocationChangeCallback callback) {
        this.myLocationChangeCallback = callback;
    }

    protected abstract boolean isMapReady();

    protected abstract void initMap();

    /**
     * Only mapCreatedCallback is invoked in this class; subclasses are expected to fire the rest.
     */
    protected OnMapCreatedCallback mapCreatedCallback;
    protected OnMapLoadedCallback mapLoadedCallback;
    protected OnMapClickCallback mapClickCallback;
    protected OnCameraChangeCallback cameraChangeCallback;
    protected OnMyLocationChangeCallback myLocationChangeCallback;

    public interface OnMapCreatedCallback {
        void onMapCreated();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickCallback {
        void onMapClick(GeoPoint location);
    }

    public interface OnCameraChangeCallback {
        void onCameraChange(CameraPosition2 position);
        void onCameraChangeFinish(CameraPosition2 position);
    }

    public interface OnMyLocationChangeCallback {
        void onMyLocationChange(Location location);
    }
}
