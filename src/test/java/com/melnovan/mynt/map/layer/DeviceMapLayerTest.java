/*
 * Checks that DeviceMapLayer, given a RecordingMap, adds one marker view to its container for each
 * device with a location and places it with the map's screen projection.
 */
package com.melnovan.mynt.map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.FrameLayout;

import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.device.DeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceMapLayerTest {

    private static DeviceState device(String sn) {
        DeviceState device = new DeviceState();
        device.setSerialNumber(sn);
        return device;
    }

    @Test
    public void placesOneMarkerPerDeviceAtItsLocation() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(context);
        // onMapCreated runs before any addMarker, so the layer has a map to project with.
        DeviceMapLayer layer = new DeviceMapLayer(context, container);
        layer.onMapCreated(new MapLayerTest.RecordingMap());

        layer.addMarker(device("0A0A0A0A"), new GeoPoint(31.20, 121.40));
        layer.addMarker(device("0B0B0B0B"), new GeoPoint(31.25, 121.50));
        // A device with no known place gets no marker.
        assertNull(layer.addMarker(device("0C0C0C0C"), new GeoPoint(0, 0)));

        // Two views, since the (0, 0) device was skipped.
        assertEquals(2, container.getChildCount());
        assertEquals(121.50, layer.getMarker("0B0B0B0B").getLocation().longitude, 0);
        // RecordingMap projects longitude times 1000, so 121.50 gives x = 121500.
        assertEquals(121500, layer.getMarker("0B0B0B0B").point.x);
    }
}
