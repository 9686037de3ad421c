/*
 * Loads a device's GPS track for one day from the service or from a local cache, and reports it to
 * IMapView with the window used. Today's track always comes from DeviceServiceApi, and its newest
 * point with non-zero coordinates becomes the device's last location through gpsLocationDao, a
 * DeviceDao. Past days are read from the GpsLocationDao cache and fetched only when that cache has
 * no points. fetchGpsLocations saves only past-day results into gpsTrackDao, so today's points are
 * not cached. Every window is built in Unix seconds from a Calendar reset to local midnight by
 * clearTime.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melnovan.mynt.cloud.api.DeviceServiceApi;
import com.melnovan.mynt.cloud.api.bean.GpsLocation;
import com.melnovan.mynt.persistence.db.dao.DeviceDao;
import com.melnovan.mynt.persistence.db.dao.GpsLocationDao;
import com.melnovan.mynt.presenter.iview.IMapView;
import com.melnovan.mynt.util.TimeUtils;

import java.util.Calendar;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class MapPresenter extends DeviceBasePresenter<IMapView> {
    private static final String TAG = MapPresenter.class.getSimpleName();

    private DeviceServiceApi deviceServiceApi;
    private DeviceDao gpsLocationDao;
    private GpsLocationDao gpsTrackDao;

    public MapPresenter(Context context) {
        super(context);
        deviceServiceApi = new DeviceServiceApi(context);
        gpsLocationDao = new DeviceDao();
        gpsTrackDao = new GpsLocationDao();
    }

    public void loadTodayGpsLocations(@NonNull final String serialNumber) {
        // The window runs from local midnight to now in seconds, captured as finals so the
        // callback reports the same bounds.
        final Calendar ca = Calendar.getInstance();
        clearTime(ca);
        final long startTimestamp = ca.getTimeInMillis() / 1000;
        final long endTimestamp = System.currentTimeMillis() / 1000;
        deviceServiceApi.listLocations(serialNumber, startTimestamp, endTimestamp)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<GpsLocation>>() {

                    @Override
                    public void onCompleted() {
                        // Ignore
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(List<GpsLocation> locations) {
                        handleTodayLocations(locations);
                    }

                    public void handleTodayLocations(List<GpsLocation> locations) {
                        // Starts from a blank GpsLocation and keeps the item with a strictly later
                        // updateTime. With an empty list or no later item, the blank one stays and
                        // the coordinate test below decides whether anything is written.
                        GpsLocation newLocation = new GpsLocation();
                        for (GpsLocation location : locations) {
                            if (location.updateTime > newLocation.updateTime) {
                                newLocation = location;
                            }
                        }
                        // A point with latitude or longitude exactly 0 is not written as the
                        // device location, but the full list still goes to the view.
                        if (newLocation.latitude != 0 && newLocation.longitude != 0) {
                            gpsLocationDao.updateLocation(serialNumber,
                                    newLocation.latitude, newLocation.longitude, newLocation.updateTime);
                        }

                        if (isViewAttached()) {
                            getView().onGpsLocations(locations, startTimestamp, endTimestamp);
                        }
                    }
                });
    }

    public void loadGpsLocations(@NonNull String serialNumber, @NonNull Calendar ca) {
        // Changes the caller's Calendar: after this method it holds the next day's midnight. For
        // any time on day D, start is D at 00:00 and end is D+1 at 00:00, normally 86400 seconds
        // apart.
        clearTime(ca);
        long startTimestamp = ca.getTimeInMillis() / 1000;
        // The lenient Calendar carries the date past the month or year end, so the last day of a
        // month still ends at the first of the next.
        ca.set(Calendar.DATE, ca.get(Calendar.DATE) + 1);
        long endTimestamp = ca.getTimeInMillis() / 1000;
        GpsLocationDao trackDao = new GpsLocationDao();
        List<GpsLocation> locations = trackDao.findLocations(serialNumber, startTimestamp, endTimestamp);
        // The cache answers only for a past day that already has points. Today, or a past day with
        // no cached points, goes to the service.
        if (!locations.isEmpty() && !TimeUtils.isSameDay(startTimestamp, System.currentTimeMillis() / 1000)) {
            if (isViewAttached()) {
                getView().onGpsLocations(locations, startTimestamp, endTimestamp);
            }
        } else {
            fetchGpsLocations(serialNumber, startTimestamp, endTimestamp);
        }
    }

    private void fetchGpsLocations(final String serialNumber,
                                  final long startTimestamp, final long endTimestamp) {
        deviceServiceApi.listLocations(serialNumber, startTimestamp, endTimestamp)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<GpsLocation>>() {

                    @Override
                    public void onCompleted() {
                        // Ignore
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(List<GpsLocation> locations) {
                        handleFetched(locations);
                    }

                    public void handleFetched(List<GpsLocation> locations) {
                        // Only a day other than today, judged at response time, is written to the
                        // cache. Because the cache path was taken only when it was empty, a
                        // fetched day is not saved twice through this method.
                        if (!TimeUtils.isSameDay(startTimestamp, System.currentTimeMillis() / 1000)) {
                            for (GpsLocation location : locations) {
                                gpsTrackDao.saveLocation(serialNumber, location);
                            }
                        }

                        if (isViewAttached()) {
                            getView().onGpsLocations(locations, startTimestamp, endTimestamp);
                        }
                    }
                });
    }

    private void clearTime(Calendar ca) {
        // Zeroes the time of day in the Calendar's own time zone, leaving the date as it was.
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);
    }
}
