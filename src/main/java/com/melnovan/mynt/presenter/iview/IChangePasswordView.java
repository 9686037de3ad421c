package com.melnovan.mynt.presenter.iview;

/**
 * Receives the outcome of a password change, with a message on failure.
 */
public interface IChangePasswordView extends MvpView {

    void onChangeSuccess();

    void onChangeFail(String msg);

}
