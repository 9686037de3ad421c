/*
 * Search screen for choosing a user to share a device with. onCreate attaches a SharePresenter
 * with this activity as its view, resolves the device from the "sn" extra, and wires the result
 * list and the search box. The keyboard's search action hides the keyboard and calls searchFriends
 * when the text is not empty. onSearchResult fills the list, and tapping a user asks for
 * confirmation, then calls shareToFriend. On success the activity returns RESULT_OK and finishes,
 * and the other presenter callbacks do nothing.
 */
package com.melnovan.mynt.uix.activity.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovan.common.util.StringUtils;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.bean.ShareInfo;
import com.melnovan.mynt.cloud.api.bean.SyncRecord;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.SharePresenter;
import com.melnovan.mynt.presenter.iview.IShareView;
import com.melnovan.mynt.uix.adapter.GpsSearchUserAdapter;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;

import java.util.List;

public class ShareGpsSearchPeopleActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, IShareView {

	/**
	 * Success is reported with RESULT_OK, not with this value.
	 */
	@Deprecated
	public static final int RESULT_SHARE_FRIEND_SUCCESS = Activity.RESULT_FIRST_USER;

	/**
	 * Extra key written by toActivityForResult and read in onCreate.
	 */
	public static final String ARG_SN = "sn";

	private DeviceState mDevice;
	private EditText mEditSearch;
	private ListView mListView;

	private GpsSearchUserAdapter mGpsSearchUserAdapter;
	private TextView mTextResult;
	private View mTopLineView;
	private SharePresenter mSharePresenter;

	public static void toActivityForResult(Activity activity, int requestCode, String sn) {
		Intent intent = new Intent(activity, ShareGpsSearchPeopleActivity.class);
		intent.putExtra(ARG_SN, sn);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mSharePresenter = new SharePresenter(this);
		mSharePresenter.attachView(this);

		// Reads the extras bundle directly, so the intent must carry the serial under ARG_SN.
		mDevice = findMTDevice(getIntent().getExtras().getString(ARG_SN));

		setContentView(R.layout.activity_gps_share_search_people);

		mListView = (ListView)findViewById(R.id.lv_user);
		mListView.setOnItemClickListener(this);
		mTextResult = (TextView)findViewById(R.id.tv_result_tip);
		mTextResult.setText(findString(R.string.GPS_ADD_RESULT));
		mTextResult.setVisibility(View.GONE);

		mTopLineView = findViewById(R.id.v_top_line);
		mTopLineView.setVisibility(View.GONE);

		mEditSearch = (EditText)findViewById(R.id.et_search);
		mEditSearch.setHint(findString(R.string.GPS_SEARCH_USER));
		mEditSearch.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard only while the input method is active.
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}

				// An empty query makes no presenter call, but the search action is still consumed.
				if(!StringUtils.isEmpty(mEditSearch.getText().toString())) {
					mSharePresenter.searchFriends(mEditSearch.getText().toString());
				}
				return true;
			}
			// Actions other than search are left to the default handling.
			return false;
		});
	}

	@Override
	public void onActionBarCreated(View view, Bundle savedInstanceState) {
		mBtnLeft.setImageResource(R.drawable.setting_add_safezone_close_25x25dp);
		mTextTitle.setText(findString(R.string.GPS_SHARE_ADD));
	}

	@Override
	protected void onActionBarBtnLeftClick(View v) {

		finish();
	}

	@Override
	public void onShareToFriendSuccess() {
		// RESULT_OK lets the caller reload; DeviceShareActivity does this for its REQUEST_SHARE
		// code.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onShareToFriendFail() {

	}

	@Override
	public void onShareUpdateSuccess() {

	}

	@Override
	public void onShareUpdateFail() {

	}

	@Override
	public void onShareDeleteSuccess() {

	}

	@Override
	public void onShareDeleteFail() {

	}

	@Override
	public void onShareFriendLoad(List<SyncRecord> shareFriends) {

	}

	@Override
	public void onSearchResult(List<ShareInfo> searchedUsers) {
		// With zero results the tip shows and the top line hides; with any results it is the other
		// way round.
		mTextResult.setVisibility(searchedUsers.size() == 0 ? View.VISIBLE : View.GONE);
		mTopLineView.setVisibility(searchedUsers.size() == 0 ? View.GONE : View.VISIBLE);

		// The adapter is created on the first result and then reused for later searches.
		if(mGpsSearchUserAdapter == null) {
			mGpsSearchUserAdapter = new GpsSearchUserAdapter(ShareGpsSearchPeopleActivity.this);
			mListView.setAdapter(mGpsSearchUserAdapter);
		}

		mGpsSearchUserAdapter.setList(searchedUsers);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSharePresenter.detachView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from the list's adapter, which holds the ShareInfo entries of the latest
		// search.
		final ShareInfo share = (ShareInfo)parent.getItemAtPosition(position);

		MyntReminderPopWin popWin = new MyntReminderPopWin(this);
		popWin.setTitle(R.string.GPS_DIALOG_SURE)
				.setMsg(R.string.GPS_DIALOG_MESSAGE)
				.setConfirmButton(R.string.GPS_DIALOG_YES, (v1, v2) -> {
					v1.dismiss();
					// Shares with the device serial, the user's title and 0; the outcome arrives
					// in onShareToFriendSuccess or onShareToFriendFail.
					mSharePresenter.shareToFriend(mDevice.getSerialNumber(), share.title, 0);
				})
				.build()
				.showAtWindowBottom();

	}
}
