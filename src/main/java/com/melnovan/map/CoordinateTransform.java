/*
 * Converts points among WGS-84, GCJ-02 and BD-09 with static, stateless methods. WGS-84 to GCJ-02
 * adds an offset built from two trigonometric polynomials and scaled to degrees with ellipsoid
 * radii. Points outside a fixed latitude/longitude rectangle are returned unchanged. GCJ-02 and
 * BD-09 are linked by a small rotate-and-scale plus a fixed shift, and the remaining conversions
 * chain these steps. The reverse directions are one-step approximations, so a round trip does not
 * give back the exact input.
 */
package com.melnovan.map;

import com.melnovan.map.model.GeoPoint;

public class CoordinateTransform {

    private static final double SEMI_MAJOR_AXIS = 6378245.0;    // 椭球长半轴
    private static final double ECCENTRICITY_SQUARED = 0.00669342162296594323;  //椭球偏心率平方

    /**
     * Returns a raw longitude offset from inputs already shifted by (105, 35); transformWgs scales
     * it to degrees.
     */
    private static double transformLon(double x, double y) {
        double lon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        lon += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        lon += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        lon += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return lon;
    }

    private static double transformLat(double x, double y) {
        double lat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        lat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        lat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        lat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return lat;
    }

    /**
     * Plain rectangle test with strict comparisons, so a point exactly on an edge counts as
     * inside.
     */
    public static boolean isOutOfChina(double wgLat, double wgLon) {
        return (wgLon < 72.004 || wgLon > 137.8347) || (wgLat < 0.8293 || wgLat > 55.8271);
    }

    private static GeoPoint transformWgs(double wgLat, double wgLon) {

        // Outside the rectangle wgs84ToGcj02 is the identity and returns a new point with the same
        // values.
        if (isOutOfChina(wgLat, wgLon)) {
            return new GeoPoint(wgLat, wgLon);
        }
        double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
        double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        // magic is 1 − e²·sin²φ; the next two lines divide by the meridian radius
        // a(1−e²)/magic^1.5 and by the parallel radius a·cosφ/√magic to turn the raw offsets into
        // degrees at this latitude.
        magic = 1 - ECCENTRICITY_SQUARED * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (SEMI_MAJOR_AXIS / sqrtMagic * Math.cos(radLat) * Math.PI);

        return new GeoPoint(wgLat + dLat, wgLon + dLon);
    }

    /**
     * Approximates the inverse by evaluating the forward offset at the GCJ point itself and
     * subtracting it. For example, an offset of (+0.002, +0.005) there gives (lat − 0.002, lon −
     * 0.005). The error is how much the offset differs between the GCJ point and the true WGS
     * point.
     */
    private static GeoPoint inverseTransform(double gcjLat, double gcjLon) {
        GeoPoint gcj = transformWgs(gcjLat, gcjLon);
        double lon = gcj.longitude - gcjLon;
        double lat = gcj.latitude - gcjLat;
        return new GeoPoint(gcjLat - lat, gcjLon - lon);
    }


    /**
     * Removes the fixed shift first, then treats (x, y) as a plane vector and subtracts the radius
     * and angle perturbations. These are evaluated at the shifted BD point rather than at the GCJ
     * point, so this only approximately undoes gcj02ToBd09Raw.
     */
    private static GeoPoint bd09ToGcj02Raw(double bd_lat, double bd_lon) {
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
        double gg_lng = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new GeoPoint(gg_lat, gg_lng);
    }

    /**
     * Slightly stretches and rotates the (lon, lat) vector by amounts that depend on latitude and
     * longitude, then adds the fixed shift.
     */
    private static GeoPoint gcj02ToBd09Raw(double gg_lat, double gg_lon) {
        double x = gg_lon;
        double y = gg_lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
        double bd_lng = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new GeoPoint(bd_lat, bd_lng);
    }

    public static GeoPoint wgs84ToGcj02(GeoPoint latlng) {
        return transformWgs(latlng.latitude, latlng.longitude);
    }

    public static GeoPoint gcj02ToWgs84(GeoPoint latlng) {
        return inverseTransform(latlng.latitude, latlng.longitude);
    }

    /**
     * The BD step has no rectangle check, so points outside the rectangle still get the BD shift.
     */
    public static GeoPoint wgs84ToBd09(GeoPoint latlng) {
        GeoPoint gcj = transformWgs(latlng.latitude, latlng.longitude);
        return gcj02ToBd09Raw(gcj.latitude, gcj.longitude);
    }

    public static GeoPoint gcj02ToBd09(GeoPoint latlng) {
        return gcj02ToBd09Raw(latlng.latitude, latlng.longitude);
    }

    public static GeoPoint bd09ToGcj02(GeoPoint latlng) {
        return bd09ToGcj02Raw(latlng.latitude, latlng.longitude);
    }

    /**
     * Chains the approximate BD-to-GCJ step with the approximate GCJ-to-WGS inverse, so both
     * errors add up.
     */
    public static GeoPoint bd09ToWgs84(GeoPoint latlng) {
        GeoPoint gcj = bd09ToGcj02(latlng);
        return inverseTransform(gcj.latitude, gcj.longitude);
    }

}
