package com.melnovan.map;

import static org.junit.Assert.assertEquals;

import com.melnovan.map.model.GeoPoint;

import org.junit.Test;

public class CoordinateTransformTest {

    @Test
    public void shiftsChinaPointsToGcj02AndBack() {
        // Published GCJ-02 value of the WGS-84 point 39.915N 116.404E (Beijing).
        GeoPoint gcj = CoordinateTransform.wgs84ToGcj02(new GeoPoint(39.915, 116.404));
        assertEquals(39.91640428150164, gcj.latitude, 1e-9);
        assertEquals(116.41024449916938, gcj.longitude, 1e-9);

        // The single-step inverse lands within a few metres of the start.
        GeoPoint wgs = CoordinateTransform.gcj02ToWgs84(gcj);
        assertEquals(39.915, wgs.latitude, 1e-4);
        assertEquals(116.404, wgs.longitude, 1e-4);
    }

    @Test
    public void leavesPointsOutsideChinaAlone() {
        GeoPoint paris = CoordinateTransform.wgs84ToGcj02(new GeoPoint(48.8566, 2.3522));
        assertEquals(48.8566, paris.latitude, 0);
        assertEquals(2.3522, paris.longitude, 0);
    }
}
