/*
 * Checks the curve and straight-line RSSI-to-level mappings at points inside their range and at
 * their clamped ends.
 */
package com.melnovan.mynt.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RssiUtilsTest {

    @Test
    public void curvePassesThroughItsPointsAndClampsOutside() {
        RssiUtils.RssiCurve curve = new RssiUtils.RssiCurve();

        assertEquals(0.5f, curve.getLevel(-75), 1e-4);
        assertEquals(0.25f, curve.getLevel(-97.5f), 1e-4);
        assertEquals(1.0f, curve.getLevel(-40), 0);
        assertEquals(0.0f, curve.getLevel(-130), 0);
    }

    @Test
    public void straightLineLevelSpansMinToGood() {
        // -85 is halfway between -120 and -50, so a line from level 0 at -120 to level 1 at -50
        // gives 0.5 there.
        assertEquals(0.5f, RssiUtils.rssiToLevel(-85), 1e-4);
        assertEquals(1.0f, RssiUtils.rssiToLevel(-50), 0);
        assertEquals(0.0f, RssiUtils.rssiToLevel(-120), 0);
    }
}
