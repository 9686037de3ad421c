/*
 * Shows the people a device is shared with, and lets the user pull to refresh, add a share or
 * remove one. onCreate reads the device serial from the "device_sn" extra, builds the list
 * adapter, attaches a SharePresenter to the EmptyShareView callback and requests the list. Each
 * load result reaches onShareFriendLoad, which stops the spinner, swaps the adapter's list and
 * toggles the empty tip. A pull, a confirmed delete and an OK result from the add screen all call
 * loadShareFriends again with the same serial. The presenter is attached in onCreate and detached
 * in onDestroy.
 */
package com.melnovan.mynt.uix.activity.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.bean.SyncRecord;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.SharePresenter;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.util.AvatarLoader;

import java.util.ArrayList;
import java.util.List;

public class DeviceShareActivity extends ActionBarActivity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Request code for the add screen; onActivityResult reloads only when it matches and the
	 * result is RESULT_OK.
	 */
	private final int REQUEST_SHARE = 10;

	@BindView(R.id.swipe_refresh)
	SwipeRefreshLayout mSwipeRefreshLayout;

	@BindView(R.id.recycler_for_refresh)
	RecyclerView mRvUsers;

	@BindView(R.id.tv_empty_tip)
	TextView mTvEmptyTip;

	private SharedUserAdapter mAdapter;

	private String mDeviceSn;

	/**
	 * Links the adapter's remove button to a confirmation popup. The share is deleted only after
	 * confirm, keyed by mDeviceSn and the row's createTime, and the list is then reloaded through
	 * onShareDeleteSuccess rather than edited in place.
	 */
	private ListInteractionListener mListInteractionListener = new ListInteractionListener() {
		@Override
		public void onRemoveClick(View v, SyncRecord item) {
			// The device is looked up by serial only to put its name into the confirmation
			// message.
			DeviceState device = findMTDevice(mDeviceSn);
			new MyntReminderPopWin(DeviceShareActivity.this)
					.setMsg("确认停止" + device.getName() + "分享给" + item.path + "?")
					.setConfirmButton(R.string.GPS_DIALOG_YES, (v1, v2) -> {
						mSharePresenter.deleteShare(mDeviceSn, item.createTime);
						v1.dismiss();
					}, R.drawable.app_button_red_background)
					.build()
					.showAtWindowBottom();
		}
	};

	private SharePresenter mSharePresenter;

	/**
	 * Presenter callbacks for this screen; EmptyShareView supplies the base behaviour, and both
	 * overrides call super before their own work.
	 */
	private SharePresenter.EmptyShareView mIShareAdapter = new SharePresenter.EmptyShareView() {
		@Override
		public void onShareFriendLoad(List<SyncRecord> shareFriends) {
			super.onShareFriendLoad(shareFriends);
			if (MyntApplication.developMode) {
				showToast("刷新成功");
			}
			// Clears the spinner turned on in onCreate or by a pull; a load started some other way
			// finds it already off and leaves it alone.
			if (mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(false);
			}

			// The received list becomes the adapter's backing list, so the rows match exactly what
			// the presenter delivered.
			mAdapter.setList(shareFriends);
			// The empty tip is visible exactly when the list has no entries; each branch changes
			// visibility only when it is in the other state.
			if (shareFriends.isEmpty()) {
				if (mTvEmptyTip.getVisibility() == View.GONE) {
					mTvEmptyTip.setVisibility(View.VISIBLE);
				}
			} else {
				if (mTvEmptyTip.getVisibility() == View.VISIBLE) {
					mTvEmptyTip.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onShareDeleteSuccess() {
			super.onShareDeleteSuccess();
			if (MyntApplication.developMode) {
				showToast("删除成功");
			}
			// Reloads the whole list instead of dropping the row locally, so every row is rebound
			// and the position tags on the remove buttons are rebuilt.
			mSharePresenter.loadShareFriends(mDeviceSn);
		}
	};

	/**
	 * Launch helper; the "device_sn" key must match the one onCreate reads.
	 */
	public static void toActivity(Activity activity, String sn) {
		Intent intent = new Intent(activity, DeviceShareActivity.class);
		intent.putExtra("device_sn", sn);
		activity.startActivity(intent);

		activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_share);

		ButterKnife.bind(this);

		mTvEmptyTip.setText("您还没有分享的用户，点击添加进行分享");
		((Button)findViewById(R.id.btn_add)).setText(findString(R.string.GPS_SHARE_ADD));

		mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.white);
		mSwipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_green_light, android.R.color.holo_red_light,
				android.R.color.holo_blue_bright, android.R.color.holo_purple
		);
		// The spinner's end offset is 24dp converted to pixels for this screen's density.
		mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int)BaseView.dip2px(this, 24));
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// The spinner starts on because the first load is requested at the end of onCreate;
		// onShareFriendLoad turns it off.
		mSwipeRefreshLayout.setRefreshing(true);

		mRvUsers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		mAdapter = new SharedUserAdapter();
		mAdapter.setInteractionListener(mListInteractionListener);
		mRvUsers.setAdapter(mAdapter);

		// Without an intent, mDeviceSn stays null and is passed to the presenter as it is.
		if(getIntent() != null) {
			mDeviceSn = getIntent().getStringExtra("device_sn");
		}

		// The view is attached before the first load, so the result can reach mIShareAdapter.
		mSharePresenter = new SharePresenter(this);
		mSharePresenter.attachView(mIShareAdapter);
		mSharePresenter.loadShareFriends(mDeviceSn);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSharePresenter.detachView();
	}

	@Override
	public void onActionBarCreated(View view, Bundle savedInstanceState) {
		super.onActionBarCreated(view, savedInstanceState);

		mTextTitle.setText(findString(R.string.GPS_SHARE_TITLE));
		mBtnLeft.setImageResource(R.drawable.title_bar_close_btn_white_40dp);
	}

	@Override
	protected void onActionBarBtnLeftClick(View v) {
		super.onActionBarBtnLeftClick(v);

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_SHARE) {
			mSharePresenter.loadShareFriends(mDeviceSn);
		}
	}

	@OnClick(R.id.btn_add)
	public void onAddClicked(View view) {
		// The add screen sets RESULT_OK after a successful share, which brings control back to
		// onActivityResult and a reload.
		ShareGpsSearchPeopleActivity.toActivityForResult(this, REQUEST_SHARE, mDeviceSn);
	}

	@Override
	public void onRefresh() {
		mSharePresenter.loadShareFriends(mDeviceSn);
	}

	/**
	 * Callback from a list row to the activity, set on the adapter in onCreate.
	 */
	public interface ListInteractionListener {
		void onRemoveClick(View v, SyncRecord item);
	}

	/**
	 * Holds the four row views, looked up once by id when the holder is created.
	 */
	public static class SharedUserHolder extends RecyclerView.ViewHolder {
		CircleImageView civUserAvatar;
		TextView tvUserName;
		TextView tvUserId;
		ImageButton btnRemove;

		public SharedUserHolder(View itemView) {
			super(itemView);

			civUserAvatar = (CircleImageView)ButterKnife.findById(itemView, R.id.civ_user_avatar);
			tvUserName = (TextView)ButterKnife.findById(itemView, R.id.tv_user_name);
			tvUserId = (TextView)ButterKnife.findById(itemView, R.id.tv_user_id);
			btnRemove = (ImageButton)ButterKnife.findById(itemView, R.id.btn_remove);
		}
	}

	/**
	 * Adapter over mList; setList replaces that list as a whole, and addItem appends to it.
	 */
	private class SharedUserAdapter extends RecyclerView.Adapter<DeviceShareActivity.SharedUserHolder> {

		private List<SyncRecord> mList = new ArrayList<>();

		private ListInteractionListener mInteractionListener;

		private AvatarLoader mAvatarDisplayer = new AvatarLoader();

		public SharedUserAdapter() {
		}

		public void setInteractionListener(ListInteractionListener listener) {
			mInteractionListener = listener;
		}

		/**
		 * A null list is ignored and the current rows stay; otherwise the given list is used
		 * directly as the backing list.
		 */
		public void setList(List<SyncRecord> list) {
			if(list != null){
				mList = list;
				notifyDataSetChanged();
			}
		}

		public void addItem(SyncRecord item) {
			if(item != null) {
				mList.add(item);
				notifyDataSetChanged();
			}
		}

		/**
		 * Out-of-range positions give null instead of throwing.
		 */
		public SyncRecord getItem(int position) {
			if(position >= 0 && position < mList.size()) {
				return mList.get(position);
			}
			return null;
		}

		@Override
		public DeviceShareActivity.SharedUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_user, parent, false);

			// The remove button carries the bound item's position as its tag
			itemView.findViewById(R.id.btn_remove).setOnClickListener((v) -> {
				// The position is read at click time, so a recycled row reports the position it
				// was last bound to.
				final int position = (int)v.getTag();
				if(mInteractionListener != null) {
					mInteractionListener.onRemoveClick(v, mList.get(position));
				}
			});

			return new SharedUserHolder(itemView);
		}

		@Override
		public void onBindViewHolder(DeviceShareActivity.SharedUserHolder holder, int position) {
			final SyncRecord item = mList.get(position);

			// The avatar is requested with the record's createTime and name.
			mAvatarDisplayer.loadAvatarById(holder.civUserAvatar, item.createTime, item.name);

			holder.tvUserName.setText(item.path);
			holder.btnRemove.setTag(position);

			// Only in develop mode is the id line shown, with createTime and type joined by
			// spaces.
			if (MyntApplication.developMode) {
				holder.tvUserId.setVisibility(View.VISIBLE);
				holder.tvUserId.setText(item.createTime + "    " + item.type);
			}
		}

		@Override
		public int getItemCount() {
			return mList.size();
		}
	}
}
