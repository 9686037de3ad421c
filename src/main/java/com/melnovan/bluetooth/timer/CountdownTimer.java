package com.melnovan.bluetooth.timer;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Runs a countdown on the thread of the given Looper: onTick and onFinish are called there, except
 * that start() with a non-positive duration calls onFinish on the caller's thread. start, cancel
 * and each tick lock this object, so they never run at the same time.
 */
public abstract class CountdownTimer {

    private static final int MSG_TICK = 1;

    private final long millisInFuture;
    private final long countdownInterval;
    private long stopTimeMillis;
    private boolean cancelled = false;
    private Handler handler;

    @SuppressLint("HandlerLeak")
    public CountdownTimer(long millisInFuture, long countdownInterval, Looper looper) {
        this.millisInFuture = millisInFuture; // total time in ms
        this.countdownInterval = countdownInterval; // tick interval time in ms

        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // Locks on the timer itself, the same lock that start() and cancel() take. A tick
                // therefore sees the cancelled flag and stop time as a consistent pair.
                synchronized (CountdownTimer.this) {
                    if (cancelled) {
                        return;
                    }
                    // Only one tick may be pending at a time.
                    removeMessages(MSG_TICK);

                    // Remaining time is always measured against the fixed stop time. Because of
                    // this, late or slow ticks do not add up to drift. elapsedRealtime is
                    // unaffected by wall-clock changes.
                    final long millisLeft = stopTimeMillis - SystemClock.elapsedRealtime();
                    if (millisLeft <= 0) {
                        onFinish();
                    } else if (millisLeft < countdownInterval) {
                        // no tick, just delay until done
                        sendMessageDelayed(obtainMessage(MSG_TICK), millisLeft);
                    } else {
                        long lastTickStart = SystemClock.elapsedRealtime();
                        onTick(millisLeft);

                        // take into account user's onTick taking time to execute
                        long delay = lastTickStart + countdownInterval - SystemClock.elapsedRealtime();

                        // special case: user's onTick took more than interval to
                        // complete, skip to next interval
                        while (delay < 0) {
                            // Rounds a negative delay up to the next interval boundary. Example:
                            // interval 1000 and onTick taking 2500 gives -1500, then -500, then
                            // 500, so the next tick lands on the interval grid.
                            delay += countdownInterval;
                        }

                        sendMessageDelayed(obtainMessage(MSG_TICK), delay);
                    }
                }
            }
        };
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        cancelled = true;
        handler.removeMessages(MSG_TICK);
    }

    /**
     * Start the countdown.
     */
    public final synchronized CountdownTimer start() {
        cancelled = false;
        // A duration of zero or less finishes at once, with no message sent.
        if (millisInFuture <= 0) {
            onFinish();
        } else {
            // The stop time is fixed here. Calling start() again restarts the countdown from the
            // full duration.
            stopTimeMillis = SystemClock.elapsedRealtime() + millisInFuture;
            // The first tick is sent with no delay, so onTick runs almost at once with close to
            // the full duration left.
            handler.removeMessages(MSG_TICK);
            handler.sendMessage(handler.obtainMessage(MSG_TICK));
        }
        return this;
    }

    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

}
