/*
 * Keeps one controller for the whole app and flips the torch of the first camera that reports a
 * flash unit, tracking the state it last set itself.
 */
package com.melnovan.mynt.flashlight;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.melnovan.mynt.MyntApplication;

/**
 * Turns the phone's torch on and off for the device's flashlight action.
 */
public class FlashlightController {

    private CameraManager cameraManager;
    private boolean on;

    private FlashlightController(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private static class InstanceHolder {
        /**
         * The holder class is loaded on the first getInstance call, so the controller is built
         * lazily and once, from the application context.
         */
        static final FlashlightController instance = new FlashlightController(MyntApplication.getInstance());
    }

    public static FlashlightController getInstance() {
        return InstanceHolder.instance;
    }

    public void toggle() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash != null && flash) {
                    cameraManager.setTorchMode(id, !on);
                    // on flips only after setTorchMode returns; a CameraAccessException leaves it
                    // as it was.
                    on = !on;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
