/*
 * Changes the signed-in user's avatar and signs the user out, through the current user object from
 * MyntApplication and the given UserCloudApi. Local state changes only after the cloud call
 * succeeds: the stored avatar is updated from the response, and logout clears sign-in state, user
 * preferences, the wallet and, shortly after, the device table. Results reach the attached view on
 * the main thread.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.persistence.db.dao.DeviceDao;
import com.melnovan.mynt.presenter.iview.IUserInfoView;
import com.melnovan.wallet.WalletUtils;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class UserInfoPresenter extends BasePresenter<IUserInfoView> {

    private DeviceDao deviceDao = new DeviceDao();

    public UserInfoPresenter(Context context) {
        super(context);
    }

    public void updateAvatar(String path) {
        // An empty path means removing the avatar; any other path is uploaded as the new avatar.
        if (TextUtils.isEmpty(path)) {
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
                    // A missing "ret" reads as -1, so only an explicit 0 clears the stored avatar
                    // and notifies the view; other codes do nothing.
                    int errCode = jsonObject.optInt("ret", -1);
                    if (errCode == 0) {
                        MyntApplication.getCurrentUser().getUserPrefs().setAvatar("");
                        if (isViewAttached()) {
                            getView().onUserAvatarChanged("");
                        }
                    }
                }
            };

            MyntApplication.getCurrentUser().deleteAvatar()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        } else {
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
                    // The emitted URL is stored in the user preferences before the view hears
                    // about it, even when no view is attached.
                    MyntApplication.getCurrentUser().getUserPrefs().setAvatar(url);
                    if (isViewAttached()) {
                        getView().onUserAvatarChanged(url);
                    }
                }
            };

            MyntApplication.getCurrentUser().uploadAvatar(path)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        }
    }

    /**
     * Nothing local is cleared unless the server logout emits a result; on error only handleError
     * runs and the user stays signed in locally.
     */
    public void logout(final UserCloudApi user) {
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
                // Runs for any emitted item; the response content is not checked.
                user.setSignedIn(false);
                user.getUserPrefs().clear();
                WalletUtils.clearWallet(MyntApplication.getInstance());
                // The Handler binds to the main thread because results are observed there, and the
                // device table is cleared 500 ms later, after onLogout has already been called.
                new Handler().postDelayed(() -> deviceDao.clearAll(), 500);

                if (isViewAttached()) {
                    getView().onLogout();
                }
            }
        };
        user.logout()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * No-op IUserInfoView for callers that need a view that ignores every callback.
     */
    public static class EmptyUserInfoView implements IUserInfoView {
        @Override
        public void onUserAvatarChanged(String path) {

        }

        @Override
        public void onLogout() {

        }

        @Override
        public void onException(Throwable e) {

        }

        @Override
        public void showToastMsg(String msg) {

        }
    }
}
