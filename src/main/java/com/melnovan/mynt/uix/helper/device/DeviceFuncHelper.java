/*
 * Shows a device's action panel and switches it between three layouts: connected with a ring
 * button, disconnected with reconnect and report-lost buttons, and reported lost with found and
 * ask-help buttons plus a placeholder text. The constructor looks up every view under the parent,
 * fills in localized texts from LanguageManager and routes each click to the DeviceFuncListener.
 * The listener is read at click time, so it may be set afterwards. refreshDevice reads a
 * DeviceState and picks the layout through setState, which also records the state that
 * setRingState depends on.
 */
package com.melnovan.mynt.uix.helper.device;

import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.util.FirmwareUtils;

public class DeviceFuncHelper {

	public static final int STATE_CONNECTED = 1;

	public static final int STATE_DISCONNECTED = 2;

	public static final int STATE_REPORTED = 3;

	public static final int STATE_NOTISWITCH_DELAY = 4;
	public static final int STATE_CANCELSWITCH_DELAY = 5;
	public static final int STATE_REPORT_DISABLED = 6;

	private LinearLayout connectedLayout;

	private LinearLayout ringLayout;
	private ImageView ringIcon;
	private TextView ringText;

	private LinearLayout disconnectedLayout;

	private Button reconnectButton;

	private Button reportLostButton;

	private LinearLayout reportLayout;

	private Button foundButton;

	private Button askHelpButton;
	private TextView askHelpPlaceholder;

	/**
	 * Last value passed to setState, or -1 before any call; setRingState only acts while this is
	 * STATE_CONNECTED.
	 */
	private int state = -1;

	private DeviceFuncListener listener;

	public DeviceFuncHelper(View parent) {
		// Starts in the connected layout.
		this(parent, STATE_CONNECTED);
	}

	public DeviceFuncHelper(View parent, int state) {
		connectedLayout = ButterKnife.findById(parent, R.id.ll_connected);

		ringLayout = ButterKnife.findById(parent, R.id.btn_ring);
		ringLayout.setOnClickListener(v -> {
			if (listener != null) {
				listener.onRingClick(v);
			}
		});
		ringIcon = ButterKnife.findById(parent, R.id.iv_ring);
		ringText = ButterKnife.findById(parent, R.id.tv_ring);
		ringText.setText(LanguageManager.getString(R.string.RING_IT));

		disconnectedLayout = ButterKnife.findById(parent, R.id.ll_disconnect);
		reconnectButton = ButterKnife.findById(parent, R.id.btn_reconnect);
		reconnectButton.setText(LanguageManager.getString(R.string.RECONNECT));
		reconnectButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onReconnectClick(v);
			}
		});
		reportLostButton = ButterKnife.findById(parent, R.id.btn_report_lost);
		reportLostButton
			.setText(LanguageManager.getString(R.string.REPORT_LOST));
		reportLostButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onReportClick(v);
			}
		});

		reportLayout = ButterKnife.findById(parent, R.id.ll_report);
		foundButton = ButterKnife.findById(parent, R.id.btn_found);
		foundButton.setText(LanguageManager.getString(R.string.CANCEL_LOST_REPORT));
		foundButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onFoundClick(v);
			}
		});

		askHelpButton = ButterKnife.findById(parent, R.id.btn_ask_help);
		askHelpButton.setText(LanguageManager.getString(R.string.SHARE_ASK_FRIEND));
		askHelpButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onAskHelpClick(v);
			}
		});

		askHelpPlaceholder = ButterKnife.findById(parent, R.id.tv_ask_help_placeholder);
		askHelpPlaceholder
			.setText(LanguageManager.getString(R.string.SHARE_PLACEHOLDER));

		// With -1 the layouts keep their inflated visibility and state stays -1, so setRingState
		// does nothing until a state is set.
		if (state != -1) {
			setState(state);
		}
	}

	public void setDeviceFuncListener(DeviceFuncListener listener) {
		this.listener = listener;
	}

	/**
	 * An empty or null id does nothing. So does an id with no device in DeviceRegistry, since
	 * refreshDevice ignores null.
	 */
	public void refreshByDeviceId(String deviceId) {
		if (!TextUtils.isEmpty(deviceId)) {
			DeviceState device = DeviceRegistry.getInstance().getDevice(
				deviceId);
			refreshDevice(device);
		}
	}

	/**
	 * A null device leaves every view unchanged.
	 */
	public void refreshDevice(DeviceState device) {
		if (device != null) {

			// setState must run before setRingState here, because setRingState only updates the
			// ring button once state is STATE_CONNECTED. The ring button is clickable only while
			// the device is online.
			if (FirmwareUtils.isEnabled(device)) {
				ringLayout.setEnabled(device.online);
				setState(STATE_CONNECTED);
				setRingState(device.initialized);
			} else {
				// A connecting device keeps the current layout but greys out the report-lost
				// button; a later STATE_DISCONNECTED enables it again.
				if (device.connecting) {
					setState(STATE_REPORT_DISABLED);
				} else if (device.isReportMode()) {
					setState(STATE_REPORTED);
				} else {
					// When isSupportedModeOne is true the reconnect button is hidden, and
					// setReconnectVisible then also enlarges the report-lost button.
					boolean isSmoI = DeviceRegistry.getInstance()
						.isSupportedModeOne(device);
					setReconnectVisible(!isSmoI);
					setState(STATE_DISCONNECTED);

				}

			}

		}
	}

	/**
	 * The three layout states only move views between VISIBLE and GONE, so a view left INVISIBLE
	 * is not touched. The two delay states and STATE_REPORT_DISABLED only change one button's text
	 * or enabled flag and leave the layouts as they are. An unknown value matches no case but is
	 * still stored.
	 */
	public void setState(int state) {
		switch (state) {
			case STATE_CONNECTED:
				if (connectedLayout.getVisibility() == View.GONE) {
					connectedLayout.setVisibility(View.VISIBLE);
				}
				if (disconnectedLayout.getVisibility() == View.VISIBLE) {
					disconnectedLayout.setVisibility(View.GONE);
				}
				if (reportLayout.getVisibility() == View.VISIBLE) {
					reportLayout.setVisibility(View.GONE);
				}
				if (askHelpPlaceholder.getVisibility() == View.VISIBLE) {
					askHelpPlaceholder.setVisibility(View.GONE);
				}
				break;

			case STATE_NOTISWITCH_DELAY:
				reportLostButton.setText(LanguageManager.getString(R.string.LBL_NOTISWITCH_DELAY));
				break;
			case STATE_CANCELSWITCH_DELAY:
				foundButton.setText(LanguageManager.getString(R.string.LBL_CANCELSWITCH_DELAY));
				break;
			case STATE_REPORT_DISABLED:
				reportLostButton.setEnabled(false);
				break;

			case STATE_DISCONNECTED:
				if (connectedLayout.getVisibility() == View.VISIBLE) {
					connectedLayout.setVisibility(View.GONE);
				}
				if (disconnectedLayout.getVisibility() == View.GONE) {
					disconnectedLayout.setVisibility(View.VISIBLE);
				}
				if (reportLayout.getVisibility() == View.VISIBLE) {
					reportLayout.setVisibility(View.GONE);
				}
				if (askHelpPlaceholder.getVisibility() == View.VISIBLE) {
					askHelpPlaceholder.setVisibility(View.GONE);
				}
				// Resets the text and enabled flag that STATE_NOTISWITCH_DELAY and
				// STATE_REPORT_DISABLED may have changed.
				reportLostButton
					.setText(LanguageManager.getString(R.string.REPORT_LOST));
				reportLostButton.setEnabled(true);
				break;

			case STATE_REPORTED:
				if (connectedLayout.getVisibility() == View.VISIBLE) {
					connectedLayout.setVisibility(View.GONE);
				}
				if (disconnectedLayout.getVisibility() == View.VISIBLE) {
					disconnectedLayout.setVisibility(View.GONE);
				}
				if (reportLayout.getVisibility() == View.GONE) {
					reportLayout.setVisibility(View.VISIBLE);
				}
				if (askHelpPlaceholder.getVisibility() == View.GONE) {
					askHelpPlaceholder.setVisibility(View.VISIBLE);
				}
				// Undoes the text set by STATE_CANCELSWITCH_DELAY.
				foundButton.setText(LanguageManager.getString(R.string.CANCEL_LOST_REPORT));
				break;

		}
		this.state = state;
	}

	/**
	 * True shows the green background with the done text and hides the ring icon. False shows the
	 * blue background, the icon and the ring-it text.
	 */
	public void setRingState(boolean initialized) {
		if (state == STATE_CONNECTED) {
			ringLayout.setBackgroundResource(initialized
				? R.drawable.app_button_green_background
				: R.drawable.app_button_blue_background);
			ringIcon.setVisibility(initialized ? View.GONE : View.VISIBLE);
			ringText
				.setText(initialized ? LanguageManager.getString(R.string.RING_DONE)
					: LanguageManager.getString(R.string.RING_IT));

		}
	}

	public void setRingVisible(boolean visible) {
		if ((visible && ringLayout.getVisibility() == View.GONE)
			|| (!visible && ringLayout.getVisibility() == View.VISIBLE)) {
			ringLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setReconnectVisible(boolean visible) {
		if ((visible && reconnectButton.getVisibility() == View.GONE)
			|| (!visible && reconnectButton.getVisibility() == View.VISIBLE)) {
			reconnectButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		// With reconnect showing, the report-lost button gets a height of dip2px(30) and 12sp
		// text. When it is alone it gets dip2px(45) and 17sp. Without layout params its size is
		// left as it is.
		ViewGroup.LayoutParams params = reportLostButton.getLayoutParams();
		if (params != null) {
			params.height = (int) BaseView.dip2px(
				MyntApplication.getInstance(), visible ? 30 : 45);
			reportLostButton.setTextSize(visible ? 12 : 17);
		}
	}

	public interface DeviceFuncListener {
		void onRingClick(View v);

		void onReconnectClick(View v);

		void onReportClick(View v);

		void onFoundClick(View v);

		void onAskHelpClick(View v);
	}

	/**
	 * Covers all five clickable controls, whichever layout is showing.
	 */
	public void setEnabled(boolean enabled) {
		ringLayout.setEnabled(enabled);
		reconnectButton.setEnabled(enabled);
		reportLostButton.setEnabled(enabled);
		foundButton.setEnabled(enabled);
		askHelpButton.setEnabled(enabled);
	}

	/**
	 * The found button and the ring text keep their own colors.
	 */
	public void setTextColor(@ColorInt int color) {
		askHelpPlaceholder.setTextColor(color);
		reconnectButton.setTextColor(color);
		reportLostButton.setTextColor(color);
		askHelpButton.setTextColor(color);
	}
}
