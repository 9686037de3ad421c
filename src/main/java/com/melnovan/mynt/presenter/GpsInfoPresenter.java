/*
 * Fetches per-device data from DeviceServiceApi (today's activity, SIM card status and real-time
 * duration limits), stores what arrives through deviceDao and forwards it to the attached
 * IGpsInfoView on the main thread. Other methods write local state directly: work status with
 * battery and mode side effects, ICCID binding with a cloud upload, and step goals with an upload.
 * Every subscriber that reports errors passes them to the inherited handleError. The result of
 * each request is written to the store whether or not a view is attached; only the view callback
 * depends on attachment.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.melnovan.mynt.cloud.api.DeviceServiceApi;
import com.melnovan.mynt.cloud.api.bean.GpsLocation;
import com.melnovan.mynt.model.ActivityInfo;
import com.melnovan.mynt.model.EventCode;
import com.melnovan.mynt.model.SportData;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.iview.IGpsInfoView;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class GpsInfoPresenter extends DeviceBasePresenter<IGpsInfoView> {
    private static final String TAG = GpsInfoPresenter.class.getSimpleName();
    private DeviceServiceApi deviceServiceApi;

    public GpsInfoPresenter(Context context) {
        super(context);
        deviceServiceApi = new DeviceServiceApi(context);
    }

    public void loadActivityInfo(final String deviceSn) {
        // An empty or null serial number returns before any request is made.
        if (TextUtils.isEmpty(deviceSn)) {
            return;
        }

        // The window runs from local midnight today to now, both in Unix seconds; at 14:30 local
        // time the start is today's 00:00:00 and the end is 52200 seconds later.
        Calendar ca = Calendar.getInstance();
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);
        long startTimestamp = ca.getTimeInMillis() / 1000;
        long endTimestamp = System.currentTimeMillis() / 1000;
        deviceServiceApi.fetchActivity(deviceSn, startTimestamp, endTimestamp)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ActivityInfo>() {

                    @Override
                    public void onCompleted() {
                        // Ignore
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(ActivityInfo activityInfo) {
                        handleActivityInfo(activityInfo);
                    }

                    public void handleActivityInfo(ActivityInfo activityInfo) {
                        // The activity config is stored before the view hears of it, and is stored
                        // even when no view is attached.
                        deviceDao.updateModeConfig(deviceSn, activityInfo);
                        if (isViewAttached()) {
                            getView().onActivityInfo(activityInfo);
                        }
                    }
                });
    }

    public void loadSimInfo(final String deviceSn) {
        if (TextUtils.isEmpty(deviceSn)) {
            return;
        }
        deviceServiceApi.getSimCardStatus(deviceSn)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<EventCode>() {

                    @Override
                    public void onCompleted() {
                        // Ignore
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(EventCode simStatus) {
                        handleSimInfo(simStatus);
                    }

                    public void handleSimInfo(EventCode simStatus) {
                        saveSimInfo(deviceSn, simStatus);
                        // Checks getView() for null instead of isViewAttached(), but the effect is
                        // the same: the SIM info is saved first and the callback is skipped
                        // without a view.
                        if (getView() != null) {
                            getView().onSimInfo(simStatus);
                        }
                    }
                });
    }

    public void loadRealTimeDuration(final String deviceSn) {
        if (TextUtils.isEmpty(deviceSn)) {
            return;
        }
        deviceServiceApi.getRealtimeTimeLimits(deviceSn)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Long>>() {

                    @Override
                    public void onCompleted() {
                        // Ignore
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(List<Long> times) {
                        handleRealTimeDuration(times);
                    }

                    public void handleRealTimeDuration(List<Long> times) {
                        // Needs a list with at least two entries: index 0 is passed as imageTimer
                        // and index 1 as tailTimer, and a shorter list makes get throw. A null
                        // list is skipped.
                        if (times != null && isViewAttached()) {
                            getView().onRealTimeDurationInfo(times.get(0), times.get(1));
                        }
                    }
                });
    }

    /**
     * Writes the given type into the SIM status column through updateSimStatus; an empty serial
     * number does nothing.
     */
    public void setDeviceMode(String deviceSn, int type) {
        if (!TextUtils.isEmpty(deviceSn)) {
            deviceDao.updateSimStatus(deviceSn, type);
        }
    }

    /**
     * Stores SIM info for a known serial number and a non-null result. The ICCID is rewritten only
     * when the message equals the stored ICCID. For value 105 that match can include two nulls,
     * while other values also need a non-empty message. For example, value 105 with a null message
     * and no stored ICCID calls updateIccid with null, but value 7 in the same case does not.
     * updateSimInfo runs in both branches.
     */
    public void saveSimInfo(String deviceSn, EventCode simInfo) {
        if (!TextUtils.isEmpty(deviceSn) && simInfo != null) {
            DeviceState device = getDevice(deviceSn);
            String iccid = device == null ? null : device.getIccid();
            if (simInfo.value == 105) {
                if (TextUtils.equals(simInfo.message, iccid)) {
                    deviceDao.updateIccid(deviceSn, simInfo.message);
                }
            } else {
                if (!TextUtils.isEmpty(simInfo.message)) {
                    if (TextUtils.equals(simInfo.message, iccid)) {
                        deviceDao.updateIccid(deviceSn, simInfo.message);
                    }
                }
            }
            deviceDao.updateSimInfo(deviceSn, simInfo);
        }
    }

    /**
     * onErrorReturn turns a failure into a null item, so the bare subscribe() never receives an
     * error, which in RxJava 1 would raise OnErrorNotImplementedException. Null or empty lists
     * send nothing.
     */
    public void uploadGpsLocations(List<GpsLocation> locations) {
        if (locations != null && !locations.isEmpty()) {
            deviceServiceApi.uploadLocations(locations)
                    .onErrorReturn(throwable -> null)
                    .subscribe();
        }
    }

    public void changeDeviceStatus(String deviceSn, int status) {
        // A time of 0 means the immediate update path in changeDeviceStatusDelayed.
        changeDeviceStatusDelayed(deviceSn, status, 0);
    }

    public void changeDeviceStatusDelayed(String deviceSn, int status, long at) {
        DeviceState device = getDevice(deviceSn);
        // Acts only when the device is unknown or its stored work status differs, so repeating the
        // same status writes nothing. A non-zero at selects updateWorkStatusAt, which stores that
        // time with the status.
        if (device == null || device.getWorkStatus() != status) {
            if (at == 0) {
                deviceDao.updateWorkStatus(deviceSn, status);
            } else {
                deviceDao.updateWorkStatusAt(deviceSn, status, at);
            }

            // Status 11 on a known device rereads the device after the status write, sets the
            // selected mode's minimum to 3, saves that mode and sets battery to 20. Status 12 sets
            // battery to 10 even when the device was not found.
            if (status == 11 && device != null) {
                SportData sport = getDevice(deviceSn).getSelectedMode();
                sport.setMinimum(3);
                updateDeviceInfo(deviceSn, sport);

                deviceDao.updateBattery(deviceSn, 20);
            } else if (status == 12) {
                deviceDao.updateBattery(deviceSn, 10);
            }
        }
    }

    public void bindDevice(String deviceSn, String iccid) {
        // Binding is updateDeviceName with force false, so an unchanged ICCID causes no upload.
        updateDeviceName(deviceSn, iccid, false);
    }

    public void updateDeviceName(String deviceSn, String iccid, boolean force) {
        if (!TextUtils.isEmpty(deviceSn)) {
            // An empty ICCID marks SIM status 105 through a new presenter, before the comparison
            // below.
            if (TextUtils.isEmpty(iccid)) {
                new GpsInfoPresenter(getContext()).setDeviceMode(deviceSn, 105);
            }

            DeviceState device = getDevice(deviceSn);
            // The new ICCID is stored locally and uploaded only when it differs from the stored
            // one or force is set; the response code is then saved as the SIM type. Without
            // observeOn, handleResult runs on whatever thread uploadIccid emits on.
            if (device != null && (!TextUtils.equals(iccid, device.getIccid()) || force)) {
                deviceDao.updateIccid(deviceSn, iccid);

                deviceServiceApi.uploadIccid(deviceSn, iccid)
                        .subscribe(new Subscriber<Integer>() {
                            @Override
                            public void onCompleted() {
                                // Ignore
                            }

                            @Override
                            public void onError(Throwable e) {
                                handleError(e);
                            }

                            @Override
                            public void onNext(Integer responseCode) {
                                handleResult(responseCode);
                            }

                            public void handleResult(Integer responseCode) {
                                deviceDao.updateSimType(deviceSn, responseCode);
                            }
                        });
            }
        }
    }

    /**
     * The step goal is written locally first and then uploaded with the device's own time; the
     * JSON reply is received but not used, and a null device does nothing.
     */
    public void updateDeviceMode(DeviceState device, int level) {
        if (device != null) {
            deviceDao.updateStepGoal(device.getSerialNumber(), level);
            deviceServiceApi.updateExerciseGoal(device, getDeviceTime(device.getSerialNumber()), level)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<JSONObject>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            handleError(e);
                        }

                        @Override
                        public void onNext(JSONObject jsonObject) {
                            handleJson(jsonObject);
                        }

                        public void handleJson(JSONObject jsonObject) {
                        }
                    });
        }
    }

    /**
     * A view whose five callbacks all do nothing, for callers that need an IGpsInfoView but no
     * screen updates.
     */
    public static class EmptyGpsInfoView implements IGpsInfoView {

        @Override
        public void onActivityInfo(ActivityInfo activityInfo) {

        }

        @Override
        public void onSimInfo(EventCode simInfo) {

        }

        @Override
        public void onRealTimeDurationInfo(long imageTimer, long tailTimer) {

        }

        @Override
        public void onException(Throwable e) {

        }

        @Override
        public void showToastMsg(String msg) {

        }
    }
}
