/*
 * Builds MapFragments that route their view lifecycle through the builder. createMapFragment
 * yields an InnerMapFragment holding this builder. Its onCreateView passes the map view to
 * wrapMapView, and its onDestroyView calls destroy before the fragment's own teardown.
 */
package com.melnovan.map.feature.google;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;
import com.melnovan.map.builder.MapFragmentBuilder;

public class GoogleMapFragmentBuilder extends MapFragmentBuilder<MapFragment> {

    public static class InnerMapFragment extends MapFragment {
        private MapFragmentBuilder<MapFragment> mBuilder;

        /**
         * Used when the fragment is created without a builder, such as when the system
         * reinstantiates it; mBuilder then stays null, so the view is neither wrapped nor
         * destroyed through a builder.
         */
        public InnerMapFragment() {
            super();
        }

        public InnerMapFragment(MapFragmentBuilder<MapFragment> builder) {
            super();
            mBuilder = builder;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if (mBuilder != null) {
                v = mBuilder.wrapMapView(v, this);
            }
            return v;
        }

        @Override
        public void onDestroyView() {
            if (mBuilder != null) {
                mBuilder.destroy();
            }
            super.onDestroyView();
        }
    }

    @Override
    public MapFragmentBuilder setCallback(OnMapFragmentCallback<MapFragment> callback) {
        return setCallback2(callback);
    }

    /**
     * Returns the concrete builder type so that calls can be chained without a cast.
     */
    public GoogleMapFragmentBuilder setCallback2(OnMapFragmentCallback<MapFragment> callback) {
        this.callback = callback;
        return this;
    }

    public MapFragment createFragment() {
        return new InnerMapFragment(this);
    }

    @Override
    public MapFragment createMapFragment() {
        return createFragment();
    }
}
