/*
 * Holds an SDK BitmapDescriptor for use as a marker or polyline icon; its draw method calls
 * recycle on the descriptor when it is non-null.
 */
package com.melnovan.map.feature.gaode;

import com.amap.api.maps.model.BitmapDescriptor;
import com.melnovan.map.model.Overlay;

public class GaodeIcon extends Overlay<BitmapDescriptor> {

    public GaodeIcon(BitmapDescriptor descriptor) {
        super(descriptor);
    }

    @Override
    public void draw() {
        if (descriptor != null) {
            descriptor.recycle();
        }
    }

}
