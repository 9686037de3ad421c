/*
 * Supplies the GoogleMap for a MapFragment, which the fragment hands over asynchronously. The
 * first createMap2 call asks the fragment for its map and returns null. When onMapReady fires, the
 * map is cached in readyMap and createMap is invoked, so the next createMap2 returns the cached
 * map.
 */
package com.melnovan.map.feature.google;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

public class FragmentGoogleMap extends GoogleMapWrapper<MapFragment> {

    private GoogleMap readyMap;

    public FragmentGoogleMap(Context context, MapFragment fragment) {
        super(context, fragment);
    }

    public FragmentGoogleMap(Context context, MapFragment fragment, int padding, int boundsPadding) {
        super(context, fragment, padding, boundsPadding);
    }

    @Override
    protected GoogleMap createMap2() {
        // Null until the fragment hands its map over; createMap runs again then.
        if (readyMap == null) {
            // Each call made while readyMap is still null registers one more callback.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    readyMap = map;
                    createMap();
                }
            });
        }
        return readyMap;
    }
}
