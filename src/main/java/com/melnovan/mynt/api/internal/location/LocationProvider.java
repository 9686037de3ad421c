/*
 * Both providers share this one listener and the timer shares the main looper, so fixes and the
 * timeout arrive on one thread and the requesting flag needs no locking. Whichever comes first
 * runs stop, which clears the flag, cancels the timer and unregisters the listener, and then the
 * outcome is reported; the later one finds the flag false and does nothing. After any outcome
 * start may be called again.
 */
package com.melnovan.mynt.api.internal.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.melnovan.mynt.api.util.Utils;

/**
 * One-shot location requests for the nearby uploader, over the platform LocationManager: the
 * first fix from the network or GPS provider is delivered, or a timeout after 16 s.
 */
public class LocationProvider implements LocationListener, Runnable {

    static final int TIMEOUT_MS = 1000 * 16;

    private Context context;
    private LocationCallback callback;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean requesting;

    public LocationProvider(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public boolean hasLocationPermission() {
        // Both fine and coarse permission are required; holding only one counts as no permission,
        // and start then does nothing, not even a callback.
        return Utils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && Utils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @SuppressLint("MissingPermission")
    public void start() {
        // A second start while a request runs is ignored, so listeners are not registered twice
        // and no second timer is posted.
        if (requesting || !hasLocationPermission()) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean started = false;
        for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
            if (manager != null && manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                started = true;
            }
        }
        // With neither provider enabled the callback hears at once and requesting stays false, so
        // no timeout follows.
        if (!started) {
            callback.onLocationDisabled();
            return;
        }
        requesting = true;
        handler.postDelayed(this, TIMEOUT_MS);
    }

    public void stop() {
        if (requesting) {
            requesting = false;
            handler.removeCallbacks(this);
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(this);
        }
    }

    /**
     * Timeout of the running request.
     */
    @Override
    public void run() {
        if (requesting) {
            stop();
            callback.onLocationTimeout();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (requesting) {
            stop();
            callback.onLocationRequest(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
