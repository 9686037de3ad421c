/*
 * Builds a stretch panel with a helper around it on a bare activity, wires the content view as the
 * toggle, and clicks it twice to check that the stretch view opens and then closes. Two listeners
 * record what happens: the helper's state listener gets the new state, while the panel's own
 * stretch listener reads the panel's state at the start of each stretch.
 */
package com.melnovan.mynt.uix.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.view.widget.StretchPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StretchPanelHelperTest {

    @Test
    public void clickOnTheContentOpensAndClosesTheStretchView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StretchPanel panel = new StretchPanel(activity);
        activity.setContentView(panel);
        StretchPanelHelper helper = new StretchPanelHelper(activity, panel,
                R.layout.item_setting_title, R.layout.item_setting_text);

        // States the helper reports, one per toggle, in order.
        List<Boolean> states = new ArrayList<>();
        List<Boolean> openedAtStart = new ArrayList<>();
        helper.setStateChangeListener(new StretchPanelHelper.StretchPanelStateChangeListener() {
            @Override
            public void onContentViewClick(View view) {
            }

            @Override
            public void onStateChange(boolean isOpening) {
                states.add(isOpening);
            }
        });
        // SettingsItem turns its arrow by the state read in onStretchStart: the state before the change
        panel.setOnStretchListener(new StretchPanel.OnStretchListener() {
            @Override
            public void onStretchStart(StretchPanel p) {
                openedAtStart.add(p.isStretchViewOpened());
            }

            @Override
            public void onStretchEnd(StretchPanel p) {
            }
        });
        // The content view gets the toggle click handler here; the panel starts closed with its
        // stretch view gone.
        helper.attachClickListener(helper.getContentView());
        assertEquals(View.GONE, helper.getStretchView().getVisibility());

        helper.getContentView().performClick();
        // Advances the paused main looper's clock by 500 ms so delayed work from the stretch has
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(helper.isPanelOpen());
        assertEquals(View.VISIBLE, helper.getStretchView().getVisibility());

        helper.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(helper.isPanelOpen());
        assertEquals(View.GONE, helper.getStretchView().getVisibility());

        assertEquals(Arrays.asList(true, false), states);
        // Opening and then closing gives states true, false, while the start-of-stretch reads lag
        // by one: false before opening, true before closing.
        assertEquals(Arrays.asList(false, true), openedAtStart);
    }
}
