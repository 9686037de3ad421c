package com.melnovan.mynt.presenter.iview;

public interface IMainListView extends MvpView{

    /**
     * Asks the view to refresh the device list it shows.
     */
    void onRefreshDevices();

}
