/*
 * Hosts the app's home screen: a three-button radio group switches one fragment container between
 * a device list, a map and a wallet profile, with a wallet activation screen reachable from the
 * wallet. Fragments are created lazily, then hidden and shown rather than replaced, and
 * mCurrentFragment records which one is visible so the next switch knows what to hide. On create
 * it wires a MainPresenter and a DeviceDataPresenter, starts polling, device search and cloud
 * sync, and schedules delayed checks. Presenter callbacks (IMainView), sync callbacks and push
 * events come back here and mostly end in dialogs, a list reload or another sync.
 */
package com.melnovan.mynt.uix.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.CloudSettings;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.cloud.business.DeviceSync;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.manager.UpdateManager;
import com.melnovan.mynt.media.AlarmController;
import com.melnovan.mynt.model.LocationRecord;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.persistence.prefs.AppInfoPrefs;
import com.melnovan.mynt.presenter.DeviceDataPresenter;
import com.melnovan.mynt.presenter.MainPresenter;
import com.melnovan.mynt.presenter.iview.IMainView;
import com.melnovan.mynt.uix.activity.device.DeviceMapActivity;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.dlg.MyntPopWin;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;
import com.melnovan.mynt.uix.fragment.MainListFragment;
import com.melnovan.mynt.uix.fragment.map.MainMapFragment;
import com.melnovan.mynt.util.ChannelChecker;
import com.melnovan.wallet.WalletUtils;
import com.melnovan.wallet.fragment.WalletActivateFragment;
import com.melnovan.wallet.fragment.WalletProfileFragment;

import java.util.List;
import java.util.Locale;

/**
 * Main activity
 */
public class MainActivity extends ActionBarActivity
        implements RadioGroup.OnCheckedChangeListener, DeviceSync.DeviceSyncListener, IMainView,
        WalletActivateFragment.OnFragmentInteractionListener,
        WalletProfileFragment.OnFragmentInteractionListener {

    @BindView(R.id.group_options)
    RadioGroup mRadioGroup;

    @BindView(R.id.tv_server_mode)
    TextView mTextServer;

    /**
     * Time of the previous title-logo tap, used with mDebugClickCount to detect a rapid tap
     * sequence that toggles develop mode.
     */
    private long mDebugLastClickTime;
    private int mDebugClickCount;
    private MainPresenter mMainPresenter;

    /**
     * Each screen fragment is created on first selection and kept for the activity's lifetime, so
     * switching tabs preserves its state.
     */
    private MainListFragment mListFragment;
    private MainMapFragment mMapFragment;
    private WalletProfileFragment mWalletProfileFragment;
    /**
     * Unlike the others, this one is removed and nulled when leaving it for the wallet profile, so
     * each visit builds a fresh instance.
     */
    private WalletActivateFragment mWalletActivateFragment;

    /**
     * The fragment currently shown in R.id.frag_container; every switch hides or removes it before
     * showing the target.
     */
    private Fragment mCurrentFragment;

    /**
     * Tags passed to FragmentTransaction.add so each fragment can be identified in the
     * FragmentManager.
     */
    private final String mFragmentTagList = "frag_list";
    private final String mFragmentTagMap = "frag_map";
    private final String mFragmentTagWalletProfile = "frag_wallet_profile";
    private final String mFragmentTagWalletActivate = "frag_wallet_activate";
    private DeviceDataPresenter mDevicePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        RadioButton rbList = (RadioButton) findViewById(R.id.rb_list);
        RadioButton rbMap = (RadioButton) findViewById(R.id.rb_map);
        RadioButton rbWallet = (RadioButton) findViewById(R.id.rb_wallet);
        rbList.setText(findString(R.string.HOME_LIST));
        rbMap.setText(findString(R.string.HOME_MAP));
        rbWallet.setText(findString(R.string.HOME_WALLET));

        // In right-to-left locales the radio group is laid out mirrored, so the list and wallet
        // buttons swap their left and right background selectors to keep the edge styling on the
        // outer ends.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            rbList.setBackgroundResource(R.drawable.selector_main_button_right);
            rbWallet.setBackgroundResource(R.drawable.selector_main_button_left);
        }
        // The listener must be set before check(), because check() fires onCheckedChanged and that
        // is what adds the list fragment as the initial screen.
        mRadioGroup.setOnCheckedChangeListener(this);
        mRadioGroup.check(R.id.rb_list);

        checkLogin();

        mMainPresenter = new MainPresenter(this);
        mMainPresenter.attachView(this);
        //判断其他手机是否登录
        mMainPresenter.checkOtherLogin(MyntApplication.getCurrentUser());

        mDevicePresenter = new DeviceDataPresenter(this);

        MyntApplication.getInstance().startPollingService();

        // 延时两秒检测 WiFi 安全性
        new Handler().postDelayed(() -> {
            mMainPresenter.checkWifiSafety(3, 10);
        }, 2000);

        // 延时1秒检查是否有丢失设备
        new Handler().postDelayed(() -> mMainPresenter.checkLostDevices(), 1000);

        // The UpdateManager singleton is kept in mCloudSyncManager because onPushEvent reuses it
        // to resync devices.
        mCloudSyncManager = UpdateManager.getInstance();
        mCloudSyncManager.syncDevicesWithCloud();
        mCloudSyncManager.checkAppUpdate(this);

        DeviceManager.getInstance().search();

        // Delayed two seconds; the dialog itself only appears if the app is unrated and was
        // installed at least seven days ago.
        new Handler().postDelayed(this::showRateAppDialog, 2 * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the view so the presenter stops calling back into this destroyed activity.
        mMainPresenter.detachView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Searches for devices again on every return to the foreground, in addition to the search
        // started in onCreate.
        DeviceManager.getInstance().search();

        if (mListFragment != null) {
            mListFragment.reloadList();
        }

        // The visibility check means the debug text is built only when it goes from hidden to
        // shown; while develop mode stays on it is not rebuilt, and once develop mode is off the
        // next resume hides it.
        if (MyntApplication.developMode && mTextServer.getVisibility() == View.GONE) {
            StringBuilder builder = new StringBuilder();
            builder.append("server: ");
            // A settings mode of 1 is shown as "offline"; any other value as "online".
            builder.append(CloudSettings.getInstance().getMode() == 1 ? "offline" : "online");

            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                builder.append("\nversion: " + packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            builder.append("\nuser id: " + MyntApplication.getCurrentUser().getUserPrefs().getUserId());

            mTextServer.setText(builder.toString());
            mTextServer.setVisibility(View.VISIBLE);
        } else if (!MyntApplication.developMode && mTextServer.getVisibility() == View.VISIBLE) {
            mTextServer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onActionBarCreated(View decorView, Bundle savedInstanceState) {
        mBtnLeft.setImageResource(R.drawable.list_titlebar_add_mynt_plus_25x25dp);
        mImgLogo.setImageResource(R.drawable.homepage_titlebar_melnovan_logo_35x35dp);
        mBtnRight.setImageResource(R.drawable.homepage_titlebar_setting_25x25dp);
    }

    @Override
    protected void onActionBarBtnLeftClick(View view) {
        if (mListFragment != null) {
            mListFragment.hideAddTip();
        }

        AddDeviceActivity.toActivity(this);
    }

    @Override
    protected void onActionBarBtnRightClick(View view) {
        startActivity(new Intent(this, SettingActivity.class));
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onActionBarBtnCenterClick(View view) {
        // A tap within 500 ms of the previous one increments the count, otherwise it resets to 0,
        // so the first tap of a burst counts 0; the toggle fires on the eleventh rapid tap when
        // the count reaches 10, e.g. taps 300 ms apart.
        if ((System.currentTimeMillis() - mDebugLastClickTime) < 500) {
            mDebugClickCount++;
        } else {
            mDebugClickCount = 0;
        }
        mDebugLastClickTime = System.currentTimeMillis();

        if (mDebugClickCount >= 10) {
            // Resetting both values means the next toggle needs a fresh burst of taps.
            mDebugClickCount = 0;
            mDebugLastClickTime = 0;

            if (MyntApplication.developMode) {
                MyntApplication.developMode = false;

                // The wallet's test-net setting follows develop mode in both directions.
                WalletUtils.setTestNet(false);
                showToast("关闭调试模式");
            } else {
                MyntApplication.developMode = true;

                WalletUtils.setTestNet(true);
                showToast("打开调试模式");
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_list:
                toListFragment();
                break;
            case R.id.rb_map:
                toMapFragment();
                break;
            case R.id.rb_wallet:
                toWalletProfileFragment();
                break;
        }
    }

    @Override
    public void toWalletProfileFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        if (mCurrentFragment != null) {
            if (mCurrentFragment instanceof WalletActivateFragment) {
                // Custom animations apply only to operations added after this call, so they cover
                // the remove below and the add or show that follows.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left_to_right,
                        R.anim.slide_out_left_to_right);
                fragmentTransaction.remove(mCurrentFragment);

                mWalletActivateFragment = null;
            } else {
                fragmentTransaction.hide(mCurrentFragment);
            }
        }

        if (mWalletProfileFragment == null) {
            UserCloudApi.UserPrefs user = MyntApplication.getCurrentUser().getUserPrefs();
            // The wallet profile is built from the current user's id, token and email at the
            // moment it is first shown.
            mWalletProfileFragment = WalletProfileFragment.Companion.newInstance(
                    String.valueOf(user.getUserId()), user.getToken(), user.getUserEmail());
            fragmentTransaction.add(R.id.frag_container, mWalletProfileFragment, mFragmentTagWalletProfile);

            // Called directly on the new instance so it runs its visible-state handling at once.
            mWalletProfileFragment.onHiddenChanged(false);
        } else {
            fragmentTransaction.show(mWalletProfileFragment);
        }

        // commitAllowingStateLoss avoids the IllegalStateException that commit() throws after the
        // activity's state has been saved, at the cost of the change possibly not being restored.
        fragmentTransaction.commitAllowingStateLoss();

        mCurrentFragment = mWalletProfileFragment;
    }

    @Override
    public void showWarningDialog(String title, String content, String button,
                                  View.OnClickListener onClickListener,
                                  String cancal, View.OnClickListener onCancalClickListener) {
        new MyntReminderPopWin(this).setTitle(title)
                .setMsg(content)
                .setConfirmButton(button, (popup, v) -> {
                    popup.dismiss();

                    onClickListener.onClick(v);
                })
                .build()
                .showAtWindowBottom();
    }

    @Override
    public void toWalletActivateFragment(String tokenName, String address) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);

        if (mCurrentFragment != null) {
            fragmentTransaction.hide(mCurrentFragment);
        }

        if (mWalletActivateFragment == null) {
            UserCloudApi.UserPrefs user = MyntApplication.getCurrentUser().getUserPrefs();
            mWalletActivateFragment = WalletActivateFragment.Companion.newInstance(
                    String.valueOf(user.getUserId()), user.getToken());
            fragmentTransaction.add(R.id.frag_container, mWalletActivateFragment, mFragmentTagWalletActivate);

            mWalletActivateFragment.onHiddenChanged(false);
        } else {
            fragmentTransaction.show(mWalletActivateFragment);
        }

        fragmentTransaction.commitAllowingStateLoss();

        mCurrentFragment = mWalletActivateFragment;
    }

    @Override
    public void toAccountBillFragment(String tokenId) {
        WalletRecordActivity.toActivity(this, tokenId);
    }

    @Override
    public void toWeb(@NonNull String url) {
        HtmlActivity.toActivity(this, R.string.WLLTRULE_TXT_TITLE, url);
    }

    @Override
    public void onPromptSmartSafeZoneWifi(String markedSSID) {
        new MyntPopWin(this)
                .setIcon(R.drawable.dialog_safezone_60dp)
                .setTitle(R.string.SECURE_AREA)
                .setMsg(findString(R.string.SECURE_AREA_WIFI_MESSAGE, markedSSID))
                .setConfirmButton(R.string.SECURE_AREA_WIFI_CONFORM, (popup, v) -> {
                    popup.dismiss();

                    Bundle bundle = new Bundle();
                    bundle.putInt("loc_type", 0);
                    Intent intent = new Intent(MainActivity.this, SecureLocationActivity.class);
                    intent.setAction("com.melnovan.mynt.action.ADD");
                    intent.putExtra("SAFEZONE_WIFI", markedSSID);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }).setNeverButton(R.string.NEVER_TIPS_TITLE, (popup, v) -> {
            popup.dismiss();

            mMainPresenter.setSmartSafeZoneEnabled(false);
        }).build().showAtWindowBottom();
    }

    @Override
    public void onLostDevicesFound(List<LocationRecord> records) {
        // Collects the serial numbers of found devices for the popup avatars while marking each
        // one found and storing its coordinates with a fixed accuracy of 0.
        String[] sns = new String[records.size()];

        for (LocationRecord locationRecord : records) {
            mDevicePresenter.markDeviceFound(locationRecord.getAddress());

            float accuracy = 0;
            mDevicePresenter.updateLocation(locationRecord.getAddress(),
                    locationRecord.getLatitude(), locationRecord.getLongitude(), accuracy);

            // The slot is looked up with indexOf, so each record's serial lands at the position of
            // the first equal record in the list.
            sns[records.indexOf(locationRecord)] = locationRecord.getAddress();
        }

        new MyntPopWin(this)
                .setIcon(R.drawable.dialog_found_60dp)
                .setTitle(R.string.LOST_FOUND_TITLE)
                .setMsg(R.string.LOST_FOUND_HINT)
                .setAvatars(sns)
                .setAvatarItemClickListener((view, position, device) -> {
                    // Tapping an avatar opens the map for that device; the intent is started from
                    // the application context, so FLAG_ACTIVITY_NEW_TASK is required.
                    Intent intent = new Intent(MyntApplication.getInstance(), DeviceMapActivity.class);
                    intent.putExtra("sn", device.getSerialNumber());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyntApplication.getInstance().startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
                })
                .build()
                .showAtWindowBottom();
    }

    @Override
    public void onLoginOtherDevice() {
        // Another phone logging into the same account forces this session to log out.
        forcedLoginOut();
    }

    @Override
    public void onSyncSuccess() {
        if (mListFragment != null) {
            mListFragment.reloadList();
        }
    }

    @Override
    public void onSyncError(int errorCode, String errorMessage) {
        // Sync failures are wrapped in a CloudException and handled by the base activity's common
        // exception path.
        onException(new CloudException(errorCode, errorMessage));
    }

    /**
     * 列表
     */
    private void toListFragment() {
        // Same hide-current, then show-or-add pattern as the other switch methods; the list
        // fragment is added only once and later just shown.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        if (mCurrentFragment != null) {
            fragmentTransaction.hide(mCurrentFragment);
        }

        if (mListFragment == null) {
            mListFragment = MainListFragment.newInstance();
            fragmentTransaction.add(R.id.frag_container, mListFragment, mFragmentTagList);
        } else {
            fragmentTransaction.show(mListFragment);
        }

        fragmentTransaction.commitAllowingStateLoss();

        mCurrentFragment = mListFragment;
    }

    /**
     * 地图
     */
    private void toMapFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        if (mCurrentFragment != null) {
            fragmentTransaction.hide(mCurrentFragment);
        }

        if (mMapFragment == null) {
            mMapFragment = MainMapFragment.newInstance();
            fragmentTransaction.add(R.id.frag_container, mMapFragment, mFragmentTagMap);
        } else {
            fragmentTransaction.show(mMapFragment);
        }

        fragmentTransaction.commitAllowingStateLoss();

        mCurrentFragment = mMapFragment;
    }

    private void showRateAppDialog() {
        AppInfoPrefs prefs = new AppInfoPrefs(getApplicationContext());
        if (prefs.isAppRated()) {
            return;
        }

        long installedTime = prefs.getInstallTime();
        // Elapsed milliseconds divided by 86,400,000 gives whole days, truncated: an install 6.9
        // days ago counts as 6 and shows no dialog.
        int installedDays = (int) ((System.currentTimeMillis() - installedTime) / (1000 * 60 * 60 * 24));
        if (installedDays >= 7) {
            // Any of the three buttons marks the app rated, so the dialog stops appearing once a
            // choice is made; closing it by other means leaves the flag unset and it returns on
            // the next launch.
            new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
                    .setTitle("Rate us")
                    .setMessage("Please rate us in app store")
                    .setPositiveButton("Support us", (dialog, id) -> {
                        dialog.dismiss();

                        ChannelChecker.checkChannel(MyntApplication.getInstance());

                        prefs.setAppRated(true);
                    })
                    .setNegativeButton("Make suggestions", (dialog, id) -> {
                        dialog.dismiss();

                        ChannelChecker.checkChannel(MyntApplication.getInstance());

                        prefs.setAppRated(true);
                    })
                    .setNeutralButton("No, thanks", (dialog, id) -> {
                        dialog.dismiss();

                        prefs.setAppRated(true);
                    })
                    .create().show();
        }
    }

    @Override
    protected void onPushEvent(int type, Object... objects) {
        super.onPushEvent(type, objects);

        // Event codes decide the reaction: 102, 303 and 401 to 403 reload the list if it exists,
        // 301 and 302 resync devices with the cloud, 501 checks the login again, and 106 plays a
        // device alarm.
        switch (type) {
            case 102:
                if (mListFragment != null) {
                    mListFragment.reloadList();
                }
                break;
            case 301:
                mCloudSyncManager.syncDevicesWithCloud();
                break;
            case 302:
                mCloudSyncManager.syncDevicesWithCloud();
                break;
            case 303:
            case 401:
            case 402:
            case 403:
                if (mListFragment != null) {
                    mListFragment.reloadList();
                }
                break;
            case 501:
                mMainPresenter.checkOtherLogin(MyntApplication.getCurrentUser());
                break;
            case 106:
                // For event 106 the first extra argument must be the device serial as a String; it
                // selects the device whose long-alarm setting decides what is played.
                String sn = (String) objects[0];
                DeviceState device = DeviceRegistry.getInstance().getDevice(sn);
                AlarmController.getInstance().playAlarm(LossSettings.getLongAlarmValue(device));
                break;
        }
    }
}
