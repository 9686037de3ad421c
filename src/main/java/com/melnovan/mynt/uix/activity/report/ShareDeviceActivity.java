/*
 * Lets the user ask friends for help finding a device by sharing a link or a WeChat message that
 * carries the device's last known coordinates. Two presenters are attached in onCreate and
 * detached in onDestroy. The location comes from a LocationThumbFragment and is kept in
 * mDeviceAddress, and both share paths refuse to run without it. Each path stores its kind in
 * mShareType before calling shareHelpRequest, and onShareSuccess reads it to pick how to send the
 * returned URL. The WeChat path first checks the chip and firmware, then waits for
 * onAuthorizeWXSuccess, and only then offers a choice between session and moment.
 */
package com.melnovan.mynt.uix.activity.report;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.common.util.ImageUtils;
import com.melnovan.map.model.Address2;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.AskFriendHelpPresenter;
import com.melnovan.mynt.presenter.iview.IAskFriendHelpView;
import com.melnovan.mynt.presenter.iview.IDeviceInfoView;
import com.melnovan.mynt.presenter.DeviceInfoPresenter2;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.dlg.WechatSelectorPopWin;
import com.melnovan.mynt.uix.fragment.map.LocationThumbFragment;
import com.melnovan.mynt.util.AvatarLoader;
import com.melnovan.mynt.util.BitmapUtils;
import com.melnovan.mynt.util.FirmwareUtils;
import com.melnovan.mynt.util.LocaleUtils;
import com.melnovan.mynt.util.TimeUtils;
import com.melnovan.mynt.util.WechatShareUtil;

import java.io.File;

public class ShareDeviceActivity extends ActionBarActivity
		implements IAskFriendHelpView, IDeviceInfoView, LocationThumbFragment.FragmentInteractionListener {

	@BindView(R.id.tv_address) TextView mTvAddress;
	@BindView(R.id.tv_time) TextView mTvTime;
	@BindView(R.id.btn_share_link) TextView mBtnShareLink;
	@BindView(R.id.btn_share_wechat) TextView mBtnShareWechat;

	private String mDeviceSn;

	private DeviceInfoPresenter2 mDeviceInfoPresenter;
	private AskFriendHelpPresenter mAskFriendHelpPresenter;

	/**
	 * The three share kinds are the cases onShareSuccess switches on.
	 */
	private final int SHARE_TYPE_LINK = 1;
	private final int SHARE_TYPE_WECHAT_SESSION = 2;
	private final int SHARE_TYPE_WECHAT_MOMENT = 3;
	/**
	 * A value of -1 means nothing has been chosen yet, and onShareSuccess has no case for it, so a
	 * result arriving then does nothing.
	 */
	private int mShareType = -1;

	/**
	 * Stays null until the first location callback and goes back to null whenever a callback
	 * passes null.
	 */
	private Address2 mDeviceAddress;

	public static void toActivity(Activity activity, String deviceSn) {
		Intent i = new Intent(activity, ShareDeviceActivity.class);
		i.putExtra("device_sn", deviceSn);
		activity.startActivity(i);
		activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ask_friend_help);

		ButterKnife.bind(this);

		mDeviceSn = getIntent().getStringExtra("device_sn");

		mDeviceInfoPresenter = new DeviceInfoPresenter2(this);
		// Both views are attached before any button can start a presenter call, and onDestroy
		// detaches them again.
		mDeviceInfoPresenter.attachView(this);

		mAskFriendHelpPresenter = new AskFriendHelpPresenter(this);
		mAskFriendHelpPresenter.attachView(this);

		TextView tvHint = (TextView) findViewById(R.id.tv_hint);
		tvHint.setText(findString(R.string.ANK_SHARE_GUIDE_TOPIC));

		tvHint = (TextView) findViewById(R.id.tv_description);
		tvHint.setText(findString(R.string.ANK_SHARE_GUIDE_DESC));

		mBtnShareLink.setText(findString(R.string.BTN_ANK_SHARE_GUIDE_STF));
		mBtnShareWechat.setText(findString(R.string.BTN_ANK_SHARE_GUIDE_STW));

		DeviceState deviceState = findMTDevice(mDeviceSn);
		// Hides the WeChat option for a Japanese locale or for device type 1, so only the link
		// share is left.
		if (LocaleUtils.isJapanese(this) || deviceState.getDeviceType() == 1) {
			mBtnShareWechat.setVisibility(View.GONE);
		}

		// A recreated activity gets its fragment back from the saved state.
		LocationThumbFragment restored = (LocationThumbFragment) getSupportFragmentManager()
				.findFragmentByTag(ShareDeviceActivity.class.getSimpleName());
		LocationThumbFragment locationThumbFragment = restored != null ? restored
				: LocationThumbFragment.newInstance(mDeviceSn);
		if (restored == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fl_map_container, locationThumbFragment,
					ShareDeviceActivity.class.getSimpleName()).commit();
		}

		// Delayed for the same reason as in the report screen: the fragment should be attached
		// before it is asked for a location.
		mBtnShareLink.postDelayed(() -> locationThumbFragment.requestDeviceLocation(), 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDeviceInfoPresenter.detachView();
		mAskFriendHelpPresenter.detachView();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
	}

	@Override
	public void onActionBarCreated(View actionBarView, Bundle savedInstanceState) {
		super.onActionBarCreated(actionBarView, savedInstanceState);

		mBtnLeft.setImageResource(R.drawable.setting_add_safezone_close_25x25dp);
		mTextTitle.setText(findString(R.string.ANK_SHARE_GUIDE_TITLE));
	}

	@Override
	protected void onActionBarBtnLeftClick(View v) {
		super.onActionBarBtnLeftClick(v);
		finish();
	}

	@OnClick(R.id.btn_share_link)
	public void onShareLink(View v) {
		// Without coordinates there is nothing to share, so the user gets a toast and no request
		// is made.
		if (mDeviceAddress == null) {
			showToast(findString(R.string.NO_LOCATION_TITLE));
		} else {
			// The type is set before the request, so the asynchronous onShareSuccess can tell
			// which path started it.
			mShareType = SHARE_TYPE_LINK;
			mAskFriendHelpPresenter.shareHelpRequest(findMTDevice(mDeviceSn), mDeviceAddress.getLatitude(),
					mDeviceAddress.getLongitude(), "link");
		}
	}

	@OnClick(R.id.btn_share_wechat)
	public void onShareWeChat(View v) {
		// 要求设备版本要大于某版本，小于此版本，需要设备先升级
		DeviceState deviceDetail = findMTDevice(mDeviceSn);
		// Chip type 1 is refused outright. Otherwise firmware 25 gets the update toast and 26 or
		// higher goes on to authorization.
		if (deviceDetail.getChipType() == 1) {
			showToast(R.string.SHARE_FIRM_NOT_SUPPORT);
		} else {
			if (FirmwareUtils.getFirmwareVersion(deviceDetail) < 26) {
				showToast(R.string.SHARE_PLEASE_UPDATE_FIRM);
			} else {
				// The next step happens in onAuthorizeWXSuccess, which is called when
				// authorization succeeds.
				mDeviceInfoPresenter.authorizeWx(mDeviceSn);
			}
		}
	}

	@Override
	public void onRemoveSuccess() {
	}

	@Override
	public void onAuthorizeWXSuccess() {
		// The address is checked again because a null location callback may have cleared it after
		// the button was pressed.
		if (mDeviceAddress == null) {
			showToast(findString(R.string.NO_LOCATION_TITLE));
		} else {
			WechatSelectorPopWin wechatSelectorPopWin = new WechatSelectorPopWin(this);
			wechatSelectorPopWin.setShareButtonClickListener(new WechatSelectorPopWin.OnWechatSelectorListener() {
				@Override
				public void onMomentSelected() {
					// Moment and session send the same "wechat" request and differ only in
					// mShareType, which onShareSuccess turns into the first argument 1 or 0 of
					// shareWechat.
					mShareType = SHARE_TYPE_WECHAT_MOMENT;
					mAskFriendHelpPresenter.shareHelpRequest(findMTDevice(mDeviceSn),
							mDeviceAddress.getLatitude(), mDeviceAddress.getLongitude(), "wechat");
				}

				@Override
				public void onSessionSelected() {
					mShareType = SHARE_TYPE_WECHAT_SESSION;
					mAskFriendHelpPresenter.shareHelpRequest(findMTDevice(mDeviceSn),
							mDeviceAddress.getLatitude(), mDeviceAddress.getLongitude(), "wechat");
				}
			});
			wechatSelectorPopWin.showAtBottom(getWindow().getDecorView());
		}
	}

	@Override
	public void onShareSuccess(String shareUrl) {
		DeviceState deviceDetail = findMTDevice(mDeviceSn);
		// The branch follows the last type that was set, so a result that arrives after a newer
		// choice takes the newer branch.
		switch (mShareType) {
			case SHARE_TYPE_LINK:
				// The link text combines the device name with the returned URL.
				WechatShareUtil.shareLink(this, findString(R.string.SHARE_LINK_TITLE, deviceDetail
						.getName(), shareUrl));
				break;
			case SHARE_TYPE_WECHAT_SESSION:
				// A failure in building the thumbnail or in the share call becomes a failure toast
				// rather than a crash.
				try {
					WechatShareUtil.shareWechat(0,
							findString(R.string.SHARE_WECHAT_TITLE, deviceDetail.getName()),
							findString(R.string.SHARE_WECHAT_MESSAGE), getWxThumb(), shareUrl);
				} catch (Exception e) {
					showToast(R.string.SHARE_RESULT_FAILED);
					e.printStackTrace();
				}
				break;
			case SHARE_TYPE_WECHAT_MOMENT:
				try {
					WechatShareUtil.shareWechat(1,
							findString(R.string.SHARE_WECHAT_TITLE, deviceDetail.getName()),
							findString(R.string.SHARE_WECHAT_MESSAGE), getWxThumb(), shareUrl);
				} catch (Exception e) {
					showToast(R.string.SHARE_RESULT_FAILED);
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * With no picture path set, the thumbnail is the device's default image tinted with its
	 * display name. Otherwise the avatar file is decoded from the app's avatar directory with the
	 * arguments 50 and 50.
	 */
	private Bitmap getWxThumb() {
		DeviceState deviceDetail = findMTDevice(mDeviceSn);
		String avatarPath = deviceDetail.getPic();
		if (TextUtils.isEmpty(avatarPath)) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), AvatarLoader.getDefaultImageRes(deviceDetail));
			Bitmap thumb = BitmapUtils.tintBitmap(this, bmp, new AvatarLoader().getDisplayName(deviceDetail));
			return thumb;
		} else {
			return ImageUtils.decodeFile(new File(MyntApplication.getInstance().getDirAvatar(), avatarPath), 50, 50);
		}
	}

	@Override
	public void onThumbClicked() {
	}

	@Override
	public void onDeviceLocation(Address2 address) {
		// The address is stored before the null check, so a null callback wipes the earlier
		// location and disables sharing.
		mDeviceAddress = address;
		if (address == null) {
			return;
		}
		mTvAddress.setText(address.formatAddress());
		DeviceState device = findMTDevice(mDeviceSn);
		mTvTime.setText(TimeUtils.formatDisconnectTime(device.getLocationTime()));
	}
}
