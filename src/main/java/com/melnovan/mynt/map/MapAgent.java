/*
 * Owns the single map fragment on a screen and switches it between the Google and Gaode providers.
 * showMapFragment removes any current fragment and adds a new one, and that fragment's builder
 * callback later creates the MapWrapper, registers this object for every wrapper callback and
 * records the type. Wrapper callbacks are forwarded to the lifecycle and event listeners. A
 * main-looper Handler runs two timers: a 10-second load timer for Google maps and a 3-second
 * location timer, each reported through OnTimeoutListener unless onMapLoaded or onMyLocationChange
 * cancels it first. Listeners should be set before a map is shown, because callbacks that arrive
 * with no listener are dropped.
 */
package com.melnovan.mynt.map;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.melnovan.map.MapWrapper;
import com.melnovan.map.feature.gaode.GaodeFragmentMap;
import com.melnovan.map.feature.google.FragmentGoogleMap;
import com.melnovan.map.model.CameraPosition2;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.builder.MapFragmentBuilder;
import com.melnovan.map.feature.gaode.GaodeMapFragmentBuilder;
import com.melnovan.map.feature.google.GoogleMapFragmentBuilder;
import com.melnovan.mynt.R;

public class MapAgent
    implements
        MapWrapper.OnCameraChangeCallback,
        MapWrapper.OnMapClickCallback,
        MapWrapper.OnMapCreatedCallback,
        MapWrapper.OnMapLoadedCallback,
        MapWrapper.OnMyLocationChangeCallback
{

    /**
     * onMapCreated comes before onMapLoaded, and its wrapper is the same one getMapWrapper returns
     * afterwards.
     */
    public interface OnMapLifecycleListener {

        void onMapCreated(MapWrapper mapWrapper);
        void onMapLoaded();

    }

    /**
     * onCameraChange can receive a null position, because drag moves on the Google map view are
     * forwarded without camera data.
     */
    public interface OnMapEventListener {

        void onMapClick(MapWrapper mapWrapper, GeoPoint latLng);
        void onCameraChange(MapWrapper mapWrapper, CameraPosition2 cameraPosition);
        void onCameraChangeFinish(MapWrapper mapWrapper, CameraPosition2 cameraPosition);
        void onMyLocationChange(Location location);

    }

    /**
     * Both methods are called from Runnables posted to the main-looper handler, so they run on the
     * UI thread.
     */
    public interface OnTimeoutListener {

        void onMapLoadTimeout();
        void onMyLocationRequestTimeout();

    }

    /**
     * Used only as the tag when the fragment is added; removal goes through the held fragment
     * reference.
     */
    private static final String fragmentTag = "frag_map";

    private Context context;

    // 0 = none, 1 = Google, 2 = Gaode
    private int mapType;
    /**
     * fragment is set as soon as a provider fragment is built, but mapWrapper and mapType are set
     * only later, when the builder reports that the map view was created.
     */
    private Fragment fragment;
    private MapWrapper mapWrapper;

    /**
     * Bound to the main looper; destroy clears everything still pending on it, including both
     * timeout tasks.
     */
    private Handler handler;
    private MapLoadTimeoutTask mapLoadTimeoutTask;
    private LocationRequestTimeoutTask locationRequestTimeoutTask;

    private OnMapLifecycleListener lifecycleListener;
    private OnMapEventListener eventListener;
    private OnTimeoutListener timeoutListener;


    public MapAgent(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        this.mapType = 0;
    }


    ////    Event Listeners    ////

    public void setLifecycleListener(OnMapLifecycleListener listener) {
        this.lifecycleListener = listener;
    }

    public void setEventListener(OnMapEventListener listener) {
        this.eventListener = listener;
    }

    public void setTimeoutListener(OnTimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
    }


    ////    Map Lifecycle    ////

    public void resume() {
        if (mapWrapper != null) {
            mapWrapper.onResume();
        }
    }

    public void pause() {
        if (mapWrapper != null) {
            mapWrapper.onPause();
        }
    }

    /**
     * Releases markers and cancels all pending timers, but keeps the fragment, wrapper and type.
     * It also runs when the provider's map view is destroyed.
     */
    public void destroy() {
        if (mapWrapper != null) {
            mapWrapper.releaseMarkers();
        }
        handler.removeCallbacksAndMessages(null);
    }


    ////    Getters    ////

    public MapWrapper getMapWrapper() {
        // Precondition: a map view must have been created and not removed since, otherwise this
        // throws.
        if (mapWrapper == null) {
            throw new IllegalStateException("MapWrapper is only available after map created!");
        }
        return mapWrapper;
    }

    public int getMapType() {
        return mapType;
    }


    ////    Map Creation & Recreation    ////

    public void showMapFragment(int mapType, FragmentManager fragmentManager, int containerId) {
        // A request for the type already shown is ignored. During a switch mapType stays 0 until
        // the new map view is created, so a second call in that window removes the pending
        // fragment and adds a new one.
        if (this.mapType == mapType) {
            return;
        }

        removeMapFragment(fragmentManager);

        switch (mapType) {
            case 1:
                fragment = createGoogleMapFragment();
                break;
            case 2:
                fragment = createGaodeMapFragment();
                break;
            default:
                // Only 1 and 2 are accepted; callers must turn 0 into a provider before calling.
                throw new IllegalArgumentException("Unaccepted map type");
        }

        // commitAllowingStateLoss lets the switch happen even after the activity has saved its
        // state, but then the change is not part of that saved state.
        fragmentManager
            .beginTransaction()
            .add(containerId, fragment, fragmentTag)
            .commitAllowingStateLoss();
    }

    public void removeMapFragment(FragmentManager fragmentManager) {
        // Nothing to remove when no map has been shown and no fragment is pending.
        if (mapType == 0 && fragment == null) {
            return;
        }

        if (mapWrapper != null) {
            mapWrapper.releaseMarkers();
        }
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragment = null;
        }

        // Going back to 0 lets the next showMapFragment call go ahead for any type.
        mapType = 0;
        mapWrapper = null;
    }


    ////    Camera Controller    ////

    public void startMapLoadTimer() {
        // Starting again cancels any pending task, so only the latest timer can fire.
        if (mapLoadTimeoutTask != null) {
            handler.removeCallbacks(mapLoadTimeoutTask);
        }
        mapLoadTimeoutTask = new MapLoadTimeoutTask();
        handler.postDelayed(mapLoadTimeoutTask, 10 * 1000);
    }

    /**
     * Same replace-then-post pattern as the load timer, with a 3000 ms delay.
     */
    public void startLocationRequestTimer() {
        if (locationRequestTimeoutTask != null) {
            handler.removeCallbacks(locationRequestTimeoutTask);
        }
        locationRequestTimeoutTask = new LocationRequestTimeoutTask();
        handler.postDelayed(locationRequestTimeoutTask, 3000);
    }

    /**
     * Centers the camera on the current fix at the wrapper's suggested zoom. Without a fix, a
     * pending location timeout is run right away, so the settings prompt appears without waiting.
     * Does nothing before a map exists.
     */
    public void moveToMyLocation() {
        if (mapWrapper != null) {
            Location location = mapWrapper.getMyLocation();
            if (location != null) {
                GeoPoint latLng = new GeoPoint(location.getLatitude(), location.getLongitude());
                mapWrapper.moveCamera(latLng, mapWrapper.getSuitableZoomLevel());
            } else {
                if (locationRequestTimeoutTask != null) {
                    locationRequestTimeoutTask.run();
                }
            }
        }
    }


    ////    MapFragment Creation    ////

    private Fragment createGoogleMapFragment() {
        return new GoogleMapFragmentBuilder()
            .setCallback2(new MapFragmentBuilder.OnMapFragmentCallback() {
                @Override
                public void onMapViewCreated(Object mapView) {
                    // The builder passes the provider's own MapFragment as an Object; the cast
                    // matches the Google builder used here.
                    setupGoogleMap((com.google.android.gms.maps.MapFragment) mapView);
                }

                private void setupGoogleMap(com.google.android.gms.maps.MapFragment mapFragment) {
                    Resources resources = context.getResources();

                    // The action bar height is 0 when the theme doesn't resolve actionBarSize; it
                    // is passed to the wrapper along with the bounds padding dimension.
                    int actionBarHeight = 0;
                    TypedValue tv = new TypedValue();
                    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.getDisplayMetrics());
                    }
                    int boundPadding = resources.getDimensionPixelSize(R.dimen.map_bounds_padding);

                    mapWrapper = new FragmentGoogleMap(context, mapFragment, actionBarHeight, boundPadding);

                    mapWrapper.setMapCreatedCallback(MapAgent.this);
                    mapWrapper.setMapLoadedCallback(MapAgent.this);
                    mapWrapper.setMapClickCallback(MapAgent.this);
                    mapWrapper.setCameraChangeCallback(MapAgent.this);
                    mapWrapper.setMyLocationChangeCallback(MapAgent.this);

                    // onMapCreated starts the load timer only when mapType is already 1, so the
                    // timer depends on the created callback arriving after this assignment.
                    mapWrapper.createMap();
                    mapType = 1;
                }

                @Override
                public void onMapViewTouch(MotionEvent event) {
                    // Only drag moves are forwarded, with a null camera position, which is why
                    // OnMapEventListener implementors must accept null.
                    if (eventListener != null
                        && event.getAction() == MotionEvent.ACTION_MOVE)
                    {
                        eventListener.onCameraChange(mapWrapper, null);
                    }
                }

                @Override
                public void onMapViewDestroy() {
                    // Losing the map view releases markers and cancels the timers, but it does not
                    // clear mapWrapper or mapType.
                    destroy();
                }
            })
            .createFragment();
    }

    private Fragment createGaodeMapFragment() {
        return new GaodeMapFragmentBuilder()
            .withCallback(new MapFragmentBuilder.OnMapFragmentCallback() {
                @Override
                public void onMapViewCreated(Object mapView) {
                    setupGaodeMap((com.amap.api.maps.MapFragment) mapView);
                }

                private void setupGaodeMap(com.amap.api.maps.MapFragment fragment) {
                    Resources resources = context.getResources();
                    int boundsPadding = resources.getDimensionPixelSize(R.dimen.map_bounds_padding);

                    // Unlike the Google setup, the Gaode wrapper takes no action-bar offset.
                    mapWrapper = new GaodeFragmentMap(context, fragment, boundsPadding);

                    mapWrapper.setMapCreatedCallback(MapAgent.this);
                    mapWrapper.setMapLoadedCallback(MapAgent.this);
                    mapWrapper.setMapClickCallback(MapAgent.this);
                    mapWrapper.setCameraChangeCallback(MapAgent.this);
                    mapWrapper.setMyLocationChangeCallback(MapAgent.this);

                    mapWrapper.createMap();
                    // With type 2, onMapCreated starts no load timer, so Gaode maps never produce
                    // onMapLoadTimeout.
                    mapType = 2;
                }

                @Override
                public void onMapViewTouch(MotionEvent event) {
                }

                @Override
                public void onMapViewDestroy() {
                    destroy();
                }
            })
            .newInnerMapFragment();
    }


    @Override
    public void onMapCreated() {
        if (mapType == 1) {
            startMapLoadTimer();
        }
        if (lifecycleListener != null) {
            lifecycleListener.onMapCreated(mapWrapper);
        }
    }

    @Override
    public void onMapLoaded() {
        // Loading is done, so the load timeout is cancelled and its reference cleared, and the
        // next startMapLoadTimer has nothing to remove.
        handler.removeCallbacks(mapLoadTimeoutTask);
        mapLoadTimeoutTask = null;

        // If my-location is enabled but there is no fix yet, the 3-second timer starts so the user
        // is prompted if none arrives.
        if (mapWrapper != null
            && mapWrapper.isMyLocationEnabled()
            && mapWrapper.getMyLocation() == null)
        {
            startLocationRequestTimer();
        }
        // The listener hears about loading only while a wrapper exists, which skips a load
        // reported after removeMapFragment has cleared it.
        if (lifecycleListener != null && mapWrapper != null) {
            lifecycleListener.onMapLoaded();
        }
    }

    @Override
    public void onMapClick(GeoPoint latLng) {
        if (eventListener != null) {
            eventListener.onMapClick(mapWrapper, latLng);
        }
    }

    @Override
    public void onCameraChange(CameraPosition2 cameraPosition) {
        if (eventListener != null) {
            eventListener.onCameraChange(mapWrapper, cameraPosition);
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition2 cameraPosition) {
        if (eventListener != null) {
            eventListener.onCameraChangeFinish(mapWrapper, cameraPosition);
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Any fix cancels the pending location timeout, whoever started it.
        handler.removeCallbacks(locationRequestTimeoutTask);
        locationRequestTimeoutTask = null;
        if (eventListener != null) {
            eventListener.onMyLocationChange(location);
        }
    }


    ////    Map Load & Update Timer    ////

    private class MapLoadTimeoutTask implements Runnable {
        /**
         * Fires only if neither onMapLoaded, a restart of the timer nor destroy has removed it
         * from the handler first.
         */
        @Override
        public void run() {
            if (timeoutListener != null) {
                timeoutListener.onMapLoadTimeout();
            }
        }
    }

    /**
     * Fires unless a location fix, a restart of the timer or destroy removed it first;
     * moveToMyLocation can also run it directly.
     */
    private class LocationRequestTimeoutTask implements Runnable {
        @Override
        public void run() {
            if (timeoutListener != null) {
                timeoutListener.onMyLocationRequestTimeout();
            }
        }
    }

}
