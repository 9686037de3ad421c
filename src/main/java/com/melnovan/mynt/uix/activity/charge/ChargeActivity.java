/*
 * Hosts a three-screen charge flow in one container, moving from a profile screen to a confirm
 * screen to a payment result screen. The fragments call back into this activity, and each callback
 * swaps the screen with a fragment replace transaction. mCurrentFragmentIndex records which screen
 * is showing and survives recreation through the saved bundle. It also decides what back does:
 * finish on the profile screen, otherwise return to the profile. The move to the result screen
 * runs one second later through a Handler runnable, which onPause cancels, onResume posts again
 * and a return to the profile drops.
 */
package com.melnovan.mynt.uix.activity.charge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.bean.PayInfo;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.fragment.charge.ChargeConfirmFragment;
import com.melnovan.mynt.uix.fragment.charge.ChargeProfileFragment;
import com.melnovan.mynt.uix.fragment.charge.PayResultFragment;

public class ChargeActivity extends ActionBarActivity implements
    ChargeConfirmFragment.OnFragmentInteractionListener,
    ChargeProfileFragment.OnFragmentInteractionListener,
    PayResultFragment.OnFragmentInteractionListener {

  /**
   * Values kept in mCurrentFragmentIndex and written to the saved-state bundle under
   * KEY_CURRENT_FRAGMENT_INDEX.
   */
  private final int FRAGMENT_INDEX_CHARGE_PROFILE = 0;
  private final int FRAGMENT_INDEX_CHARGE_CONFIRM = 1;
  private final int FRAGMENT_INDEX_PAY_RESULT = 2;
  /**
   * 显示 {@link ChargeProfileFragment}
   * {@link ChargeConfirmFragment}
   * {@link PayResultFragment}
   */
  private int mCurrentFragmentIndex;

  private FragmentManager mFragmentManager;

  private static final String KEY_CURRENT_FRAGMENT_INDEX = "current_fragment_index";

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the activity, the
   * main thread, so posted runnables can touch views.
   */
  private final Handler mHandler = new Handler();

  /**
   * Delayed swap to the result screen, null when none is waiting
   */
  private Runnable mPendingPayResult;

  /**
   * 所需设备的识别号
   */
  private String mDeviceSn;

  /**
   * @param deviceSn 设备的识别号
   */
  public static void toActivity(Activity from, String deviceSn) {
    // The serial number travels as the "device_sn" extra that onCreate reads back.
    Intent intent = new Intent(from, ChargeActivity.class);
    intent.putExtra("device_sn", deviceSn);
    from.startActivity(intent);
    from.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_frag_container);

    // Null if the activity was started without the extra; it is passed unchanged to every
    // ChargeProfileFragment this activity creates.
    mDeviceSn = getIntent().getStringExtra("device_sn");

    mFragmentManager = getSupportFragmentManager();
    // Only a first creation adds the profile fragment. After recreation the fragment manager
    // restores the shown fragment itself, so only the index is read back, with the profile as
    // default.
    if (savedInstanceState == null) {
      mFragmentManager
          .beginTransaction()
          .add(R.id.frag_container, ChargeProfileFragment.newInstance(mDeviceSn),
              ChargeProfileFragment.class.getSimpleName())
          .commit();
      mCurrentFragmentIndex = FRAGMENT_INDEX_CHARGE_PROFILE;
    } else {
      mCurrentFragmentIndex = savedInstanceState.getInt(KEY_CURRENT_FRAGMENT_INDEX,
          FRAGMENT_INDEX_CHARGE_PROFILE);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_CURRENT_FRAGMENT_INDEX, mCurrentFragmentIndex);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mPendingPayResult != null) {
      // A result that came in while paused was already posted; post it only once.
      mHandler.removeCallbacks(mPendingPayResult);
      // The one-second delay starts again from zero on every resume.
      mHandler.postDelayed(mPendingPayResult, 1000);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops a waiting swap while paused. mPendingPayResult stays set so onResume can post it
    // again.
    mHandler.removeCallbacks(mPendingPayResult);
  }

  @Override
  public void onActionBarCreated(View actionbar, Bundle savedInstanceState) {
    super.onActionBarCreated(actionbar, savedInstanceState);

    mBtnLeft.setImageResource(R.drawable.ic_title_back);
    mTextTitle.setText(findString(R.string.GPS_CHARGE_TITLE));
    mTextRight.setText(findString(R.string.GPS_CHARGE_HISTORY));
    mTextRight.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onActionBarBtnLeftClick(View v) {
    super.onActionBarBtnLeftClick(v);

    onBackPressed();
  }

  @Override
  protected void onActionBarTextRightClick(View v) {
    super.onActionBarTextRightClick(v);

    startActivity(new Intent(this, OrderListActivity.class));
  }

  @Override
  public void toChargeConfirmFragment(PayInfo nonPayOrder) {
    // The history link is hidden while confirming; backToChargeProfileFragment shows it again.
    mTextRight.setVisibility(View.GONE);
    mFragmentManager
        .beginTransaction()
        .setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
        .replace(R.id.frag_container, ChargeConfirmFragment.newInstance(nonPayOrder),
            ChargeConfirmFragment.class.getSimpleName())
        .commit();
    mCurrentFragmentIndex = FRAGMENT_INDEX_CHARGE_CONFIRM;
  }

  @Override
  public void toPayResultFragment(PayInfo payInfo) {
    mTextTitle.setText("支付结果");
    // The title and the hidden back button change at once, while the screen itself changes one
    // second later.
    mBtnLeft.setVisibility(View.GONE);
    mPendingPayResult = () -> {
      // After the state is saved the swap waits for onResume, which posts it again.
      if (mFragmentManager.isStateSaved()) {
        return;
      }
      // Cleared before the commit so a later onResume does not post a swap that has already
      // happened.
      mPendingPayResult = null;
      mFragmentManager
          .beginTransaction()
          .setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
          .replace(R.id.frag_container, PayResultFragment.newInstance(payInfo),
              PayResultFragment.class.getSimpleName())
          .commit();
      mCurrentFragmentIndex = FRAGMENT_INDEX_PAY_RESULT;
    };
    // For example, a call at time t replaces the screen at t + 1000 ms unless onPause runs first.
    mHandler.postDelayed(mPendingPayResult, 1000);
  }

  @Override
  public void backToChargeProfileFragment() {
    // Cancels a result swap that is still waiting, so it cannot replace the profile screen after
    // the user has gone back.
    mHandler.removeCallbacks(mPendingPayResult);
    mPendingPayResult = null;
    mTextTitle.setText(findString(R.string.GPS_CHARGE_TITLE));
    mTextRight.setVisibility(View.VISIBLE);
    mBtnLeft.setVisibility(View.VISIBLE);
    mFragmentManager
        .beginTransaction()
        .setCustomAnimations(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right)
        .replace(R.id.frag_container, ChargeProfileFragment.newInstance(mDeviceSn),
            ChargeProfileFragment.class.getSimpleName())
        .commit();
    mCurrentFragmentIndex = FRAGMENT_INDEX_CHARGE_PROFILE;
  }

  @Override
  public void onBackPressed() {
    // The profile screen is the root, so back leaves the activity there; from the other two
    // screens back rebuilds the profile screen instead of popping a back stack.
    if (mCurrentFragmentIndex == FRAGMENT_INDEX_CHARGE_PROFILE) {
      finish();
    } else if (mCurrentFragmentIndex == FRAGMENT_INDEX_CHARGE_CONFIRM
        || mCurrentFragmentIndex == FRAGMENT_INDEX_PAY_RESULT) {
      backToChargeProfileFragment();
    }
  }
}
