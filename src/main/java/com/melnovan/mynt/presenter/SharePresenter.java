/*
 * Manages device sharing with other accounts through DeviceServiceApi: sending a share, listing
 * current shares, searching users, and changing or removing a share. Every request is observed on
 * the Android main thread and reports to the view only if one is still attached. Share, update and
 * delete failures run handleError and then a matching fail callback, so the view may also get
 * onException or a toast. Listing and searching report errors only through handleError.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.melnovan.mynt.cloud.api.DeviceServiceApi;
import com.melnovan.mynt.cloud.api.bean.ShareInfo;
import com.melnovan.mynt.cloud.api.bean.SyncRecord;
import com.melnovan.mynt.presenter.iview.IShareView;

import java.util.List;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SharePresenter extends BasePresenter<IShareView> {

    private DeviceServiceApi shareApi;

    public SharePresenter(Context context) {
        super(context);
        shareApi = new DeviceServiceApi(context);
    }

    /**
     * The single receiver account is wrapped in a one-element array for the API; mode is passed
     * through unchanged.
     */
    public void shareToFriend(final String deviceId, String receiverAccount, int mode) {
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
                // Runs after handleError, so the view first gets onException or the network toast
                // and then the fail callback.
                if (isViewAttached()) {
                    getView().onShareToFriendFail();
                }
            }

            // The response body is not checked; any emitted item counts as success.
            private void handleResult(JSONObject jsonObject) {
                if (isViewAttached()) {
                    getView().onShareToFriendSuccess();
                }
            }
        };

        // The returned subscription is not kept, so detachView does not cancel it; the
        // isViewAttached checks are what stop late callbacks reaching a view that has gone.
        shareApi.shareDevice(deviceId, new String[]{receiverAccount}, mode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void loadShareFriends(String deviceId) {
        // An empty device id sends no request and triggers no callback.
        if (!TextUtils.isEmpty(deviceId)) {

            Subscriber subscriber = new Subscriber() {
                @Override
                public void onNext(Object o) {
                    // The unchecked cast assumes listFriendShares emits a List of SyncRecord.
                    List<SyncRecord> records = (List<SyncRecord>) o;
                    handleResult(records);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    handleError(e);
                }

                private void handleResult(List<SyncRecord> records) {
                    if (isViewAttached()) {
                        getView().onShareFriendLoad(records);
                    }
                }
            };

            shareApi.listFriendShares(deviceId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        }
    }

    /**
     * The keyword is passed as given, with no empty check, unlike loadShareFriends.
     */
    public void searchFriends(String keyword) {
        Subscriber subscriber = new Subscriber() {
            @Override
            public void onNext(Object o) {
                List<ShareInfo> list = (List<ShareInfo>) o;
                handleResult(list);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                handleError(e);
            }

            private void handleResult(List<ShareInfo> list) {
                if (isViewAttached()) {
                    getView().onSearchResult(list);
                }
            }
        };

        shareApi.searchUsers(keyword)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Changes the mode of the share identified by shareId on the device; success and failure each
     * reach one view callback.
     */
    public void updateShare(String deviceId, long shareId, int mode) {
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
                // Same order as in shareToFriend: handleError first, then onShareUpdateFail.
                handleError(e);
                if (isViewAttached()) {
                    getView().onShareUpdateFail();
                }
            }

            private void handleResult(JSONObject jsonObject) {
                if (isViewAttached()) {
                    getView().onShareUpdateSuccess();
                }
            }
        };

        shareApi.updateFriendShare(deviceId, shareId, mode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Removes the share identified by shareId; as in updateShare, the response content is ignored
     * and only the emission matters.
     */
    public void deleteShare(String deviceId, long shareId) {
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
                if (isViewAttached()) {
                    getView().onShareDeleteFail();
                }
            }

            private void handleResult(JSONObject jsonObject) {
                if (isViewAttached()) {
                    getView().onShareDeleteSuccess();
                }
            }
        };

        shareApi.deleteFriendShare(deviceId, shareId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * No-op IShareView, usable where a view must be supplied but its callbacks should be ignored.
     */
    public static class EmptyShareView implements IShareView {

        @Override
        public void onShareToFriendSuccess() {

        }

        @Override
        public void onShareToFriendFail() {

        }

        @Override
        public void onShareUpdateSuccess() {

        }

        @Override
        public void onShareUpdateFail() {

        }

        @Override
        public void onShareDeleteSuccess() {

        }

        @Override
        public void onShareDeleteFail() {

        }

        @Override
        public void onShareFriendLoad(List<SyncRecord> records) {

        }

        @Override
        public void onSearchResult(List<ShareInfo> list) {

        }

        @Override
        public void onException(Throwable throwable) {

        }

        @Override
        public void showToastMsg(String msg) {

        }
    }
}
