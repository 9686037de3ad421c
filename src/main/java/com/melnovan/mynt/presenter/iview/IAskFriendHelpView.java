package com.melnovan.mynt.presenter.iview;

/**
 * Callback for asking a friend for help; success reports the email address used.
 */
public interface IAskFriendHelpView extends MvpView {

    void onShareSuccess(String emailAddress);

}
