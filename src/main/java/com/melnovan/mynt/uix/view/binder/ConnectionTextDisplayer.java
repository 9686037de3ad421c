/*
 * Chooses a status line for a TextView from a device's type, online flag, battery, work status,
 * SIM status and last location. Types 0 and 2 go through updateTimeText and type 1 through
 * updateSimStatusText. Views that are not TextViews, and any other type, are left untouched, so
 * they keep their previous text.
 */
package com.melnovan.mynt.uix.view.binder;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.util.TimeUtils;

public class ConnectionTextDisplayer extends DeviceStateDisplayer {

	@Override
	public void updateView(@NonNull DeviceState deviceState, @NonNull View view) {
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			int deviceType = deviceState.getDeviceType();
			switch (deviceType) {
				case 0:
				case 2:
					updateTimeText(deviceState, textView);
					break;

				case 1:
					updateSimStatusText(deviceState, textView);
					break;
			}
		}
	}

	private void updateTimeText(DeviceState state, TextView view) {
		if (state.online) {
			int batteryProgress = state.getBattery();
			// Online with battery at 10 or below shows the low power text in green; 11 and above
			// shows the "now" text.
			if (batteryProgress <= 10) {
				view.setText(LanguageManager.getString(R.string.MYNTSETTING_INFO_LOWPOWER));
				view.setTextColor(Color.GREEN);
			} else {
				// Each branch sets its color as well as its text, because a recycled view may
				// still carry the green from an earlier call.
				view.setTextColor(Color.parseColor("#7fffffff"));
				view.setText(LanguageManager.getString(R.string.DISCONNECT_TIME_NOW));
			}
		} else {
			view.setTextColor(Color.parseColor("#7fffffff"));
			// A zero from getLocationTime, getLatitude or getLongitude shows the updating text
			// instead of a disconnect time.
			if (state.getLocationTime() == 0
				|| state.getLatitude() == 0
				|| state.getLongitude() == 0) {
				view.setText(LanguageManager.getString(R.string.MAP_ADDRESS_UPDATING));
			} else {
				String date = TimeUtils.formatDisconnectTime(state.getLocationTime());
				view.setText(date);
			}
		}
	}

	private void updateSimStatusText(DeviceState state, TextView view) {
		// Work status 12 or 13 is checked before the SIM status, so it wins even when the SIM
		// status is 102, 103 or 105.
		if (state.getWorkStatus() == 12
				|| state.getWorkStatus() == 13) {
			view.setTextColor(MyntApplication.getInstance().getResources().getColor(R.color.gps_offline));
			view.setText(LanguageManager.getString(R.string.SIM_CARD_OFFLINE));
		} else {
			// SIM status 102, 103 and 105 each get their own red message; any other value falls
			// through to the work status and location checks.
			switch (state.getSimStatus()) {
				case 102:
					view.setTextColor(Color.RED);
					view.setText(LanguageManager.getString(R.string.SIM_CARD_EXPIRED));
					break;
				case 103:
					view.setTextColor(Color.RED);
					view.setText(LanguageManager.getString(R.string.SIM_CARD_SUPENDED));
					break;
				case 105:
					view.setTextColor(Color.RED);
					view.setText(LanguageManager.getString(R.string.SIM_CARD_NONE));
					break;
				default:
					// Work status 11 shows the low battery mode text in green ahead of any
					// location text.
					if (state.getWorkStatus() == 11) {
						view.setTextColor(Color.GREEN);
						view.setText(LanguageManager.getString(R.string.LOW_BATTERY_MODE));
					} else {
						view.setTextColor(Color.parseColor("#7fffffff"));
						// Same test as in updateTimeText: a zero time, latitude or longitude shows
						// the updating text instead of a formatted time.
						if (state.getLocationTime() == 0
							|| state.getLatitude() == 0
							|| state.getLongitude() == 0) {
							view.setText(LanguageManager.getString(R.string.MAP_ADDRESS_UPDATING));
						} else {
							String date = TimeUtils.formatDisconnectTime(state.getLocationTime());
							view.setText(date);
						}
					}
					break;
			}
		}
	}

}
