package com.melnovan.mynt.presenter.iview;

/**
 * Success callbacks for removing a device and for WX authorization.
 */
public interface IDeviceInfoView extends MvpView {

    void onRemoveSuccess();

    void onAuthorizeWXSuccess();

}
