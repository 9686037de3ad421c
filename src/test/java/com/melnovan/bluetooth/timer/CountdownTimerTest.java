/*
 * Checks CountdownTimer on Robolectric's main looper, whose clock the tests move forward by hand;
 * a test-local subclass records each onTick value in ticks and counts onFinish calls.
 */
package com.melnovan.bluetooth.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {

    private final List<Long> ticks = new ArrayList<>();
    private int finished;

    private CountdownTimer timer(long total, long interval) {
        // Each call builds a fresh anonymous subclass bound to the main looper.
        return new CountdownTimer(total, interval, Looper.getMainLooper()) {
            @Override
            public void onTick(long millisUntilFinished) {
                ticks.add(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                finished++;
            }
        };
    }

    @Test
    public void ticksOnTheLooperThenFinishesOnce() {
        timer(3000, 1000).start();
        // 3000 ms total at 1000 ms per tick, idled for 5000 ms: three ticks, the first reporting
        // the full 3000, then one finish.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);

        assertEquals(3, ticks.size());
        assertEquals(3000L, (long) ticks.get(0));
        assertEquals(1, finished);
    }

    @Test
    public void cancelStopsTheTicksAndTheFinish() {
        CountdownTimer timer = timer(3000, 1000).start();
        // By 1500 ms two ticks have fired; cancel must stop the rest and the finish.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        timer.cancel();
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);

        assertEquals(2, ticks.size());
        assertEquals(0, finished);
    }

    @Test
    public void nonPositiveDurationFinishesAtOnceWithoutTicks() {
        // With zero duration there is no looper idling at all, so the finish happens within start
        // itself.
        timer(0, 1000).start();

        assertTrue(ticks.isEmpty());
        assertEquals(1, finished);
    }
}
