package com.melnovan.mynt.presenter.iview;

import android.content.Intent;

/**
 * Either opens customer service with the given intent, or reports the failure code and message.
 */
public interface ICustomServiceView extends MvpView {

    void toCustomServiceActivity(Intent params);

    void requestServiceFail(int retcode, String message);

}
