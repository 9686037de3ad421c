/*
 * Carries a Google BitmapDescriptor as an overlay icon; draw does nothing because addMarker reads
 * the descriptor directly.
 */
package com.melnovan.map.feature.google;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.melnovan.map.model.Overlay;

public class BitmapIcon extends Overlay<BitmapDescriptor> {

    public BitmapIcon(BitmapDescriptor descriptor) {
        super(descriptor);
    }

    @Override
    public void draw() {
    }
}
