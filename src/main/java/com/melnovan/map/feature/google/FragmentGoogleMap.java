package com.melnovan.map.feature.google;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

/**
 * Map wrapper that takes its GoogleMap from a MapFragment.
 */
public class FragmentGoogleMap extends GoogleMapWrapper<MapFragment> {

    public FragmentGoogleMap(Context context, MapFragment fragment) {
        super(context, fragment);
    }

    public FragmentGoogleMap(Context context, MapFragment fragment, int padding, int boundsPadding) {
        super(context, fragment, padding, boundsPadding);
    }

    @Override
    protected GoogleMap createMap2() {
        // May be null while the fragment's map is not created yet; isMapReady retries on its next
        // call.
        return mapFragment.getMap();
    }
}
