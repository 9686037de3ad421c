/*
 * Drives a row of four category icons (camera, phone, music, PPT) so that at most one is shown
 * selected at a time, and tells the host which one the user picked. The constructor finds each
 * icon and label under the given parent, registers this object as the click handler and marks the
 * starting choice. Clicks then go through onClick into selectCategory, which swaps the selected
 * look and calls the listener. Each list position equals the matching CATEGORY_ constant, so the
 * items must be added in that order.
 */
package com.melnovan.mynt.uix.helper.device;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovan.mynt.R;

import java.util.ArrayList;
import java.util.List;

public class ControlSettingCategoryHelper implements View.OnClickListener {

	public static final int CATEGORY_CAMERA = 0;
	public static final int CATEGORY_PHONE = 1;
	public static final int CATEGORY_MUSIC = 2;
	public static final int CATEGORY_PPT = 3;

	private List<CategoryItem> items = new ArrayList<CategoryItem>();

	/**
	 * Position in items of the selected entry, or -1 when nothing is selected.
	 */
	private int selectedIndex = -1;

	private OnCategorySelectListener listener;

	/**
	 * Only the starting item gets setSelectedState(true). The others keep whatever image their
	 * layout gives them until they are first selected and then deselected.
	 */
	public ControlSettingCategoryHelper(View parent, int selectedIndex) {
		CategoryItem item = new CategoryItem();
		item.icon = (ImageView) parent.findViewById(R.id.iv_camera);
		item.icon.setOnClickListener(this);
		item.label = (TextView) parent.findViewById(R.id.tv_camera);
		item.selectedIconRes = R.drawable.control_settings_custom_camera_30x30dp;
		item.unselectedIconRes = R.drawable.control_settings_custom_click_camera_30x30dp;
		items.add(item);

		item = new CategoryItem();
		item.icon = (ImageView) parent.findViewById(R.id.iv_phone);
		item.icon.setOnClickListener(this);
		item.label = (TextView) parent.findViewById(R.id.tv_phone);
		item.selectedIconRes = R.drawable.control_settings_custom_phone_30x30dp;
		item.unselectedIconRes = R.drawable.control_settings_custom_click_phone_30x30dp;
		items.add(item);

		item = new CategoryItem();
		item.icon = (ImageView) parent.findViewById(R.id.iv_music);
		item.icon.setOnClickListener(this);
		item.label = (TextView) parent.findViewById(R.id.tv_music);
		item.selectedIconRes = R.drawable.control_settings_custom_music_30x30dp;
		item.unselectedIconRes = R.drawable.control_settings_custom_click_music_30x30dp;
		items.add(item);

		item = new CategoryItem();
		item.icon = (ImageView) parent.findViewById(R.id.iv_ppt);
		item.icon.setOnClickListener(this);
		item.label = (TextView) parent.findViewById(R.id.tv_ppt);
		item.selectedIconRes = R.drawable.control_settings_custom_slide_30x30dp;
		item.unselectedIconRes = R.drawable.control_settings_custom_click_slide_30x30dp;
		items.add(item);

		// An index of items.size() or more leaves nothing selected, and -1 falls back to the
		// camera item at 0. No listener call is made here, because none can have been set yet.
		if (selectedIndex < items.size()) {
			if (selectedIndex == -1) {
				selectedIndex = 0;
			}
			this.selectedIndex = selectedIndex;
			item = items.get(selectedIndex);
			item.setSelectedState(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_camera:
				selectCategory(CATEGORY_CAMERA);
				break;
			case R.id.iv_phone:
				selectCategory(CATEGORY_PHONE);
				break;
			case R.id.iv_music:
				selectCategory(CATEGORY_MUSIC);
				break;
			case R.id.iv_ppt:
				selectCategory(CATEGORY_PPT);
				break;
			default:
				break;
		}
	}

	public void setOnCategorySelectListener(OnCategorySelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Accepts -1 to clear the selection, or 0 to 3. Example: with 0 selected, selectCategory(2)
	 * selects music, deselects camera, stores 2 and reports 2. Passing the current index does
	 * nothing and reports nothing.
	 */
	public void selectCategory(int categoryIndex) {
		if (categoryIndex < -1 || categoryIndex >= items.size()) {
			return;
		}

		if (categoryIndex != selectedIndex) {
			if (categoryIndex != -1) {
				items.get(categoryIndex).setSelectedState(true);
			}

			if (selectedIndex != -1) {
				items.get(selectedIndex).setSelectedState(false);
			}

			selectedIndex = categoryIndex;
			// Clearing to -1 changes the icons without a callback.
			if (listener != null && categoryIndex != -1) {
				listener.onCategorySelected(categoryIndex);
			}
		}
	}

	private class CategoryItem {
		ImageView icon;

		TextView label;

		int selectedIconRes;

		int unselectedIconRes;

		public void setSelectedState(boolean selected) {
			icon.setImageResource(selected ? selectedIconRes
				: unselectedIconRes);
			icon.setSelected(selected);
			label.setSelected(selected);
		}

		public void setEnabledState(boolean enabled) {
			icon.setAlpha(enabled ? 1.0f : 0.3f);
			icon.setEnabled(enabled);
			label.setEnabled(enabled);
		}
	}

	public interface OnCategorySelectListener {
		void onCategorySelected(int index);
	}
}
