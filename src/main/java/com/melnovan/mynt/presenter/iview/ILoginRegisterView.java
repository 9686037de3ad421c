package com.melnovan.mynt.presenter.iview;

import com.melnovan.mynt.cloud.UserCloudApi;

/**
 * Login and registration results; success passes the UserCloudApi instance, and failure passes
 * nothing.
 */
public interface ILoginRegisterView extends MvpView {

    void onLoginSuccess(UserCloudApi userInfo);

    void onLoginFail();

    void onRegisterSuccess(UserCloudApi userInfo);

    void onRegisterFail();

}
