/*
 * Creates SDK map fragments whose view is wrapped by the base builder's touch wrapper and whose
 * view teardown triggers the builder's destroy callback. setCallback and createMapFragment
 * delegate to withCallback and newInnerMapFragment. Each new fragment keeps a reference to this
 * builder, so a callback set later still applies to fragments created earlier.
 */
package com.melnovan.map.feature.gaode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.MapFragment;
import com.melnovan.map.builder.MapFragmentBuilder;

public class GaodeMapFragmentBuilder extends MapFragmentBuilder<MapFragment> {

    @Override
    public MapFragmentBuilder setCallback(OnMapFragmentCallback<MapFragment> callback) {
        return withCallback(callback);
    }

    @Override
    public MapFragment createMapFragment() {
        return newInnerMapFragment();
    }

    public GaodeMapFragmentBuilder withCallback(OnMapFragmentCallback<MapFragment> callback) {
        this.callback = callback;
        return this;
    }

    public MapFragment newInnerMapFragment() {
        return new InnerMapFragment(this);
    }

    public static class InnerMapFragment extends MapFragment {

        private MapFragmentBuilder<MapFragment> mBuilder;

        /**
         * A fragment made through this constructor, such as one the framework re-creates, has no
         * builder. Its view is therefore returned unwrapped, and no destroy callback fires.
         */
        public InnerMapFragment() {
            super();
        }

        public InnerMapFragment(MapFragmentBuilder<MapFragment> builder) {
            mBuilder = builder;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View mapView = super.onCreateView(inflater, container, savedInstanceState);
            if (mBuilder != null) {
                mapView = mBuilder.wrapMapView(mapView, this);
            }
            return mapView;
        }

        @Override
        public void onDestroyView() {
            // Notifies the builder before the SDK fragment tears down its own view.
            if (mBuilder != null) {
                mBuilder.destroy();
            }
            super.onDestroyView();
        }
    }

}
