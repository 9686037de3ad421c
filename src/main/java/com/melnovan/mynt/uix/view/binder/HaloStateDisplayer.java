/*
 * Drives the halo, ring and avatar animations inside a device item from its state. The three child
 * views are found by id, every running animation is stopped, and then at most one state's
 * animation starts. The states are tested in the order connecting, initialized, report mode.
 */
package com.melnovan.mynt.uix.view.binder;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import butterknife.ButterKnife;

import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.uix.view.widget.HaloView;
import com.melnovan.mynt.uix.view.widget.SimpleHaloView;

public class HaloStateDisplayer extends DeviceStateDisplayer {

	@Override
	public void updateView(@NonNull DeviceState deviceState, @NonNull View view) {
		HaloView hvDeviceState = ButterKnife.findById(view, R.id.hv_device_state);
        CircleImageView civAvatar = ButterKnife.findById(view, R.id.civ_avatar);
		SimpleHaloView shvDeviceRing = ButterKnife.findById(view, R.id.shv_device_ring);
		// If any of the three children is missing, the whole update is skipped and no animations
		// are touched.
		if (null == hvDeviceState
				|| null == civAvatar
				|| null == shvDeviceRing) {
			return;
		}

		// Stopping everything first keeps a previous state's animation from running alongside the
		// new one; a device in none of the three states ends with all animations stopped.
		hvDeviceState.stopAnim();
		shvDeviceRing.stopAnim();
		civAvatar.clearAnimation();

		if (deviceState.connecting) {
			// Connecting makes the avatar pulse between full and 30% opacity every 500 ms until
			// the animation is cleared.
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
			alphaAnimation.setRepeatMode(Animation.REVERSE);
			alphaAnimation.setRepeatCount(Animation.INFINITE);// 直到cancel()方法被调用
			alphaAnimation.setDuration(500);
			civAvatar.startAnimation(alphaAnimation);
		} else if (deviceState.initialized) {
			// Without a picture the ring color comes from the first six characters of the usage
			// color string, so "a1b2c3d4" gives #a1b2c3; a string shorter than six keeps the
			// ring's previous color.
			if (TextUtils.isEmpty(deviceState.getPic())) {
				String deviceLabel = deviceState.getUsageColorGradient();
				if (deviceLabel.length() >= 6) {
					int haloColor = Color.parseColor("#" + deviceLabel.substring(0, 6));
					shvDeviceRing.setHaloColor(haloColor);
				}
			} else {
				shvDeviceRing.setHaloColor(Color.parseColor("#a5e764"));
			}
			shvDeviceRing.playAnim();
		} else if (deviceState.isReportMode()) {
			// Report mode pulses the avatar between 30% and 50% opacity every 600 ms and starts
			// the halo view's own animation.
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 0.5f);
			alphaAnimation.setRepeatMode(Animation.REVERSE);
			alphaAnimation.setRepeatCount(Animation.INFINITE);// 直到cancel()方法被调用
			alphaAnimation.setDuration(600);
			civAvatar.startAnimation(alphaAnimation);
			hvDeviceState.startAnim();
		}
	}

}
