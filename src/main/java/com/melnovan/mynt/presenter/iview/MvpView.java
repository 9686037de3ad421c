package com.melnovan.mynt.presenter.iview;

/**
 * Base of every view: any presenter can show a toast or pass on an exception.
 */
public interface MvpView {

    void showToastMsg(String msg);

    void onException(Throwable e);

}
