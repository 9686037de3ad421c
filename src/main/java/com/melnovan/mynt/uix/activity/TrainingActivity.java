/*
 * Runs a sequence of training pages for one device, with the page list chosen by the type of the
 * device whose serial arrives in the intent. onCreate shows the first page. Each later page
 * appears when a page calls toNextPage, which takes pages from the front of the list until it is
 * empty and then finishes. The action bar's skip text ends the flow early, and for type 1 devices
 * it opens SIM detection first.
 */
package com.melnovan.mynt.uix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import butterknife.ButterKnife;

import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.fragment.training.DeviceAlarmFragment;
import com.melnovan.mynt.uix.fragment.training.DeviceAlarmRewardFragment;
import com.melnovan.mynt.uix.fragment.training.MapFragment;
import com.melnovan.mynt.uix.fragment.training.MapRewardFragment;
import com.melnovan.mynt.uix.fragment.training.PhoneAlarmFragment;
import com.melnovan.mynt.uix.fragment.training.PhoneAlarmRewardFragment;
import com.melnovan.mynt.uix.fragment.training.gps.GpsMapFragment;
import com.melnovan.mynt.uix.fragment.training.gps.GpsRealTimeFragment;

import java.util.ArrayList;
import java.util.List;

public class TrainingActivity extends ActionBarActivity {

  private static final String TAG = TrainingActivity.class.getSimpleName();

  /**
   * Pages still to show, in order; index 0 is the next one, and every shown page is taken out with
   * remove(0).
   */
  private List<Fragment> mPageFragments;

  private String mDeviceSn;

  private FragmentManager mFragmentManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_frag_container);

    Intent intent = getIntent();
    // Null if the extra is missing; the same serial is passed to each page and to findMTDevice.
    mDeviceSn = intent.getStringExtra("device_sn");

    // Binding View
    ButterKnife.bind(this);

    initView();
  }

  private void initView() {
    mPageFragments = new ArrayList<>();

    // The device type must be 0, 1 or 2: types 0 and 2 get six alarm and map pages, type 1 gets
    // two GPS pages, and any other type leaves the list empty so remove(0) below throws.
    DeviceState device = findMTDevice(mDeviceSn);
    switch (device.getDeviceType()) {
      case 0:
      case 2:
        mPageFragments.add(DeviceAlarmFragment.newInstance(mDeviceSn));
        mPageFragments.add(DeviceAlarmRewardFragment.newInstance(mDeviceSn));
        mPageFragments.add(PhoneAlarmFragment.newInstance(mDeviceSn));
        mPageFragments.add(PhoneAlarmRewardFragment.newInstance(mDeviceSn));
        mPageFragments.add(MapFragment.newInstance(mDeviceSn));
        mPageFragments.add(MapRewardFragment.newInstance(mDeviceSn));
        break;
      case 1: // SIM (GPS) device
        mPageFragments.add(GpsMapFragment.newInstance());
        mPageFragments.add(GpsRealTimeFragment.newInstance(mDeviceSn));
        break;
    }

    mFragmentManager = getSupportFragmentManager();
    // Taking the first page out leaves only pages still ahead in the list; for example, a type 1
    // device has one page left after this.
    mFragmentManager.beginTransaction()
        .add(R.id.frag_container, mPageFragments.remove(0)).commit();
  }

  @Override
  public void onActionBarCreated(View view, Bundle savedInstanceState) {
    super.onActionBarCreated(view, savedInstanceState);

    mBtnLeft.setImageResource(R.drawable.ic_title_back);
    mTextTitle.setText(findString(R.string.EDUCATION_TITLE));
    mTextRight.setText(findString(R.string.EDUCATION_TITLE_SKIP));
    mTextRight.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onActionBarBtnLeftClick(View view) {
    super.onActionBarBtnLeftClick(view);
    finish();
  }

  @Override
  protected void onActionBarTextRightClick(View view) {
    super.onActionBarTextRightClick(view);

    DeviceState device = findMTDevice(mDeviceSn);
    // Only a found type 1 device goes on to SIM detection; every other case just finishes.
    if (device != null && device.getDeviceType() == 1) {
      SimDetectionActivity.toActivity(this, mDeviceSn);
    }
    finish();
  }

  /**
   * Pages call this to hide or show the skip text; GONE also removes its space from the layout.
   */
  public void setTitleRightTextVisible(boolean visible) {
    mTextRight.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setTrainingTitle(String titleText) {
  }

  public void setTrainingTitle(@StringRes int resId) {
  }

  public void setTrainingDescription(String content) {
  }

  public void setTrainingDescription(@StringRes int resId) {
  }

  /**
   * Type 0 leaves five pages after onCreate: five calls show pages two to six and the sixth call
   * finds the list empty and finishes.
   */
  public void toNextPage() {
    if (mPageFragments.size() > 0) {
      mFragmentManager.beginTransaction()
          .setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
          .replace(R.id.frag_container, mPageFragments.remove(0))
          .commit();
    } else {
      finish();
    }
  }
}
