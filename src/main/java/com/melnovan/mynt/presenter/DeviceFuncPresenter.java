/*
 * Marks a device as lost or normal in the cloud and keeps the local record, the event bus and the
 * view in step with the answer. The device is first looked up locally. Every outcome then posts a
 * DeviceStateEvent with code 1014 and makes a matching onReportResult call. Success carries the
 * requested mode and true, while any failure carries the device's previous report mode and false.
 * A 1020 event is posted as soon as the request is issued, without waiting for the cloud's answer.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.cloud.api.bean.NamedId;
import com.melnovan.mynt.event.DeviceStateEvent;
import com.melnovan.mynt.event.EventBus;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.persistence.db.dao.DeviceDao;
import com.melnovan.mynt.presenter.iview.IDeviceFuncView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class DeviceFuncPresenter extends BasePresenter<IDeviceFuncView> {

    private DeviceApi reportApi;
    private DeviceDao deviceDao;

    public DeviceFuncPresenter(Context context) {
        super(context);
        reportApi = new DeviceApi(context);
        deviceDao = new DeviceDao();
    }

    public void reportDevice(final String sn, final boolean isReport) {
        final DeviceState device = deviceDao.findBySn(sn);
        // An unknown serial sends no request and posts no events.
        if (device != null) {
            reportApi.markLost(device, isReport)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e instanceof CloudException) {
                                int errorCode = ((CloudException) e).getErrorCode();
                                // Error code 999 returns after sending the same event and view
                                // callback that the general path below sends.
                                if (errorCode == 999) {
                                    EventBus.getInstance().post(
                                            new DeviceStateEvent(sn, 1014,
                                                    (Boolean) device.isReportMode(), false));
                                    if (isViewAttached()) {
                                        getView().onReportResult(sn, device.isReportMode(), false);
                                    }
                                    return;
                                }
                            }
                            EventBus.getInstance().post(
                                    new DeviceStateEvent(sn, 1014,
                                            (Boolean) device.isReportMode(), false));
                            if (isViewAttached()) {
                                getView().onReportResult(sn, device.isReportMode(), false);
                            }
                        }

                        @Override
                        public void onNext(Object o) {
                            // The payload is cast to NamedId, whose id decides the outcome.
                            handleResult((NamedId) o);
                        }

                        private void handleResult(NamedId namedId) {
                            // An id of 0 means success. Any other id is a rejection and is
                            // reported the same way as an error.
                            if (namedId.id == 0) {
                                // On success, the lost and found flags both take the requested
                                // value, and remote control is switched off in either direction.
                                deviceDao.updateLostFlag(sn, isReport);
                                deviceDao.updateFoundFlag(sn, isReport);
                                deviceDao.updateControlEnableFlag(sn, false);
                                EventBus.getInstance().post(
                                        new DeviceStateEvent(sn, 1014, isReport, true));
                                if (isViewAttached()) {
                                    getView().onReportResult(sn, isReport, true);
                                }
                            } else {
                                EventBus.getInstance().post(
                                        new DeviceStateEvent(sn, 1014,
                                                (Boolean) device.isReportMode(), false));
                                if (isViewAttached()) {
                                    getView().onReportResult(sn, device.isReportMode(), false);
                                }
                            }
                        }
                    });
            // Posted right after the request is issued, carrying the requested mode rather than
            // the confirmed one.
            EventBus.getInstance().post(new DeviceStateEvent(sn, 1020, isReport));
        }
    }

    /**
     * Empty implementation of IDeviceFuncView, so a caller can extend it and override only the
     * callbacks it needs.
     */
    public static class DeviceFuncViewAdapter implements IDeviceFuncView {

        @Override
        public void onReportResult(String sn, boolean worksOrReport, boolean result) {
        }

        @Override
        public void onException(Throwable throwable) {

        }

        @Override
        public void showToastMsg(String str) {

        }
    }
}
