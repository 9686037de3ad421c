/*
 * Fills in the five gesture rows of the remote-control settings panel (click, double click, triple
 * click, hold, click then hold) and reports taps on their icons. The constructor hides the tip
 * text, sets each row's icon and localized name, and keeps the value text views. bindSettings then
 * writes each gesture's assigned action from a SportSummary, and onClick turns a tapped icon into
 * an index for RemoteSettingButtonListener. The indices 0 to 4 follow the same gesture order as
 * bindSettings and the listener's documentation.
 */
package com.melnovan.mynt.uix.helper.device;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovan.mynt.ControlModes;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.model.SportSummary;

public class RemoteSettingButtonHelper implements View.OnClickListener {

	private ImageView clickIcon;
	private TextView clickValue;

	private ImageView doubleClickIcon;
	private TextView doubleClickValue;

	private ImageView tripleClickIcon;
	private TextView tripleClickValue;

	private ImageView holdIcon;

	private TextView holdValue;

	private ImageView clickHoldIcon;

	private TextView clickHoldValue;

	/**
	 * Read on each click, so taps made before a listener is set are dropped.
	 */
	private RemoteSettingButtonListener listener;

	public RemoteSettingButtonHelper(View parent, String serialNumber) {

		parent.findViewById(R.id.tv_tip).setVisibility(View.GONE);
		clickIcon = (ImageView) parent.findViewById(R.id.iv_click);
		clickIcon.setImageResource(R.drawable.device_control_setting_click);
		clickIcon.setOnClickListener(this);
		((TextView) parent.findViewById(R.id.tv_click_name))
			.setText(LanguageManager.getString(R.string.CLICK));
		clickValue = (TextView) parent.findViewById(R.id.tv_click_value);

		doubleClickIcon = (ImageView) parent.findViewById(R.id.iv_double_click);
		doubleClickIcon
			.setImageResource(R.drawable.device_control_setting_double_click);
		doubleClickIcon.setOnClickListener(this);
		((TextView) parent.findViewById(R.id.tv_double_click_name))
			.setText(LanguageManager.getString(R.string.DOUBLE_CLICK));
		doubleClickValue = (TextView) parent.findViewById(R.id.tv_double_click_value);

		tripleClickIcon = (ImageView) parent.findViewById(R.id.iv_triple_click);
		tripleClickIcon
			.setImageResource(R.drawable.device_control_setting_triple_click);
		tripleClickIcon.setOnClickListener(this);
		((TextView) parent.findViewById(R.id.tv_triple_click_name))
			.setText(LanguageManager.getString(R.string.TRIPLE_CLICK));
		tripleClickValue = (TextView) parent.findViewById(R.id.tv_triple_click_value);

		holdIcon = (ImageView) parent.findViewById(R.id.iv_hold);
		holdIcon.setImageResource(R.drawable.device_control_setting_hold);
		holdIcon.setOnClickListener(this);
		((TextView) parent.findViewById(R.id.tv_hold_name)).setText(LanguageManager
			.getString(R.string.HOLD));
		holdValue = (TextView) parent.findViewById(R.id.tv_hold_value);

		clickHoldIcon = (ImageView) parent.findViewById(R.id.iv_click_hold);
		clickHoldIcon
			.setImageResource(R.drawable.device_control_setting_click_hold);
		clickHoldIcon.setOnClickListener(this);
		((TextView) parent.findViewById(R.id.tv_click_hold_name))
			.setText(LanguageManager.getString(R.string.CLICK_HOLD));
		clickHoldValue = (TextView) parent.findViewById(R.id.tv_click_hold_value);
	}

	public void setRemoteSettingButtonListener(
		RemoteSettingButtonListener listener) {
		this.listener = listener;
	}

	/**
	 * @param profile 模式
	 */
	public void bindSettings(SportSummary profile) {
		// Each getter gives the action id for one gesture; rows are bound in index order 0 to 4.
		bindButton(profile.getClickAction(), clickIcon, clickValue);
		bindButton(profile.getDoubleClickAction(), doubleClickIcon, doubleClickValue);
		bindButton(profile.getTripleClickAction(), tripleClickIcon, tripleClickValue);
		bindButton(profile.getHoldAction(), holdIcon, holdValue);
		bindButton(profile.getClickHoldAction(), clickHoldIcon, clickHoldValue);
	}

	/**
	 * @param enabled 是否可编辑
	 */
	public void setButtonsEnabled(boolean enabled) {
		// Only the icons change; the names and value texts stay as they are.
		clickIcon.setEnabled(enabled);
		doubleClickIcon.setEnabled(enabled);
		tripleClickIcon.setEnabled(enabled);
		holdIcon.setEnabled(enabled);
		clickHoldIcon.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		// With no listener the tap is ignored, and an id that belongs to none of the five icons
		// reports nothing either.
		if (listener != null) {
			switch (v.getId()) {
				case R.id.iv_click:
					listener.onButtonClick(v, 0);
					break;
				case R.id.iv_double_click:
					listener.onButtonClick(v, 1);
					break;
				case R.id.iv_triple_click:
					listener.onButtonClick(v, 2);
					break;
				case R.id.iv_hold:
					listener.onButtonClick(v, 3);
					break;
				case R.id.iv_click_hold:
					listener.onButtonClick(v, 4);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * An id equal to ControlModes.NO_ACTION_ID clears the value text and deactivates the icon. Any
	 * other id shows the title of ControlModes.getItem(id) and activates the icon, so the
	 * activated look marks the gestures that have an action. Example: a hold action of
	 * NO_ACTION_ID leaves the hold row blank and its icon not activated.
	 */
	private void bindButton(int controlid, ImageView icon, TextView valueView) {
		if (controlid == ControlModes.NO_ACTION_ID) {
			valueView.setText("");
			icon.setActivated(false);
		} else {
			valueView.setText(LanguageManager.getString(ControlModes
				.getItem(controlid).titleRes));

			icon.setActivated(true);
		}
	}

	public interface RemoteSettingButtonListener {
		/**
		 * 按键点击事件
		 *
		 * @param index 按键的index 0:click 1:double 2:triple 3:hold 4:click&hold
		 */
		void onButtonClick(View v, int index);
	}
}
