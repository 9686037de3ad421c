package com.melnovan.mynt.presenter.iview;

/**
 * Result of a forgotten-account request; failure carries an error code and message.
 */
public interface IForgetAccountView extends MvpView {

    void onForgetSuccess();

    void onForgetFail(int code, String msg);

}
