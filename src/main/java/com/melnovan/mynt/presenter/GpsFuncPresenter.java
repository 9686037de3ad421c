/*
 * Runs a real-time tracking session for one device and can shut the device down. startTime and
 * trackId hold the session state. The first uploadLocation call stamps the start time in seconds,
 * and each reply stores the id that later requests and stopTracking send back. stopTracking resets
 * both fields, so the next call begins a new session. Location and shutdown replies come back on
 * the main thread, but stopTracking's chain has no observeOn.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melnovan.mynt.cloud.api.DeviceServiceApi;
import com.melnovan.mynt.cloud.api.bean.DeviceLocation;
import com.melnovan.mynt.cloud.api.bean.GpsLocation;
import com.melnovan.mynt.cloud.api.bean.NamedId;
import com.melnovan.mynt.presenter.iview.IGpsFuncView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class GpsFuncPresenter extends BasePresenter<IGpsFuncView> {

    private final String TAG = GpsFuncPresenter.class.getSimpleName();
    /**
     * Null until the first location reply arrives, then sent with every later request in the same
     * session.
     */
    private String trackId;
    private DeviceServiceApi deviceApi;
    /**
     * Zero means no session is running; both uploadLocation and stopTracking test for it.
     */
    private long startTime = 0;

    public GpsFuncPresenter(Context context) {
        super(context);
        deviceApi = new DeviceServiceApi(context);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * An empty serial sends no request and leaves the session untouched.
     */
    public void uploadLocation(final String sn) {
        if (!TextUtils.isEmpty(sn)) {
            // Set only once per session, so repeated calls reuse the same start. For example,
            // calls at 1000 s and 1030 s both send 1000.
            if (startTime == 0) {
                startTime = System.currentTimeMillis() / 1000;
            }
            deviceApi.getRealtimeLocation(sn, startTime, trackId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<DeviceLocation>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            handleError(e);
                        }

                        @Override
                        public void onNext(DeviceLocation o) {
                            handleResult(o);
                        }

                        private void handleResult(DeviceLocation deviceLocation) {
                            // Stores the reply's getSn() value as the track id. It is assigned
                            // before the view check, so it is kept even when no view is attached.
                            trackId = deviceLocation.getSn();
                            if (getView() != null) {
                                getView().onRealTimeLocation(deviceLocation.getLocation());
                            }
                        }
                    });
        }
    }

    public void stopTracking(final String sn) {
        // Does nothing when no session was started or the serial is empty.
        if (!TextUtils.isEmpty(sn) && startTime != 0) {
            deviceApi.stopRealtimeLocation(sn, trackId).subscribe(new Subscriber<NamedId>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable throwable) {
                    handleError(throwable);
                }

                @Override
                public void onNext(NamedId namedId) {
                    handleResult(namedId);
                }

                private void handleResult(NamedId namedId) {
                }
            });
            // Reset right after subscribing, without waiting for the server, so the next
            // uploadLocation starts a fresh session at once.
            startTime = 0;
            trackId = null;
        }
    }

    public void shutDown(final String sn) {
        if (!TextUtils.isEmpty(sn)) {
            deviceApi.shutdownDevice(sn).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<NamedId>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable throwable) {
                    handleError(throwable);
                }

                @Override
                public void onNext(NamedId namedId) {
                    handleResult(namedId);
                }

                private void handleResult(NamedId namedId) {
                    // Only an id of 0 counts as a confirmed shutdown; any other id, or a null
                    // reply, produces no callback.
                    if (namedId != null && namedId.id == 0) {
                        if (getView() != null) {
                            getView().onShutDown();
                        }
                    }
                }
            });
        }
    }

    /**
     * Empty implementation of IGpsFuncView, so a caller can extend it and override only the
     * callbacks it needs.
     */
    public static class GpsFuncViewAdapter implements IGpsFuncView {

        @Override
        public void onRealTimeLocation(@Nullable GpsLocation location) {

        }

        @Override
        public void onShutDown() {

        }

        @Override
        public void onException(Throwable throwable) {

        }

        @Override
        public void showToastMsg(String str) {

        }

    }
}
