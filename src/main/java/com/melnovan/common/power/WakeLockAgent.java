/*
 * Wraps one partial wake lock, which keeps the CPU running while the screen may turn off.
 */
package com.melnovan.common.power;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake between acquire() and release().
 */
public class WakeLockAgent {

    private final PowerManager.WakeLock wakeLock;

    public WakeLockAgent(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mynt:" + context.getClass().getSimpleName());
        // Not reference counted: several acquire() calls are all undone by one release().
        wakeLock.setReferenceCounted(false);
    }

    public void acquire() {
        wakeLock.acquire();
    }

    public void release() {
        // The isHeld check makes release() harmless when the lock is not held.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
