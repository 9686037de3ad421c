/*
 * Hosts RealTimeMapFragment for the serial from "device_sn" and shows in the title bar the
 * real-time status that the fragment reports through three callbacks. The waiting and active
 * phases each run a one-second CountDownTimer that rewrites the status as mm:ss. Starting the
 * active phase cancels the waiting timer, and ending the mode cancels both and restores the black
 * title and status bar. Back and the close icon both open a confirmation dialog that stops the
 * fragment before finishing. The screen is kept on, and onDestroy cancels any remaining timer.
 */
package com.melnovan.mynt.uix.activity.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.base.BaseKillActivity;
import com.melnovan.mynt.uix.fragment.device.RealTimeMapFragment;

public class RealTimeActivity extends BaseKillActivity implements RealTimeMapFragment.OnFragmentInteractionListener {

	@BindView(R.id.cl_title)
	ConstraintLayout mClTitle;

	@BindView(R.id.tv_real_time_status)
	TextView mTextRealTimeStatus;
	private FragmentManager mFragmentManager;
	private String mDeviceSn;
	private CountDownTimer mLeftTimeCounter;
	private CountDownTimer mWaitingTimeCounter;

	public static void toActivity(Activity activity, String sn) {
		Intent intent = new Intent(activity, RealTimeActivity.class);
		intent.putExtra("device_sn", sn);
		activity.startActivity(intent);

		activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setStatusBarColor(getResources().getColor(R.color.app_theme_black));
		setContentView(R.layout.activity_real_time);

		ButterKnife.bind(this);

		mDeviceSn = getIntent().getStringExtra("device_sn");

		mFragmentManager = getSupportFragmentManager();
		// Adds the fragment only on a fresh start; after re-creation the manager restores it under
		// the same tag that showExitTip looks up.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.frag_container, RealTimeMapFragment.newInstance(mDeviceSn), "RealTimeMapFragment");
			fragmentTransaction.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLeftTimeCounter != null) {
			mLeftTimeCounter.cancel();
		}
		if (mWaitingTimeCounter != null) {
			mWaitingTimeCounter.cancel();
		}
	}

	@Override
	public void finish() {
		super.finish();

		// Runs on every exit path that calls finish, including the dialog's confirm button.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
	}

	@OnClick(R.id.iv_real_time_off)
	public void onCloseClicked(View view) {
		showExitTip();
	}

	@Override
	public void onRealTimeModeStart(final int durationMillis) {
		// Cancels the waiting countdown so its ticks cannot overwrite the active-time text.
		if (mWaitingTimeCounter != null) {
			mWaitingTimeCounter.cancel();
		}
		getWindow().setStatusBarColor(getResources().getColor(R.color.title_real_time_on));
		mClTitle.setBackgroundResource(R.color.title_real_time_on);

		// Shows the full time at once; for example 90000 ms is 90 s, shown as 01:30.
		mTextRealTimeStatus.setText(findString(R.string.REALTIME_DIALOG_LOCATION_LEFT_TITLE, formatTime(durationMillis / 1000)));
		// Ticks once per second; onFinish is empty, so the last value stays until
		// onRealTimeModeEnd clears it.
		mLeftTimeCounter = new CountDownTimer(durationMillis, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				mTextRealTimeStatus.setText(findString(R.string.REALTIME_DIALOG_LOCATION_LEFT_TITLE,
						formatTime((int)(millisUntilFinished / 1000))));
			}

			@Override
			public void onFinish() {

			}
		};
		mLeftTimeCounter.start();
	}

	@Override
	public void onRealTimeModeWaiting(int durationMillis) {
		mTextRealTimeStatus.setText(findString(R.string.REALTIME_DIALOG_WAIT_ACTIVE_TITLE,
				formatTime(durationMillis / 1000)));

		// Same countdown pattern as the active phase, using the waiting message.
		mWaitingTimeCounter = new CountDownTimer(durationMillis, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				mTextRealTimeStatus.setText(findString(R.string.REALTIME_DIALOG_WAIT_ACTIVE_TITLE,
						formatTime((int)(millisUntilFinished / 1000))));
			}

			@Override
			public void onFinish() {

			}
		};

		mWaitingTimeCounter.start();
	}

	@Override
	public void onRealTimeModeEnd() {
		// Either timer may never have been created, so each one is checked for null before it is
		// cancelled.
		if (mLeftTimeCounter != null) {
			mLeftTimeCounter.cancel();
		}
		if (mWaitingTimeCounter != null) {
			mWaitingTimeCounter.cancel();
		}
		getWindow().setStatusBarColor(getResources().getColor(R.color.app_theme_black));
		mClTitle.setBackgroundResource(R.color.app_theme_black);
		// Clears the status text once the mode has ended.
		mTextRealTimeStatus.setText("");
	}

	@Override
	public void onBackPressed() {
		showExitTip();
	}

	private void showExitTip() {
		new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
				.setTitle(R.string.REALTIME_DIALOG_EXIT_TITLE)
				.setMessage(R.string.REALTIME_DIALOG_EXIT_MESSAGE)
				.setPositiveButton(R.string.GPS_DIALOG_YES, (dialog, which) -> {
					dialog.dismiss();

					// Found by the tag it was given when it was added; stop runs before finish so
					// the fragment can end the mode.
					RealTimeMapFragment realTimeMapFragment = (RealTimeMapFragment)mFragmentManager.findFragmentByTag("RealTimeMapFragment");
					if (realTimeMapFragment != null) {
						realTimeMapFragment.stop();
					}
					finish();
				})
				.setNegativeButton(R.string.UNITS_CANCEL, (dialog, which) -> {
					dialog.dismiss();
				})
				.create()
				.show();
	}

	// Formats a number of seconds as mm:ss
	private String formatTime(int seconds) {
		// Minutes are not capped at 59 and only values under 10 get a leading zero: 125 gives
		// 02:05, and 3700 gives 61:40.
		int minute = seconds / 60;
		int second = seconds % 60;
		String temp = "";

		if (minute < 10) {
			temp = "0" + minute;
		} else {
			temp = String.valueOf(minute);
		}
		temp += ":";
		if (second < 10) {
			temp += "0" + second;
		} else {
			temp += second;
		}

		return temp;
	}
}
