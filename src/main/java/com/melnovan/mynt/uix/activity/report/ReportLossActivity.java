/*
 * Shows a confirmation screen for reporting one device as lost, identified by the serial passed in
 * the "device_sn" extra. onCreate fills the texts with the device name, then puts a
 * LocationThumbFragment in the map container and asks it for the device location one second later.
 * The location arrives through onDeviceLocation, which shows the address and time views. The
 * report button hands the serial to DeviceFuncPresenter and closes the screen.
 */
package com.melnovan.mynt.uix.activity.report;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.map.model.Address2;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.DeviceFuncPresenter;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.fragment.map.LocationThumbFragment;
import com.melnovan.mynt.util.TimeUtils;

public class ReportLossActivity extends ActionBarActivity
		implements LocationThumbFragment.FragmentInteractionListener {

	@BindView(R.id.iv_location) ImageView mIvLocationIcon;
	@BindView(R.id.tv_address) TextView mTvAddress;
	@BindView(R.id.tv_time) TextView mTvTime;

	private String mDeviceSn;

	/**
	 * The serial travels as the "device_sn" extra that onCreate reads back, and the open animation
	 * pair mirrors the close pair applied in finish.
	 */
	public static void toActivity(Activity activity, String deviceSn) {
		Intent i = new Intent(activity, ReportLossActivity.class);
		i.putExtra("device_sn", deviceSn);
		activity.startActivity(i);
		activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_report_loss);

		ButterKnife.bind(this);

		// Without an intent, mDeviceSn stays null and that null is passed on to findMTDevice and
		// to the fragment.
		if (getIntent() != null) {
			mDeviceSn = getIntent().getStringExtra("device_sn");
		}

		// This must run after setContentView, because setDeviceInfo looks up views with
		// findViewById.
		setDeviceInfo();

		// A recreated activity gets its fragment back from the saved state.
		LocationThumbFragment restored = (LocationThumbFragment) getSupportFragmentManager()
				.findFragmentByTag(ReportLossActivity.class.getSimpleName());
		LocationThumbFragment locationThumbFragment = restored != null ? restored
				: LocationThumbFragment.newInstance(mDeviceSn);
		// Only a new fragment is added, under the class simple name that the lookup above searches
		// for.
		if (restored == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fl_map_container, locationThumbFragment,
					ReportLossActivity.class.getSimpleName()).commit();
		}

		// Posting on a view's queue with a 1000 ms delay means the request runs on the main thread
		// after the asynchronous commit above has had time to attach the fragment.
		mTvTime.postDelayed(() -> locationThumbFragment.requestDeviceLocation(), 1000);
	}

	@Override
	public void finish() {
		super.finish();
		// Every close path, including the left button and the report button, goes through here and
		// gets the close animation.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
	}

	private void setDeviceInfo() {
		// The device name fills the placeholders in the topic and description strings.
		DeviceState deviceState = findMTDevice(mDeviceSn);
		String deviceTypeName = deviceState.getName();

		TextView tvHint = (TextView) findViewById(R.id.tv_hint);
		tvHint.setText(findString(R.string.NOTI_GUIDE_TOPIC, deviceTypeName));

		tvHint = (TextView) findViewById(R.id.tv_description);
		tvHint.setText(findString(R.string.NOTI_GUIDE_DESC, deviceTypeName));

		tvHint = (TextView) findViewById(R.id.tv_report_tip);
		tvHint.setText(findString(R.string.NOTI_GUIDE_SUBTITLE));

		TextView btnReport = (TextView) findViewById(R.id.btn_report);
		btnReport.setText(findString(R.string.BTN_NOTI_GUIDE_CMF));
	}

	@Override
	public void onActionBarCreated(View actionBarView, Bundle savedInstanceState) {
		super.onActionBarCreated(actionBarView, savedInstanceState);

		mBtnLeft.setImageResource(R.drawable.setting_add_safezone_close_25x25dp);
		mTextTitle.setText(findString(R.string.NOTI_GUIDE_TITLE));
	}

	@Override
	protected void onActionBarBtnLeftClick(View v) {
		super.onActionBarBtnLeftClick(v);
		finish();
	}

	@OnClick(R.id.btn_report)
	public void onReportClicked(View v) {
		DeviceFuncPresenter presenter = new DeviceFuncPresenter(this);
		// The report is only handed to the presenter, and the screen closes at once without
		// waiting for any result.
		presenter.reportDevice(mDeviceSn, true);

		finish();
	}

	@Override
	public void onThumbClicked() {
	}

	@Override
	public void onDeviceLocation(Address2 address) {
		// A null address leaves the icon, address and time views at whatever visibility they had.
		if (address == null) {
			return;
		}

		mIvLocationIcon.setVisibility(View.VISIBLE);
		mTvAddress.setVisibility(View.VISIBLE);
		mTvTime.setVisibility(View.VISIBLE);

		mTvAddress.setText(address.formatAddress());

		// The time comes from the stored device state, not from the address that was passed in.
		DeviceState device = findMTDevice(mDeviceSn);
		mTvTime.setText(TimeUtils.formatDisconnectTime(device.getLocationTime()));
	}
}
