/*
 * Finds the device's position by running up to three location sources at once: the platform
 * LocationManager, Google Play fused location (only when Play services report SUCCESS) and the
 * AMap client. Each source is a LocationTracker. It keeps its own best fix and its own duration
 * and timeout timers on the main looper, and it reports through a private LocationCallback that
 * forwards to the outer onTracker methods. The outer object uses the requesting flag so the
 * caller's callback gets one outcome per startLocating run: the first delivered location, or
 * disabled or timed out once the trackers' results say so. Static helpers compare fixes and
 * measure distance.
 */
package com.melnovan.map;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.melnovan.common.util.PermissionUtils;
import com.melnovan.common.util.ProviderChecker;
import com.melnovan.common.util.SystemServiceLocator;
import com.melnovan.map.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class LocationUtil {

    static final String TAG = LocationUtil.class.getSimpleName();
    static final boolean DEBUG = false;

    /**
     * Ten seconds in milliseconds; fixes farther apart in time than this are decided on age alone.
     */
    public static final int MAX_TIME_DELTA = 1000 * 10;
    /**
     * Sixteen seconds, used when startLocating() is called without arguments.
     */
    public static final int DEFAULT_TIMEOUT = 1000 * 16;
    /**
     * Eight seconds; must not exceed the timeout given with it, as LocationTracker.start asserts.
     */
    public static final int DEFAULT_DURATION = 1000 * 8;

    private Context context;
    private LocationCallback callback;

    private boolean googlePlayAvailable;
    /**
     * True from a successful startLocating until one outcome reaches the caller's callback; while
     * true, further startLocating calls do nothing.
     */
    private boolean requesting = false;

    private LocationManagerTracker locationManagerTracker = null;
    private GooglePlayTracker googlePlayTracker = null;
    private AMapTracker aMapTracker = null;

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to
     *                            compare the new one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Age is checked before accuracy. For example, a new fix 12000 ms later wins whatever its
        // accuracy, and one 12000 ms earlier always loses.
        if (currentBestLocation == null) { // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > MAX_TIME_DELTA;
        boolean isSignificantlyOlder = timeDelta < -MAX_TIME_DELTA;
        boolean isNewer = timeDelta > 0;

        // If it's been more than MAX_TIME_DELTA since the current location read,
        // use the new location because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // If the new location read is significantly older, then that must
            // not be better
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location is from the same provider
        boolean isSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate || (isNewer && !isLessAccurate) ||
                (isNewer && !isSignificantlyLessAccurate && isSameProvider);
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Returns the distance in metres that Location.distanceBetween writes into the first slot of
     * its result array.
     */
    public static double calculateDistance(double latBegin, double lngBegin, double latEnd, double lngEnd) {
        float[] result = new float[1];
        Location.distanceBetween(latBegin, lngBegin, latEnd, lngEnd, result);
        return result[0];
    }

    public LocationUtil(Context context, LocationCallback callback) {
        assert callback != null : "callback should not be null";

        this.context = context;
        this.callback = callback;

        // Checked once here, so a later change in Play services availability is not seen by this
        // instance.
        googlePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    public void startLocating() {
        startLocating(DEFAULT_DURATION, DEFAULT_TIMEOUT);
    }

    /**
     * Start locating
     *
     * @param duration time to collect locations before the best one is delivered. Default is 8 seconds.
     *                 duration == -1: Single-shot location, the first location received is delivered.
     * @param timeout  timeout of location request. Default is 16 seconds.
     */
    public void startLocating(int duration, int timeout) {
        // If either location permission is missing, or a run is already in progress, the call does
        // nothing and no callback fires.
        if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                !requesting) {
            requesting = true;

            // Trackers start in this order. A tracker whose startTracking fails reports disabled
            // at once, inside this call, so the checks in onTrackerDisabled see only trackers that
            // have a result so far.
            if (googlePlayAvailable) getGooglePlayTracker().start(duration, timeout);
            getAMapTracker().start(duration, timeout);
            getLocationManagerTracker().start(duration, timeout);
        }
    }

    /**
     * Called with no arguments, it recurses once with a fixed pair of trackers, so the aggregate
     * checks cover those two. Null trackers are skipped, so an unbuilt Google Play tracker drops
     * out. A tracker that was never started adds a null result.
     */
    private LocationTracker.Result[] getResults(LocationTracker ... trackers) {
        LocationTracker.Result[] results;
        if (trackers.length <= 0) {
            results = getResults(locationManagerTracker, googlePlayTracker);
        }
        else {
            List<LocationTracker.Result> list = new ArrayList<>();
            for (LocationTracker tracker : trackers) {
                if (tracker != null) {
                    list.add(tracker.getResult());
                }
            }
            results = list.toArray(new LocationTracker.Result[list.size()]);
        }
        return results;
    }

    /**
     * True only when every collected result is DISABLED; a null or NONE result makes it false.
     */
    private boolean allDisabled() {
        LocationTracker.Result[] results = getResults();
        for (LocationTracker.Result result : results) {
            if (result != LocationTracker.Result.DISABLED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when at least one result is TIMEOUT and all the others are DISABLED. For example,
     * TIMEOUT and DISABLED gives true, TIMEOUT and NONE gives false, and two DISABLED give false.
     */
    private boolean allTimedOut() {
        LocationTracker.Result[] results = getResults();
        boolean timeout = false;
        for (LocationTracker.Result result : results) {
            if (result == LocationTracker.Result.TIMEOUT) {
                timeout = true;
            }
            else if (result != LocationTracker.Result.DISABLED) {
                return false;
            }
        }
        return timeout;
    }

    private void onTrackerDisabled() {
        if (allDisabled()) {
            requesting = false;
            callback.onLocationDisabled();
        }
    }

    /**
     * The first location from any tracker ends the run; later ones are dropped because requesting
     * is already false. The other trackers are not stopped here and end on their own timers.
     */
    private void onTrackerLocation(Location location) {
        if (requesting) {
            requesting = false;
            callback.onLocationRequest(location);
        }
    }

    private void onTrackerTimeout() {
        if (allTimedOut()) {
            requesting = false;
            callback.onLocationTimeout();
        }
    }

    /**
     * Trackers are built lazily and reused across runs, so each keeps its own Result between runs
     * until its next start().
     */
    private LocationManagerTracker getLocationManagerTracker() {
        if (locationManagerTracker == null) {
            locationManagerTracker = new LocationManagerTracker(context, new LocationCallback() {
                @Override
                public void onLocationDisabled() {
                    LocationUtil.this.onTrackerDisabled();
                }

                @Override
                public void onLocationRequest(Location location) {
                    LocationUtil.this.onTrackerLocation(location);
                }

                @Override
                public void onLocationTimeout() {
                    LocationUtil.this.onTrackerTimeout();
                }
            });
        }
        return locationManagerTracker;
    }

    private GooglePlayTracker getGooglePlayTracker() {
        if (googlePlayTracker == null) {
            googlePlayTracker = new GooglePlayTracker(context, new LocationCallback() {
                @Override
                public void onLocationDisabled() {
                    LocationUtil.this.onTrackerDisabled();
                }

                @Override
                public void onLocationRequest(Location location) {
                    LocationUtil.this.onTrackerLocation(location);
                }

                @Override
                public void onLocationTimeout() {
                    LocationUtil.this.onTrackerTimeout();
                }
            });
        }
        return googlePlayTracker;
    }

    private AMapTracker getAMapTracker() {
        if (aMapTracker == null) {
            aMapTracker = new AMapTracker(context, new LocationCallback() {
                @Override
                public void onLocationDisabled() {
                    onTrackerDisabled();
                }

                @Override
                public void onLocationRequest(Location location) {
                    onTrackerLocation(location);
                }

                @Override
                public void onLocationTimeout() {
                    onTrackerTimeout();
                }
            });
        }
        return aMapTracker;
    }

    public interface LocationCallback {

        void onLocationDisabled();

        void onLocationRequest(Location location);

        void onLocationTimeout();
    }

    public static abstract class LocationTracker {

        /**
         * State of the last run: NONE while running, REQUESTED after a timer delivered a fix,
         * DISABLED when startTracking failed, TIMEOUT when no fix arrived in time.
         */
        private enum Result {
            NONE,
            REQUESTED,
            DISABLED,
            TIMEOUT,
        }

        protected Context context;
        private LocationCallback callback;

        private Result result;

        /**
         * Best fix so far in this run; it is reset to null at each start.
         */
        private Location lastLocation;
        private boolean singleShot = false;
        private boolean running = false;

        /**
         * Bound to the main looper, so both timer runnables run on the main thread.
         */
        private Handler handler;
        private Runnable durationRunnable = new Runnable() {
            @Override
            public void run() {
                // If no fix has arrived when the duration ends, nothing happens and the timeout
                // decides the run.
                if (lastLocation != null) {
                    result = Result.REQUESTED;
                    callback.onLocationRequest(lastLocation);
                    // The pending timeout is removed so it cannot deliver a second time.
                    handler.removeCallbacks(timeoutRunnable);
                    stop();
                }
            }
        };
        /**
         * At the timeout, any collected fix is still delivered; only a run with no fix at all
         * reports TIMEOUT.
         */
        private Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (lastLocation != null) {
                    result = Result.REQUESTED;
                    callback.onLocationRequest(lastLocation);
                }
                else {
                    result = Result.TIMEOUT;
                    callback.onLocationTimeout();
                }
                stop();
            }
        };

        public LocationTracker(Context context, LocationCallback callback) {
            assert callback != null : "callback should not be null";

            this.context = context;
            this.callback = callback;

            handler = new Handler(context.getMainLooper());
        }

        public Location getLastLocation() {
            return lastLocation;
        }

        public Result getResult() {
            return result;
        }

        public void start(int duration, int timeout) {
            // With duration -1 (single shot), the duration runnable is posted with a negative
            // delay and runs at once while lastLocation is still null, so it does nothing.
            assert duration <= timeout : "duration should not greater than timeout";

            // A start while already running is ignored, and the earlier timers keep their
            // schedule.
            if (!running) {
                lastLocation = null;
                singleShot = (duration == -1);
                // Timers are posted only after tracking has started. On failure the callback fires
                // at once, from inside start().
                if (startTracking(duration)) {
                    running = true;
                    result = Result.NONE;
                    handler.postDelayed(durationRunnable, duration);
                    handler.postDelayed(timeoutRunnable, timeout);
                }
                else {
                    result = Result.DISABLED;
                    callback.onLocationDisabled();
                }
            }
        }

        public void stop() {
            if (running) {
                stopTracking();
                running = false;
            }
        }

        /**
         * Null fixes are ignored. In single-shot mode the first fix is delivered at once;
         * otherwise the better fix is kept and delivered by a timer.
         */
        protected void onLocation(Location location) {
            if (location != null) {
                if (singleShot) {
                    deliverLocation(location);
                } else {
                    if (isBetterLocation(location, lastLocation)) {
                        lastLocation = location;
                    }
                }
            }
        }

        /**
         * Both timers are removed before stopping so neither fires after this delivery.
         */
        private void deliverLocation(Location location) {
            lastLocation = location;
            callback.onLocationRequest(lastLocation);

            handler.removeCallbacks(durationRunnable);
            handler.removeCallbacks(timeoutRunnable);

            stop();
        }

        /**
         * Returns false when the source cannot run, which makes start() report DISABLED.
         */
        protected abstract boolean startTracking(int duration);

        protected abstract boolean stopTracking();
    }

    public static class LocationManagerTracker extends LocationTracker {

        private LocationManager locationManager;
        private android.location.LocationListener gpsListener = new android.location.LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                onLocation(location);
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

        };
        private android.location.LocationListener networkListener = new android.location.LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                onLocation(location);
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

        };

        public LocationManagerTracker(Context context, LocationCallback callback) {
            super(context, callback);
            locationManager = (LocationManager) SystemServiceLocator.getSystemService(context, Context.LOCATION_SERVICE);
        }

        @Override
        protected boolean startTracking(int duration) {
            // Either provider being enabled is enough; only the enabled ones get a listener.
            boolean gpsAvailable = ProviderChecker.isGpsEnabled(locationManager);
            boolean networkAvailable = ProviderChecker.isNetworkEnabled(locationManager);
            if (gpsAvailable || networkAvailable) {
                if (gpsAvailable) {
                    // A minimum time and distance of 0 ask for every update the provider produces.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
                }
                if (networkAvailable) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
                }
                return true;
            }
            return false;
        }

        @Override
        protected boolean stopTracking() {
            // Both listeners are removed whichever ones were registered.
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
            return true;
        }

    }

    /**
     * Connects a GoogleApiClient and requests updates once connected. Connection failures are
     * ignored, which leaves the timeout to end the run.
     */
    public static class GooglePlayTracker extends LocationTracker implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

        /**
         * Interval and fastest interval of 0 with high accuracy, shared by every instance.
         */
        private static final LocationRequest LOCATION_REQUEST = LocationRequest.create()
                .setInterval(0)
                .setFastestInterval(0)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        protected GoogleApiClient client;

        public GooglePlayTracker(Context context, LocationCallback callback) {
            super(context, callback);
        }

        @Override
        protected boolean startTracking(int duration) {
            // A client is built only when none is held; stopTracking drops it, so each run after a
            // stop builds a new one.
            if (client == null) {
                client = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                        .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            }
            client.connect();
            // Always reports success, so this tracker never becomes DISABLED and a failed
            // connection ends only through the timeout.
            return true;
        }

        @Override
        protected boolean stopTracking() {
            if (client != null) {
                client.disconnect();
                client = null;
            }
            return true;
        }

        @Override
        public void onConnected(Bundle bundle) {
            // Updates are requested only once connected, with this object as the listener that
            // feeds onLocation.
            LocationServices.FusedLocationApi.requestLocationUpdates(client, LOCATION_REQUEST, this);
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }

        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }
    }

    public static class AMapTracker extends LocationTracker implements AMapLocationListener {

        private AMapLocationClient client;

        public AMapTracker(Context context, LocationCallback callback) {
            super(context, callback);
        }

        @Override
        protected boolean startTracking(int duration) {
            // The client is configured once and reused until stopTracking destroys it.
            if (client == null) {
                client = new AMapLocationClient(context);
                //初始化定位参数
                AMapLocationClientOption option = new AMapLocationClientOption();
                //设置定位模式为低功耗模式low power mode.
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                //设置是否返回地址信息
                option.setNeedAddress(true);
                //设置是否只定位一次
                option.setOnceLocation(false);
                //设置是否强制刷新WIFI
                option.setWifiActiveScan(true);
                //设置是否允许模拟位置
                option.setMockEnable(false);
                //设置定位间隔,单位毫秒
                option.setInterval(1000L);
                //给定位客户端对象设置定位参数
                client.setLocationListener(this);
                client.setLocationOption(option);
            }
            // Always reports success, so this tracker never becomes DISABLED.
            client.startLocation();
            return true;
        }

        @Override
        protected boolean stopTracking() {
            if (client != null) {
                client.stopLocation();
                client.onDestroy();
            }
            client = null;
            return true;
        }

        @Override
        public void onLocationChanged(com.amap.api.location.AMapLocation amapLoc) {
            // Latitude and longitude are overwritten on a new AMapLocation built from the received
            // one.
            AMapLocation location = new AMapLocation(amapLoc);

            // The code treats AMap coordinates as GCJ-02 and turns them into WGS-84, the system
            // the other trackers' fixes are compared in.
            GeoPoint wgs84 = CoordinateTransform.gcj02ToWgs84(GeoPoint.fromLocation(location));

            location.setLatitude(wgs84.latitude);
            location.setLongitude(wgs84.longitude);

            amapLoc.getAdCode();
            onLocation(location);
        }
    }

}
