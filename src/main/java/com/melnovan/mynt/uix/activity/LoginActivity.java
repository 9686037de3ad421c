/*
 * Entry screen offering sign-up and log-in; both buttons open MelnovanAccountActivity for a result
 * and pass a viewType extra, and a separate image plays a video. When it is launched with
 * ARG_ACTION set to LOGIN_OTHER, it shows a notice popup after one second. It finishes once the
 * account screen returns RESULT_OK.
 */
package com.melnovan.mynt.uix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.R;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The ARG_ACTION value that triggers the delayed popup in onCreate.
	 */
	public static final int LOGIN_OTHER = 1;

	/**
	 * The request code for the account screen, checked again in onActivityResult.
	 */
	private final int REQUEST_ACCOUNT = 10;

	@BindView(R.id.btn_signup)
	Button mBtnSignup;
	@BindView(R.id.btn_login)
	Button mBtnLogin;

	public static String ARG_SYNC_DEVICE_SWITCH = "sync_device_switch";
	public static String ARG_ACTION = "arg_login_action";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ButterKnife.bind(this);

		TextView tvIntro = (TextView) findViewById(R.id.tv_intro);
		tvIntro.setText(findString(R.string.INTRO_LOGIN_HINT));
		mBtnSignup.setText(findString(R.string.REGISTER));
		mBtnLogin.setText(findString(R.string.LOGIN));
		mBtnSignup.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);

		if (getIntent().getExtras() != null) {
			// getInt returns 0 when the key is absent, so only an explicit LOGIN_OTHER shows the
			// popup.
			int action = getIntent().getExtras().getInt(ARG_ACTION);
			if (action == LOGIN_OTHER) {
				// A Handler created on the UI thread runs the popup on that thread 1000 ms later.
				new Handler().postDelayed(() -> showLoginOtherDeviceDialog(), 1000);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A canceled result leaves this screen open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_ACCOUNT:
					finish();
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// One intent serves both buttons; viewType is 1 for sign-up and 0 for log-in.
		Intent intent = new Intent(this, MelnovanAccountActivity.class);
		switch (v.getId()) {
			case R.id.btn_signup:
				intent.putExtra("viewType", 1);
				break;
			case R.id.btn_login:
				intent.putExtra("viewType", 0);
				break;
		}
		// CLEAR_TOP together with SINGLE_TOP reuses an existing account screen in the task instead
		// of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_ACCOUNT);
	}

	@OnClick(R.id.iv_play_video)
	public void playVideo() {
		Intent intent = new Intent(this, VideoActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	private void showLoginOtherDeviceDialog() {
		new MyntReminderPopWin(this)
				.setTitle(R.string.LOGOUT_VERIFY_TITLE)
				.setMsg(R.string.LOGOUT_VERIFY_MESSAGE)
				.setConfirmButton(R.string.ADD_OK, (window, view) -> {
					// The confirm button only dismisses the popup.
					window.dismiss();
		})
		.build().showAtWindowBottom();
	}
}
