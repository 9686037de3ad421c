/*
 * Maps a received signal strength to a level, 0 to 1 with the defaults, either along a fixed
 * straight line from RSSI_MIN to RSSI_GOOD or with an RssiCurve over chosen points whose
 * interpolation is delegated to MathUtil.PiecewiseFunction.
 */
package com.melnovan.mynt.util;

/**
 * Convert RSSI to signal level.
 */
public class RssiUtils {

    public static final int RSSI_GOOD = -50;
    public static final int RSSI_MIN = -120;

    /**
     * Middle point of the default curve, which maps it to 0.5.
     */
    public static final int RSSI_MID = -75;

    public static class RssiCurve {

        MathUtil.PiecewiseFunction interpolator;
        /**
         * The same arrays the interpolator is built from, kept so getLevel can clamp at the end
         * points.
         */
        private final float[] rssiPoints;
        private final float[] levelPoints;

        public RssiCurve() {
            this(new float[] {RSSI_MIN, RSSI_MID, RSSI_GOOD},
                    new float[] {0, 0.5f, 1.0f});
        }

        public RssiCurve(float[] rssiList, float[] levelList) {
            interpolator = new MathUtil.PiecewiseFunction(rssiList, levelList);
            rssiPoints = rssiList;
            levelPoints = levelList;
        }

        public float getLevel(float rssi) {
            // Values at or beyond the end points are clamped before the interpolator is called.
            // The points may run either way, as the interpolator's segments allow.
            int lo = rssiPoints[0] <= rssiPoints[rssiPoints.length - 1] ? 0 : rssiPoints.length - 1;
            // lo and hi are the indices of the smallest and largest RSSI: the default points give
            // lo 0 and hi 2, so -40 returns 1.0, -130 returns 0 and -60 goes to the interpolator;
            // points in falling order swap them.
            int hi = rssiPoints.length - 1 - lo;
            if (rssi >= rssiPoints[hi]) {
                return levelPoints[hi];
            } else if (rssi <= rssiPoints[lo]) {
                return levelPoints[lo];
            } else {
                return interpolator.evaluate(rssi);
            }
        }
    }


    /**
     * Straight line where 70 is RSSI_GOOD minus RSSI_MIN: -85 gives 35 / 70 = 0.5. At -75 it gives
     * 45 / 70, about 0.64, not the 0.5 of the default RssiCurve.
     */
    public static float rssiToLevel(int rssi) {
        if (rssi >= RSSI_GOOD) {
            return  1.0f;
        } else if (rssi <= RSSI_MIN) {
            return 0.0f;
        } else {
            float rangeSpan = 70.0f;
            float rangeLength = rssi - RSSI_MIN;
            return 1.0f * rangeLength / rangeSpan;
        }
    }
}
