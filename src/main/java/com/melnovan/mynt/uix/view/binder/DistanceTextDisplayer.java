/*
 * Fills a TextView with a distance label or an address for a device. Types 0 and 2 branch on the
 * UI state, while other types always show an address. Addresses come first from AddressDao, and on
 * a miss an AddressLookupTask resolves them in the background; its onPostExecute saves the result
 * and writes it into the same view captured when the lookup started.
 */
package com.melnovan.mynt.uix.view.binder;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.melnovan.map.AddressLookupTask;
import com.melnovan.map.model.Address2;
import com.melnovan.map.model.GeoPoint;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.MyntUiState;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.persistence.db.dao.AddressDao;

public class DistanceTextDisplayer extends DeviceStateDisplayer {

	@Override
	public void updateView(@NonNull final DeviceState deviceState, final @NonNull View view) {
		if (view instanceof TextView) {
			int deviceType = deviceState.getDeviceType();
			// Any type other than 0 or 2 goes to the address branch below, regardless of UI state.
			if (deviceType == 0 || deviceType == 2) {
				MyntUiState state = deviceState.getUiState();
				switch (state) {
					case ONLINE:
						// ONLINE shows a signal-strength label from rssi instead of an address.
						setDistanceLabel((TextView) view, deviceState);
						break;

					case OFFLINE: // same to REPORT
					case REPORT:
						double latitude = deviceState.getLatitude();
						double longitude = deviceState.getLongitude();
						// A zero latitude or longitude is taken as no position, so no lookup is
						// made and the disconnected text is shown.
						if (latitude != 0 && longitude != 0) {
							AddressDao addressDao = new AddressDao();
							Address2 address = addressDao.findAddress(latitude, longitude);
							// On a cache miss the disconnected text is shown at once, so the view
							// is not left empty while the lookup runs.
							if (address == null) {
								((TextView) view).setText(LanguageManager
										.getString(R.string.DISTANCE_TYPE_DISCONNECTED));
								// The anonymous task holds the view; if the view is rebound before
								// the task ends, the late result still lands in it.
								new AddressLookupTask(MyntApplication.getInstance()) {
									@Override
									protected void onPostExecute(Address2 address) {
										super.onPostExecute(address);

										AddressDao addressDao = new AddressDao();
										addressDao.saveAddress(address);

										if (view != null) {
											if (address == null) {
												((TextView) view)
														.setText(LanguageManager
																.getString(R.string.DISTANCE_TYPE_DISCONNECTED));
											} else {
												((TextView) view).setText(address.formatAddress());
											}
										}
									}

								}.execute(new GeoPoint(latitude, longitude));
							} else {
								((TextView) view).setText(address.formatAddress());
							}
						} else {
							((TextView) view).setText(LanguageManager.getString(R.string.DISTANCE_TYPE_DISCONNECTED));
						}
						break;

					case CONNECTING:
						((TextView) view).setText(LanguageManager.getString(R.string.PAIR_CONNECTING));
						break;

					// Any other state leaves the text as it was.
					default:
						break;
				}
			} else {
				double latitude = deviceState.getLatitude();
				double longitude = deviceState.getLongitude();
				AddressDao addressDao = new AddressDao();
				Address2 address = addressDao.findAddress(latitude, longitude);
				// Without a cached address MAP_DATE_NULL is shown; in develop mode " | BT" or " |
				// GPS" is appended according to online.
				String text = address == null ? MyntApplication.getInstance().getResources()
						.getString(R.string.MAP_DATE_NULL) : address.formatAddress();
				if (MyntApplication.developMode) {
					text += deviceState.online ? " | BT" : " | GPS";
				}
				((TextView) view).setText(text);

				// A lookup starts only on a miss with non-zero coordinates; a null result from the
				// task leaves the placeholder text in place.
				if (address == null && latitude != 0 && longitude != 0) {
					new AddressLookupTask(MyntApplication.getInstance()) {
						@Override
						protected void onPostExecute(Address2 address) {
							super.onPostExecute(address);
							if (address != null) {
								AddressDao addressDao = new AddressDao();
								addressDao.saveAddress(address);

								String text = address.formatAddress();
								if (MyntApplication.developMode) {
									text += deviceState.online ? " | BT" : " | GPS";
								}
								if (view != null) {
									((TextView) view).setText(text);
								}
							}
						}

					}.execute(new GeoPoint(latitude, longitude));
				}
			}
		}
	}

	/**
	 * Picks short, moderate or long distance from rssi.
	 */
	private void setDistanceLabel(TextView text, final DeviceState state) {
		if (state != null) {
			int rssi = state.rssi;
			int labelId = R.string.DISTANCE_TYPE_SHORT;

			// The check against DISTANCE_VALUES[2] comes first, so an rssi at or below it is long;
			// otherwise an rssi at or below DISTANCE_VALUES[1] is moderate, and anything above
			// both stays short.
			if (rssi <= LossSettings.DISTANCE_VALUES[2]) {
				labelId = R.string.DISTANCE_TYPE_LONG;
			} else if (rssi <= LossSettings.DISTANCE_VALUES[1]) {
				labelId = R.string.DISTANCE_TYPE_MODERATE;
			}

			String rssiText = LanguageManager.getString(labelId);
			if (MyntApplication.developMode) {
				// Develop mode appends the raw rssi number straight after the label.
				rssiText += rssi;
			}

			text.setText(rssiText);
		}
	}
}
