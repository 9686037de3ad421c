package com.melnovan.mynt.presenter.iview;

/**
 * Notifies the view of a new avatar URL or a completed logout.
 */
public interface IUserInfoView extends MvpView {

    void onUserAvatarChanged(String url);

    void onLogout();

}
