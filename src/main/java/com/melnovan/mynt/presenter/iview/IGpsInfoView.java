package com.melnovan.mynt.presenter.iview;

import com.melnovan.mynt.model.ActivityInfo;
import com.melnovan.mynt.model.EventCode;

public interface IGpsInfoView extends MvpView {

    void onActivityInfo(ActivityInfo activityInfo);

    void onSimInfo(EventCode sim);

    /**
     * Real-time and free durations are delivered together in a single call.
     */
    void onRealTimeDurationInfo(long realTimeDuration, long freeTimeDuration);

}
