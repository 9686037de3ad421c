/*
 * Concrete Gaode map backed by an SDK MapFragment, whose getMap supplies the AMap. A null result
 * there keeps isMapReady returning false until a later call succeeds.
 */
package com.melnovan.map.feature.gaode;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapFragment;

public class GaodeFragmentMap extends AbstractGaodeMap<MapFragment> {

    public GaodeFragmentMap(Context context, MapFragment mapFragment) {
        super(context, mapFragment);
    }

    public GaodeFragmentMap(Context context, MapFragment mapFragment, int padding) {
        super(context, mapFragment, padding);
    }

    @Override
    protected AMap getAMap() {
        return fragment.getMap();
    }
}
