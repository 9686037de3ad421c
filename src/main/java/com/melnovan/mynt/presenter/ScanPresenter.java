/*
 * Asks the cloud to bind a scanned device by serial number and, on success, tells the attached
 * view that it may connect to that device. The response body is not examined, and failures go
 * through handleError.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.mynt.cloud.api.DeviceApi;
import com.melnovan.mynt.presenter.iview.IScanView;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ScanPresenter extends BasePresenter<IScanView> {

    private DeviceApi cloudApi;

    public ScanPresenter(Context context) {
        super(context);
        cloudApi = new DeviceApi(context);
    }

    public void requestConnect(final String sn) {
        Subscriber subscriber = new Subscriber() {
            @Override
            public void onNext(Object o) {
                JSONObject jsonObject = (JSONObject) o;
                handleResult(jsonObject);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                handleError(e);
            }

            private void handleResult(JSONObject jsonObject) {
                if (isViewAttached()) {
                    // The serial number captured from the call is reported, not a value read from
                    // the response.
                    getView().onAllowConnect(sn);
                }
            }
        };

        cloudApi.bindDevice(sn)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Adds nothing to the base behaviour; the view is cleared and subscriptions cancelled there.
     */
    @Override
    public void detachView() {
        super.detachView();
    }
}
