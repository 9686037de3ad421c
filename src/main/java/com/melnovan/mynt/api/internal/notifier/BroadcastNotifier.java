/*
 * Turns each notifier callback into an app-local broadcast Intent, but only after
 * setNotifyEnabled(true). Each callback method packs its arguments into a Bundle under the keys
 * DEVICE, OBJ1 and OBJ2. sendWithCode then adds a numeric CODE, and sendBundle wraps the Bundle in
 * one shared action. Codes are grouped by hundreds per callback interface: 101 for state, 2xx for
 * found, 3xx for pair, 4xx for events and 601 for GPS, while debugLog sends nothing.
 */
package com.melnovan.mynt.api.internal.notifier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.event.ClickEvent;
import com.melnovan.mynt.api.model.Device;

public class BroadcastNotifier implements INotifier {

    /**
     * Supplies the package name that limits the broadcast and is also the object that sends it.
     */
    private Context context;
    /**
     * Off by default: no event is broadcast until setNotifyEnabled(true).
     */
    private boolean enabled = false;

    public BroadcastNotifier(Context context) {
        this.context = context;
    }

    /**
     * Takes effect on the next callback; events that arrive while disabled are dropped, not
     * queued.
     */
    public void setNotifyEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /* StateCallback */

    @Override
    public void bluetoothStateChanged(int state) {
        if (enabled) {
            // Only the state int is sent, under OBJ1; this callback has no device, so there is no
            // DEVICE extra.
            Bundle bundle = new Bundle();
            bundle.putInt("OBJ1", state);
            sendWithCode(101, bundle);
        }
    }

    /* FoundCallback */

    @Override
    public void foundFailed(int reason) {
        if (enabled) {
            // The failure reason travels alone under OBJ1, like the state in code 101.
            Bundle bundle = new Bundle();
            bundle.putInt("OBJ1", reason);
            sendWithCode(201, bundle);
        }
    }

    @Override
    public void foundDevice(Device device, boolean isNewFound) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            // OBJ1 carries the isNewFound flag next to the device itself.
            bundle.putBoolean("OBJ1", isNewFound);
            sendWithCode(202, bundle);
        }
    }

    @Override
    public void foundDeviceRemoved(Device device) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            sendWithCode(203, bundle);
        }
    }

    /* PairCallback */

    @Override
    public void pairConnectStart(Device device) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            sendWithCode(301, bundle);
        }
    }

    @Override
    public void pairConnectOver(Device device, int status, int newState) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            // Two ints: OBJ1 is status and OBJ2 is newState; code 307 keeps the same order with
            // stateOld and stateNew.
            bundle.putInt("OBJ1", status);
            bundle.putInt("OBJ2", newState);
            sendWithCode(302, bundle);
        }
    }

    @Override
    public void pairServicesDiscovered(Device device, boolean success) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            // The success flag goes under OBJ1, the same slot code 407 uses for the alarm result.
            bundle.putBoolean("OBJ1", success);
            sendWithCode(303, bundle);
        }
    }

    @Override
    public void pairServicesDiscoverTimeout(Device device) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            sendWithCode(304, bundle);
        }
    }

    @Override
    public void pairBindOver(Device device) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            sendWithCode(305, bundle);
        }
    }

    @Override
    public void pairDisconnect(Device device, boolean manual) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putBoolean("OBJ1", manual);
            sendWithCode(306, bundle);
        }
    }

    @Override
    public void pairDisconnectError(Device device, int stateOld, int stateNew) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putInt("OBJ1", stateOld);
            bundle.putInt("OBJ2", stateNew);
            sendWithCode(307, bundle);
        }
    }

    /* EventCallback */

    @Override
    public void eventFired(Device device, ClickEvent event) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            // The enum is sent by name(), so a receiver gets the constant's name as a String
            // rather than the enum.
            bundle.putString("OBJ1", event.name());
            sendWithCode(401, bundle);
        }
    }

    @Override
    public void eventFired(Device device, ActionEvent event) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putString("OBJ1", event.name());
            sendWithCode(402, bundle);
        }
    }

    @Override
    public void eventInfoChanged(Device device, Device.Info info) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            // Info travels as a Parcelable under OBJ1; unlike HandlerNotifier, device.info is not
            // assigned here, so the DEVICE extra carries whatever info the device already held.
            bundle.putParcelable("OBJ1", info);
            sendWithCode(403, bundle);
        }
    }

    @Override
    public void eventActionChanged(Device device, Device.Action action) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            // Same pattern as code 403: the action goes under OBJ1 and device.action is left
            // unchanged.
            bundle.putParcelable("OBJ1", action);
            sendWithCode(404, bundle);
        }
    }

    @Override
    public void eventRssiChanged(Device device, int rssi) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putInt("OBJ1", rssi);
            sendWithCode(405, bundle);
        }
    }

    @Override
    public void eventBatteryChanged(Device device, int battery) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putInt("OBJ1", battery);
            sendWithCode(406, bundle);
        }
    }

    /**
     * Sends code 408 while eventAlarmChanged below sends 407; receivers match on the number, not
     * on method order.
     */
    @Override
    public void eventHistoryBattery(Device device, int[] historyBattery, boolean fromMiniDevice) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            // The whole history array goes under OBJ1 and the fromMiniDevice flag under OBJ2.
            bundle.putIntArray("OBJ1", historyBattery);
            bundle.putBoolean("OBJ2", fromMiniDevice);
            sendWithCode(408, bundle);
        }
    }

    @Override
    public void eventAlarmChanged(Device device, boolean success) {
        if (enabled) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("DEVICE", device);
            bundle.putBoolean("OBJ1", success);
            sendWithCode(407, bundle);
        }
    }

    /* GpsCallback */

    @Override
    public void gpsLocationRequest(Device device) {
        if (enabled) {
            Bundle bundle = new Bundle();
            // Carries only the device; the code alone tells a receiver that a GPS location is
            // requested for it.
            bundle.putParcelable("DEVICE", device);
            sendWithCode(601, bundle);
        }
    }

    /* DebugCallback */

    @Override
    @Deprecated
    public void debugLog(int level, String msg) {
    }

    /**
     * Every sending path ends here, so CODE is the one key present in every broadcast.
     */
    private void sendWithCode(int code, Bundle bundle) {
        bundle.putInt("CODE", code);
        sendBundle(bundle);
    }

    private void sendBundle(Bundle bundle) {
        // All events share this one action, and receivers tell them apart by the CODE extra. The
        // broadcast goes through the context given at construction to receivers in this app's
        // package registered for this action.
        Intent intent = new Intent("com.melnovan.mynt.api.action.EVENT");
        // setPackage limits delivery to this app's own package even though the action string is
        // fixed.
        intent.setPackage(context.getPackageName());
        intent.putExtras(bundle);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Sent with no receiver permission; the package set in sendBundle is what limits who
        // receives it.
        context.sendBroadcast(intent);
    }
}
