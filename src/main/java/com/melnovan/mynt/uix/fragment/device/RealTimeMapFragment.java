/*
 * Shows a device on a map during a timed real-time tracking session. When the map loads, the
 * session either starts at once or first shows a dialog with the remaining tracking time. start()
 * polls the device location every five seconds on a Timer and arms mStopRunnable on mHandler as a
 * waiting timeout. The first location received swaps that timeout for the session length. Each
 * later fix either moves the device marker or draws a circle around the last accurate fix. The
 * host context must implement OnFragmentInteractionListener, which is told when waiting, running
 * and ending begin.
 */
package com.melnovan.mynt.uix.fragment.device;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.melnovan.map.model.CircleOverlay;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.map.options.MapCircleOptions;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.bean.GpsLocation;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.map.layer.DeviceMapLayer;
import com.melnovan.mynt.persistence.db.dao.DeviceDao;
import com.melnovan.mynt.presenter.GpsFuncPresenter;
import com.melnovan.mynt.presenter.GpsInfoPresenter;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.fragment.map.DeviceMapFragment;
import com.melnovan.mynt.uix.view.widget.BaseView;

import java.util.Timer;
import java.util.TimerTask;

public class RealTimeMapFragment extends DeviceMapFragment {

  /**
   * The serial number is stored under the argument key "device_sn".
   */
  public static RealTimeMapFragment newInstance(String deviceSn) {
    RealTimeMapFragment fragment = new RealTimeMapFragment();
    Bundle bundle = new Bundle();
    bundle.putString("device_sn", deviceSn);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Every millis value passed here is a delay in milliseconds until mStopRunnable fires.
   */
  public interface OnFragmentInteractionListener {
    void onRealTimeModeStart(int millis);
    void onRealTimeModeEnd();
    void onRealTimeModeWaiting(int millis);
  }

  private static final long LOCATION_REQUEST_POLLING_PERIOD = 5000;     //拉取定位的间隔时间
  private static final int BASE_STATION_LOCATION_VALID_DISTANCE_IN_METER = 2500;  //基站定位距离有效范围，大于此值无效

  private GpsFuncPresenter mGpsFuncPresenter;
  private GpsInfoPresenter mGpsInfoPresenter;

  private TimerTask mLocationRequestTimerTask;
  private Timer mLocationRequestTimer;

  /**
   * Session length in milliseconds, 300000 by default. It is lowered only when the server reports
   * less than 300 seconds left.
   */
  private int mDurationInMileSecond = 300000;
  private Handler mHandler = new Handler();

  private GeoPoint mLastAccurateLocation;
  private CircleOverlay mMapCircle;

  private OnFragmentInteractionListener mInteractionListener;

  /**
   * The adapter fields are assigned by field initializers, so they already exist when the
   * presenters attach to them here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mGpsFuncPresenter = new GpsFuncPresenter(getContext());
    mGpsFuncPresenter.attachView(mIGpsFuncAdapter);

    mGpsInfoPresenter = new GpsInfoPresenter(getContext());
    mGpsInfoPresenter.attachView(mIGpsInfoAdapter);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mMapBottomHelper.setFunctionVisible(false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // A non-null timer means start() ran, so stop() also asks the presenter to stop tracking. It
    // runs before detachView().
    if (mLocationRequestTimer != null) {
      stop();
    }
    mGpsFuncPresenter.detachView();
    mGpsInfoPresenter.detachView();

    // Drops any pending mStopRunnable so that no dialog is built after the fragment is destroyed.
    mHandler.removeCallbacksAndMessages(null);

    if (mLastAccurateLocation != null) {
      DeviceDao dao = new DeviceDao();
      // The stored timestamp is in seconds, not milliseconds.
      dao.updateLocation(mSn,
          mLastAccurateLocation.latitude, mLastAccurateLocation.longitude,
          System.currentTimeMillis() / 1000
      );
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails fast at attach time, so later callbacks only need to handle the null that onDetach()
    // sets.
    if (context instanceof OnFragmentInteractionListener) {
      mInteractionListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mInteractionListener = null;
  }

  @Override
  public void onMapLoaded() {
    super.onMapLoaded();

    DeviceState state = findMTDevice(mSn);
    GeoPoint point = getDeviceLocation(state);
    if (point != null) {
      mMapBottomHelper.showLocation(point, findString(R.string.DISCONNECT_TIME_NOW));
    }

    // SIM type 202 starts tracking right away. Any other type first loads the remaining duration,
    // and that dialog's start button calls start().
    if (state.getSimType() == 202) {
      start();
    } else {
      mGpsInfoPresenter.loadRealTimeDuration(mSn);
    }
  }

  private void start() {
    // Re-arming the flag makes a timeout with no location report activation failure rather than a
    // normal end.
    FLAG_WAITING_FIRST_VARIABLE_LOCATION = true;
    mLocationRequestTimer = new Timer();
    mLocationRequestTimerTask = new TimerTask() {
      @Override
      public void run() {
        if (!isActivityFinish(RealTimeMapFragment.this)) {
          mGpsFuncPresenter.uploadLocation(mSn);
        }
      }
    };
    // A delay of 0 sends the first upload request immediately, then one every 5000 ms on the timer
    // thread.
    mLocationRequestTimer.schedule(
        mLocationRequestTimerTask, 0, LOCATION_REQUEST_POLLING_PERIOD);

    DeviceState state = findMTDevice(mSn);
    int value = LossSettings.getFrequencyValue(state.getSelectedMode().getMinimum());
    // Waiting timeout in milliseconds: one minute more than the mode's frequency value. For
    // example, a value of 2 gives (2 + 1) * 60 * 1000 = 180000 ms.
    long startWaitingTick =  (value + 1) * 60 * 1000;
    mHandler.postDelayed(mStopRunnable, startWaitingTick);

    if (mInteractionListener != null) {
      mInteractionListener.onRealTimeModeWaiting((int) startWaitingTick);
    }
  }

  /**
   * A cancelled Timer cannot be rescheduled. That is why start() always creates a new timer and
   * task.
   */
  public void stop() {
    mGpsFuncPresenter.stopTracking(mSn);
    if (mLocationRequestTimerTask != null) {
      mLocationRequestTimerTask.cancel();
    }
    if (mLocationRequestTimer != null) {
      mLocationRequestTimer.cancel();
    }
  }

  /**
   * Set by start() and cleared by that session's first non-null location, which switches
   * mStopRunnable from "not activated" to "finished".
   */
  private boolean FLAG_WAITING_FIRST_VARIABLE_LOCATION = true;
  /**
   * Runs on mHandler's looper either as the waiting timeout or as the session-end timeout,
   * depending on which one onRealTimeLocation left armed.
   */
  private Runnable mStopRunnable = () -> {
    stop();
    // No location arrived before the waiting timeout. The dialog cannot be cancelled and its only
    // button finishes the activity.
    if (FLAG_WAITING_FIRST_VARIABLE_LOCATION) {
      new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert)
          .setTitle("实时模式未开启")
          .setMessage("设备可能处于弱信号环境，此次实时模式未激活成功，请稍后重试。")
          .setPositiveButton(findString(R.string.GPS_DIALOG_YES), (dialog, which) -> {
            dialog.dismiss();
            //finish
            getActivity().finish();
          }).setCancelable(false).create().show();
    } else {
      if (mInteractionListener != null) {
        mInteractionListener.onRealTimeModeEnd();
      }
      new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert)
          .setTitle(findString(R.string.REALTIME_DIALOG_FINISHED_TITLE))
          .setMessage(findString(R.string.REALTIME_DIALOG_FINISHED_MESSAGE))
          .setPositiveButton(findString(R.string.GPS_DIALOG_YES), (dialog, which) -> {
            dialog.dismiss();
            //finish
            getActivity().finish();
          }).setNegativeButton(findString(R.string.REALTIME_DIALOG_FINISHED_AGAIN), (dialog, which) -> {
        dialog.dismiss();
        // Asks for the remaining duration again, which leads back to the duration dialog and from
        // there to start().
        mGpsInfoPresenter.loadRealTimeDuration(mSn);
      }).create().show();
    }
  };

  private GpsInfoPresenter.EmptyGpsInfoView mIGpsInfoAdapter = new GpsInfoPresenter.EmptyGpsInfoView() {
    @Override
    public void onRealTimeDurationInfo(long total, long used) {
      // Values are seconds. For example, total 600 and used 480 leave 120, so the session runs
      // 120000 ms. With 400 left, the 300000 ms default stays.
      int duration = (int) (total - used);
      if (duration < 300) {
        mDurationInMileSecond = duration * 1000;
      }
      // With zero or negative time left, the dialog only offers a button that finishes the
      // activity. Otherwise it shows the whole minutes left, so 90 seconds shows as 1.
      boolean showLeftTime = duration > 0;
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert)
          .setTitle(!showLeftTime ? findString(R.string.REALTIME_DIALOG_NOTIME_TITLE) : findString(R.string.REALTIME_DIALOG_TIMELEFT_TITLE))
          .setMessage(!showLeftTime ? findString(R.string.REALTIME_DIALOG_NOTIME_MESSAGE) : findString(R.string.REALTIME_DIALOG_TIMELEFT_MESSAGE, String.valueOf(duration / 60)))
          .setPositiveButton(!showLeftTime ? findString(R.string.GPS_DIALOG_YES) : findString(R.string.REALTIME_DIALOG_TIMELEFT_START), (dialog, which) -> {
            dialog.dismiss();
            if (!showLeftTime) {
              //finish
              getActivity().finish();
            } else {
              start();
            }
          }).setCancelable(false);
      if (duration > 0) {
        builder.setNegativeButton(findString(R.string.UNITS_CANCEL), (dialog, which) -> {
          dialog.dismiss();
          //finish
          getActivity().finish();
        });
      }
      builder.create().show();
    }
  };

  private GpsFuncPresenter.GpsFuncViewAdapter mIGpsFuncAdapter = new GpsFuncPresenter.GpsFuncViewAdapter() {
    @Override
    public void onRealTimeLocation(@Nullable GpsLocation value) {
      // Null results and results that arrive while the activity is finishing are ignored, so they
      // neither end the waiting phase nor touch the map.
      if (value != null && !BaseFragment.isActivityFinish(RealTimeMapFragment.this)) {
        // Only the first fix of a session gets here. It replaces the waiting timeout with a
        // full-duration timeout.
        if (FLAG_WAITING_FIRST_VARIABLE_LOCATION) {
          FLAG_WAITING_FIRST_VARIABLE_LOCATION = false;
          mHandler.removeCallbacks(mStopRunnable);
          mHandler.postDelayed(mStopRunnable, mDurationInMileSecond);
          if (mInteractionListener != null) {
            mInteractionListener.onRealTimeModeStart(mDurationInMileSecond);
          }
        }

        if (MyntApplication.developMode) {
          showToast("latitude=" + value.latitude + "\n" +
              "longitude=" + value.longitude + "\n" +
              "locationType=" + value.locationType
          );
        }
        GeoPoint point = new GeoPoint(value.latitude, value.longitude);
        // Location types 1 and 3 count as accurate fixes. They move the marker, become the
        // reference point and clear any circle.
        if (value.locationType == 1 || value.locationType == 3) {
          ((DeviceMapLayer) mMapLayer).setMarkerLocation(mSn, point, true);
          mMapBottomHelper.showLocation(point, findString(R.string.DISCONNECT_TIME_NOW));
          mLastAccurateLocation = point;

          if (mMapCircle != null) {
            mMapCircle.remove();
            mMapCircle = null;
          }
        } else if (mLastAccurateLocation != null) {
          float distance = AMapUtils.calculateLineDistance(
              new LatLng(mLastAccurateLocation.latitude, mLastAccurateLocation.longitude),
              new LatLng(point.latitude, point.longitude)
          );
          if (mMapCircle == null) {
            // A new circle is drawn only within 2500 m. Once a circle exists, it is replaced only
            // by a smaller radius: at 800 m, a 500 m fix replaces it, but a 1200 m fix is ignored.
            if (distance <= BASE_STATION_LOCATION_VALID_DISTANCE_IN_METER) {
              addCircle(mLastAccurateLocation, distance);
            }
          } else {
            //只有更精确才刷新
            if (distance < (float) mMapCircle.getRadius()) {
              removeCircle();
              addCircle(mLastAccurateLocation, distance);
            }
          }
        }

      }

    }

    @Override
    public void onException(Throwable e) {
      RealTimeMapFragment.super.onException(e);
    }
  };

  private void addCircle(GeoPoint point, double radius) {
    // A zero radius means the fix matched the accurate point exactly, so no circle is drawn.
    if (point != null && radius != 0) {
      mMapCircle = mMapAgent.getMapWrapper().addCircle(
          new MapCircleOptions()
              .setCenter(point)
              .setRadius(radius)
              .setFillColor(Color.parseColor("#0F000000"))
              .setStrokeColor(Color.parseColor("#C0C0C0"))
              .setStrokeWidth(BaseView.dip2px(getContext(), 2.0F))
      );
    }
  }

  private void removeCircle() {
    // Clearing the field matters because onRealTimeLocation treats null as meaning no circle
    // exists yet.
    if (mMapCircle != null) {
      mMapCircle.remove();
      mMapCircle = null;
    }
  }
}
