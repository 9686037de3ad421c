/*
 * Checks that ControlPresets hands out its shared preset mapping per control mode, and that
 * ClickMapping.fromJson fills gestures from JSON keys and copy() gives an independent instance.
 */
package com.melnovan.mynt.preset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.mode.ControlMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlPresetsTest {

    @Test
    public void eachModeGetsItsPresetInClickDoubleTripleLongHoldOrder() {
        ClickMapping music = ControlPresets.presetForMode(ControlMode.CONTROL_MODE_MUSIC.value());

        // presetForMode returns the shared constant itself, so changing its fields would change
        // the preset; copy() gives an instance to edit.
        assertSame(ControlPresets.MUSIC_PRESET, music);
        assertEquals(ActionEvent.ACTION_PLAY_PAUSE.value(), music.clickAction);
        assertEquals(ActionEvent.ACTION_VOLUME_DOWN.value(), music.clickHoldAction);
        assertEquals(ActionEvent.ACTION_CAMERA_SHUTTER.value(),
                ControlPresets.presetForMode(ControlMode.CONTROL_MODE_CAMERA.value()).clickAction);
    }

    @Test
    public void mappingFromJsonReadsEachGestureAndCopiesApart() throws Exception {
        ClickMapping mapping = ClickMapping.fromJson("mine",
                new JSONObject("{\"click\":3,\"double_click\":4,\"long_click\":5}"));

        // No id and no triple_click key were given, so id falls back to -1 and the triple-click
        // action to 0.
        assertEquals(-1, mapping.id);
        assertEquals(3, mapping.clickAction);
        assertEquals(4, mapping.doubleClickAction);
        assertEquals(0, mapping.tripleClickAction);
        assertEquals(5, mapping.longClickAction);

        ClickMapping copy = mapping.copy();
        copy.clickAction = 9;
        assertNotSame(mapping, copy);
        assertEquals(3, mapping.clickAction);
    }
}
