/*
 * Runs login, registration and a uuid refresh through a UserCloudApi supplied by the caller, and
 * reports results to ILoginRegisterView on the main thread. For every call, errors go first to
 * handleError. Login and registration then also fire their failure callbacks. Success passes a
 * UserCloudApi to the view. Each view call is guarded by a null check, so a result that arrives
 * with no view is dropped.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.presenter.iview.ILoginRegisterView;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class LoginRegisterPresenter extends BasePresenter<ILoginRegisterView> {

    public LoginRegisterPresenter(Context context) {
        super(context);
    }

    public void login(UserCloudApi userCloudApi, String username, String password) {
        // The UserCloudApi emitted by login shadows the argument inside the subscriber, so the
        // view receives the emitted instance, not necessarily the one passed in.
        userCloudApi.login(username, password)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserCloudApi>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // handleError runs before onLoginFail, so the shared error handling has
                        // already happened when the view reacts.
                        handleError(e);
                        if (getView() != null) {
                            getView().onLoginFail();
                        }
                    }

                    @Override
                    public void onNext(UserCloudApi userCloudApi) {
                        handleLogin(userCloudApi);
                    }

                    public void handleLogin(UserCloudApi userCloudApi) {
                        if (getView() != null) {
                            getView().onLoginSuccess(userCloudApi);
                        }
                    }
                });
    }

    /**
     * Works like login, with the invite code sent along and onRegisterSuccess or onRegisterFail as
     * the callbacks.
     */
    public void register(UserCloudApi userCloudApi, String username, String password, String inviteCode) {
        userCloudApi.register(username, password, inviteCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserCloudApi>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                        if (getView() != null) {
                            getView().onRegisterFail();
                        }
                    }

                    @Override
                    public void onNext(UserCloudApi userCloudApi) {
                        handleRegister(userCloudApi);
                    }

                    public void handleRegister(UserCloudApi userCloudApi) {
                        if (getView() != null) {
                            getView().onRegisterSuccess(userCloudApi);
                        }
                    }
                });
    }

    public void loadUserProfile(final UserCloudApi userCloudApi) {
           // subscribeOn(mainThread) starts the updateUuid work on the main thread, and the result
           // is also observed there.
           userCloudApi.updateUuid()
                .subscribeOn(AndroidSchedulers.mainThread())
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
                    public void onNext(JSONObject role) {
                        handleProfile(role);
                    }

                    // The returned JSON is not read. Success is reported as a login with the
                    // userCloudApi argument captured by this method.
                    public void handleProfile(JSONObject role) {
                        if (getView() != null) {
                            getView().onLoginSuccess(userCloudApi);
                        }
                    }
                });
    }
}
