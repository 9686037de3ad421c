/*
 * Ties a device's control-mode picker to its gesture buttons. The constructor stores the device
 * serial number, builds a ModeSelector over five mode definitions (default, camera, music, PPT,
 * custom) placed at the device's current mode, and binds the gesture rows through
 * RemoteSettingButtonHelper. When the user picks a mode, onSelectedChange stores it on the
 * registry's DeviceState, rebinds the rows and sends both the mode and the profile through
 * DeviceStatusPresenter. Gesture taps are passed up to OnRemoteSettingListener, and refresh keeps
 * both parts in step with a newer DeviceState.
 */
package com.melnovan.mynt.uix.helper.device;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.mynt.ControlModes;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.api.mode.ControlMode;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.model.SportSummary;
import com.melnovan.mynt.presenter.DeviceStatusPresenter;
import com.melnovan.mynt.thirdpart.coverflow.FancyCoverFlow;
import com.melnovan.mynt.uix.adapter.ControlAntiLostModeChangeAdapter;
import com.melnovan.mynt.uix.helper.ModeSelector;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.uix.view.widget.CircleImageView;

public class RemoteSettingStretchHelper implements ModeSelector.ModeSelectedChangeListener, RemoteSettingButtonHelper.RemoteSettingButtonListener {

	private RelativeLayout clickView;

	private ModeSelector modeSelector;

	/**
	 * Order of the selector items; getModeIndex must return positions in this same order.
	 */
	private ControlModes.ModeDefinition[] profiles;

	private String deviceId;

	private View rootView;

	private RemoteSettingButtonHelper buttonHelper;

	private OnRemoteSettingListener listener;

	private DeviceStatusPresenter presenter;

	/**
	 * @param stretchView 宿主view
	 * @param deviceState 设备
	 */
	public RemoteSettingStretchHelper(View stretchView, DeviceState deviceState) {
		deviceId = deviceState.getSerialNumber();
		presenter = new DeviceStatusPresenter(stretchView.getContext());
		rootView = stretchView;
		setupModeSelector(deviceState);
		setupClickView(deviceState);
	}

	private void setupModeSelector(DeviceState deviceState) {
		profiles = new ControlModes.ModeDefinition[]{ControlModes.DEFAULT_MODE, ControlModes.CAMERA_MODE, ControlModes.MUSIC_MODE, ControlModes.PPT_MODE, ControlModes.CUSTOM_MODE};

		modeSelector = new ModeSelector(MyntApplication.getInstance(), rootView);
		ControlModeAdapter controlModeAdapter = new ControlModeAdapter(profiles);
		modeSelector.setAdapter(controlModeAdapter);
		// setSelect runs before any listener exists. The listener is attached only after 1000 ms,
		// so a change the user makes within that first second is not handled either.
		modeSelector.setSelect(getModeIndex(deviceState));
		//模式选择器会产生的onchange事件丢弃
		rootView.postDelayed(() -> modeSelector.setModeSelectedChangeListener(RemoteSettingStretchHelper.this), 1000);
	}

	private void setupClickView(DeviceState deviceState) {
		clickView = (RelativeLayout) rootView.findViewById(R.id.click_view);
		buttonHelper = new RemoteSettingButtonHelper(clickView, deviceId);
		buttonHelper.setRemoteSettingButtonListener(this);
		// Binds the profile the device reports as selected at construction time.
		buttonHelper.bindSettings(deviceState.getSelectedProfile());
	}


	/**
	 * @param listener 监听器
	 */
	public void setOnRemoteSettingListener(OnRemoteSettingListener listener) {
		this.listener = listener;
	}


	/**
	 * @param deviceState 设备
	 */
	public void refresh(DeviceState deviceState) {
		// A null state is ignored. The selector is moved only when its position differs from the
		// device mode, while the gesture rows are always rebound.
		if (deviceState == null) {
			return;
		}
		if (getModeIndex(deviceState) != modeSelector.getSelectedIndex()) {
			modeSelector.setSelect(getModeIndex(deviceState));
		}
		buttonHelper.bindSettings(deviceState.getSelectedProfile());
	}


	/**
	 * @param enabled 设备是否可编辑
	 */
	public void setStretchEnabled(boolean enabled) {
		modeSelector.setEnable(enabled);
		buttonHelper.setButtonsEnabled(enabled);
	}

	/**
	 * Maps the device control mode to a position in profiles; any mode not listed gives 0.
	 * Example: the music mode gives 2, which is ControlModes.MUSIC_MODE in profiles.
	 */
	private int getModeIndex(DeviceState deviceState) {
		int modelIndex = 0;
		switch (ControlMode.get(deviceState.getControlMode())) {
			case CONTROL_MODE_CAMERA:
				modelIndex = 1;
				break;
			case CONTROL_MODE_MUSIC:
				modelIndex = 2;
				break;
			case CONTROL_MODE_PPT:
				modelIndex = 3;
				break;
			case CONTROL_MODE_CUSTOM:
				modelIndex = 4;
				break;
			default:
				break;
		}
		return modelIndex;
	}

	@Override
	public void onSelectedChange(int position) {
		DeviceState deviceState = DeviceRegistry.getInstance().getDevice(deviceId);
		// A device no longer in DeviceRegistry makes the change a no-op: nothing is bound or sent.
		if (deviceState != null) {
			// The mode is stored before getSelectedProfile is read, so the profile that is bound
			// and sent is the one the device gives after the change.
			deviceState.setControlMode(profiles[position].getModeId());
			SportSummary profile = deviceState.getSelectedProfile();
			buttonHelper.bindSettings(profile);
			//发送控制模式
			presenter.setControlMode(deviceId, profiles[position].getModeId());
			presenter.updateDeviceSettings(deviceId, profile);
		}
	}

	@Override
	public void onButtonClick(View v, int index) {
		// Passes the gesture index from RemoteSettingButtonHelper through unchanged.
		if (listener != null) {
			listener.onControlButtonClick(v, index);
		}
	}


	private class ControlModeAdapter extends ControlAntiLostModeChangeAdapter {
		private ControlModes.ModeDefinition[] mControlProfiles;

		public ControlModeAdapter(ControlModes.ModeDefinition[] profiles) {
			mControlProfiles = profiles;
		}

		/**
		 * Each call inflates a new circle sized dp2px(100) on both sides, with a border of
		 * dip2px(2), and tags it with its position. The item at mSelectedPosition, kept by the
		 * base adapter, gets the dark border and background with the full icon. The rest get a
		 * light border, a white background and the small icon.
		 */
		@Override
		public View getCoverFlowItem(int position, View reuseableView, ViewGroup viewGroup) {
			CircleImageView imageView = (CircleImageView) View.inflate(viewGroup.getContext(), R.layout.item_mode_selector,
				null);
			imageView.setTag(position);
			imageView.setBorderWidth((int) BaseView.dip2px(MyntApplication.getInstance(), 2));
			imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(DensityUtils.dp2px(MyntApplication.getInstance(), 100), DensityUtils.dp2px(MyntApplication.getInstance(), 100)));
			if (position == mSelectedPosition) {
				imageView.setBorderColor(Color.parseColor("#3D3D3D"));
				imageView.setBackgroundColor("3D3D3D");
				imageView.setImageResource(mControlProfiles[position].getIconRes());
			} else {
				imageView.setBorderColor(Color.parseColor("#E1E1E1"));
				imageView.setBackgroundColor("FFFFFF");
				imageView.setImageResource(mControlProfiles[position].getSmallIconRes());
			}
			return imageView;
		}

		@Override
		public int getCount() {
			return mControlProfiles.length;
		}

		@Override
		public Object getItem(int i) {
			return mControlProfiles[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Gives the title string resource shown for a mode.
		 */
		@Override
		public int getModeName(int i) {
			return mControlProfiles[i].getTitleRes();
		}
	}


	public interface OnRemoteSettingListener {
		/**
		 * 返回点击的按键index。0 click; 1 double；2 triple;3 hold;4 click&hold
		 *
		 * @param v     触发点击事件的view
		 * @param index 按键的index。0 click; 1 double；2 triple;3 hold;4 click&hold
		 */
		void onControlButtonClick(View v, int index);
	}


}
