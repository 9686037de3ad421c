/*
 * Shows a device's battery reading on the bound view when FirmwareUtils.isEnabled holds, and hides
 * the view otherwise; a TextView gets the number with "%", and a PlateView or BatteryView gets a
 * fraction of 100.
 */
package com.melnovan.mynt.uix.view.binder;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.uix.view.widget.BatteryView;
import com.melnovan.mynt.uix.view.widget.PlateView;
import com.melnovan.mynt.util.FirmwareUtils;

/**
 * Shows getBattery as a percentage: text with "%", or a ratio from 0 to 1 for plate and
 * battery widgets.
 */
public class BatteryLevelDisplayer extends DeviceStateDisplayer {

	@Override
	public void updateView(@NonNull DeviceState deviceState, @NonNull View view) {
		if (FirmwareUtils.isEnabled(deviceState)) {
			view.setVisibility(View.VISIBLE);
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				text.setText(deviceState.getBattery() + "%");
				// A reading above 10 uses the normal color, so 11 is normal and 10 or less is low.
				text.setTextColor(deviceState.getBattery() > 10 ? MyntApplication.getInstance().getResources()
						.getColor(R.color.battery_normal) : MyntApplication.getInstance().getResources()
						.getColor(R.color.battery_low));
			} else if (view instanceof PlateView) {
				PlateView plateView = (PlateView) view;
				// The cast comes before the division so 45 becomes 0.45 rather than integer 0.
				plateView.setPlateBorderForeRatio((float) (deviceState.getBattery()) / 100);
			} else if (view instanceof BatteryView) {
				((BatteryView) view).setElectricity((float) deviceState.getBattery() / 100);
			}
		} else {
			// GONE also drops the view from layout, not just from sight.
			view.setVisibility(View.GONE);
		}
	}

}
