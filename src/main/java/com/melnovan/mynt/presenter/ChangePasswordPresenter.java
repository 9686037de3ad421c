/*
 * Sends a password change through the user cloud API and reports the result to the attached
 * change-password view. The reply is observed on the Android main thread, so the view callbacks
 * run there. Failures go to the inherited handleError, and success calls onChangeSuccess only
 * while a view is still attached.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.presenter.iview.IChangePasswordView;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ChangePasswordPresenter extends BasePresenter<IChangePasswordView> {

    public ChangePasswordPresenter(Context context) {
        super(context);
    }

    /**
     * The caller supplies the API instance. The JSON reply is never read, so any emitted item
     * counts as success.
     */
    public void changePassword(UserCloudApi userApi, String oldPassword, String newPassword) {
        userApi.changePassword(oldPassword, newPassword)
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
                    public void onNext(JSONObject data) {
                        onResult(data);
                    }

                    private void onResult(JSONObject data) {
                        if (isViewAttached()) {
                            getView().onChangeSuccess();
                        }
                    }
                });
    }
}
