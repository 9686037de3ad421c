/*
 * Requests a password reset for the given email and reports success or failure to the attached
 * forget-account view. Results are observed on the main thread, so the view is called there.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;

import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.presenter.iview.IForgetAccountView;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ForgetAccountPresenter extends BasePresenter<IForgetAccountView> {

    public ForgetAccountPresenter(Context context) {
        super(context);
    }

    public void forgetAccount(UserCloudApi cloudApi, String email) {
        cloudApi.forgotPassword(email)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors go both to the shared handleError and to onForgetFail. A
                        // CloudException with code 12 gives (12, message), while any other
                        // throwable gives (-1, message).
                        handleError(e);
                        if (getView() != null) {
                            getView().onForgetFail(e instanceof CloudException
                                    ? ((CloudException) e).getErrorCode() : -1, e.getMessage());
                        }
                    }

                    @Override
                    public void onNext(JSONObject result) {
                        handleResult(result);
                    }

                    // The JSON body is not read; any emitted result counts as success.
                    private void handleResult(JSONObject result) {
                        if (getView() != null) {
                            getView().onForgetSuccess();
                        }
                    }
                });
    }
}
