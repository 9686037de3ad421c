/*
 * Requests a shareable help URL for a device from DeviceShareApi and hands it to the attached
 * view. shareHelpRequest sends the device's serial number and cloud id together with a position
 * and a channel, moves delivery to the Android main thread, and reports either the URL through
 * onShareSuccess or the failure through the inherited handleError.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.mynt.cloud.api.DeviceShareApi;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.iview.IAskFriendHelpView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class AskFriendHelpPresenter extends BasePresenter<IAskFriendHelpView> {

    /**
     * Channel values that callers can pass as the channel argument of shareHelpRequest.
     */
    public static final String CHANNEL_LINK = "link";
    public static final String CHANNEL_WECHAT = "wechat";

    private DeviceShareApi cloudApi;

    public AskFriendHelpPresenter(Context context) {
        super(context);
        cloudApi = new DeviceShareApi(context);
    }

    public void shareHelpRequest(DeviceState deviceState, double latitude, double longitude, String channel) {
        Subscriber subscriber = new Subscriber() {
            @Override
            public void onNext(Object o) {
                String url = (String) o;
                handleResult(url);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                handleError(e);
            }

            private void handleResult(String url) {
                // Skipped when the view detached before the response arrived, so a late result is
                // dropped.
                if (isViewAttached()) {
                    getView().onShareSuccess(url);
                }
            }
        };

        cloudApi.createShareUrl(deviceState.getSerialNumber(),
                deviceState.getCloudId(), latitude, longitude, channel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * No-op view implementation, usable where a presenter needs a view that ignores every
     * callback.
     */
    public static class EmptyAskFriendHelpView implements IAskFriendHelpView {
        @Override
        public void onShareSuccess(String url) {

        }

        @Override
        public void onException(Throwable e) {

        }

        @Override
        public void showToastMsg(String msg) {

        }
    }
}
