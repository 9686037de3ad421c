/*
 * Drives a recording subclass of the base screen through Robolectric along three paths: clicks on
 * the custom title bar reach the left and right hooks, a device event posted on the bus and a
 * cloud error both reach the screen, and a kill broadcast finishes the screen only when it names
 * the screen's class. Each test builds its own screen and idles the main looper wherever the
 * effect is delivered there.
 */
package com.melnovan.mynt.uix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.FreshAppRunner;
import com.melnovan.mynt.R;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The base screens through a screen of their own kind: the title bar and its button hooks, bus
 * events and cloud errors reaching the screen, and the kill broadcast.
 */
@RunWith(FreshAppRunner.class)
public class BaseActivitiesTest {

    /** A screen that notes what its hooks receive. */
    public static class Probe extends ActionBarActivity {
        /**
         * Filled in call order, so a test can check both which hooks ran and their sequence.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onActionBarBtnLeftClick(View v) {
            calls.add("left");
        }

        @Override
        protected void onActionBarBtnRightClick(View v) {
            calls.add("right");
        }

        @Override
        protected void onDeviceEvent(int eventType, String deviceAddress, Object... params) {
            // Reads params[0] without a length check, so any device event this probe receives must
            // carry at least one extra value.
            calls.add(eventType + " " + deviceAddress + " " + params[0]);
        }
    }

    @Test
    public void titleBarShowsAndItsButtonsCallTheHooks() {
        Probe probe = Robolectric.setupActivity(Probe.class);
        ActionBar bar = probe.getSupportActionBar();

        View custom = bar.getCustomView();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        assertSame(probe.mTextTitle, custom.findViewById(R.id.text_title));
        custom.findViewById(R.id.btn_left).performClick();
        custom.findViewById(R.id.btn_right).performClick();
        // Left is clicked before right, so the list must hold exactly those two entries in that
        // order.
        assertEquals(List.of("left", "right"), probe.calls);
    }

    @Test
    public void busEventReachesTheScreenAndCloudErrorShowsItsMessage() throws Exception {
        Probe probe = Robolectric.setupActivity(Probe.class);

        // The screen subscribes on an io thread, so it hears the bus a moment after onCreate.
        for (int i = 0; i < 200 && probe.calls.isEmpty(); i++) {
            // A fresh event is posted each round until the probe records one; 200 rounds of 10 ms
            // give the subscription about two seconds.
            EventBus.getInstance().post(new DeviceStateEvent("SN01", 1013, true));
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the first recorded call is checked: the event's type, address and flag arrive as
        // eventType, deviceAddress and params[0].
        assertEquals("1013 SN01 true", probe.calls.get(0));

        probe.onException(new CloudException(1000, "offline"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView tip = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tip);
        // The toast is expected to show the app's resource text for code 1000, not the exception's
        // own message.
        assertEquals(probe.getString(R.string.API_MESSAGE_1000), tip.getText().toString());
    }

    @Test
    public void killBroadcastFinishesOnlyTheNamedClass() {
        Probe probe = Robolectric.setupActivity(Probe.class);

        // Each kill is delivered through the main looper, hence the idle before each check; a
        // broadcast naming another class leaves the probe running.
        BaseKillActivity.kill(BaseKillActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(probe.isFinishing());

        BaseKillActivity.kill(Probe.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(probe.isFinishing());
    }
}
