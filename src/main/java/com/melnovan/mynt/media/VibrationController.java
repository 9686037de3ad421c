/*
 * Single app-wide wrapper around the system Vibrator that plays one fixed pattern unless vibration
 * has been switched off, and cancels it on request.
 */
package com.melnovan.mynt.media;

import android.content.Context;
import android.os.Vibrator;

import com.melnovan.common.util.SystemServiceLocator;
import com.melnovan.mynt.MyntApplication;

public class VibrationController {

    private Vibrator vibrator;
    /**
     * Checked only by vibrate; cancelVibration works regardless.
     */
    private boolean vibrationEnabled = true;

    private VibrationController(Context context) {
        vibrator = (Vibrator) SystemServiceLocator.getService(context,
                Context.VIBRATOR_SERVICE);
    }

    private VibrationController() {
        this(MyntApplication.getInstance());
    }

    private static class VibrationControllerHolder {
        static final VibrationController INSTANCE = new VibrationController();
    }

    public synchronized static VibrationController getInstance() {
        return VibrationControllerHolder.INSTANCE;
    }

    public void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public void vibrate() {
        if (!vibrationEnabled) {
            return;
        }

        // Pattern in ms: no delay, vibrate 1500, pause 1000, vibrate 1500. Repeat index -1 plays
        // it once.
        long[] pattern = new long[] { 0, 1500, 1000, 1500 };
        vibrator.vibrate(pattern, -1);
    }

    public void cancelVibration() {
        this.vibrator.cancel();
    }
}
