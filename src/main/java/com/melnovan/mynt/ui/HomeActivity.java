/*
 * Runs the home screen: a left slide-out menu beside one fragment container that switches between
 * scan, map, device and settings screens. onCreate builds the menu and fragment controllers and
 * loads the device store into the menu adapter. It also registers a device listener and two
 * broadcast receivers, all removed again in onDestroy. Static helpers send broadcasts that these
 * receivers turn into map navigation or a menu refresh. checkDeviceSetup runs only while the
 * window is attached and no intro fragment is on screen. It then either starts SetupActivity or
 * shows the Bluetooth prompt.
 */
package com.melnovan.mynt.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melnovan.app.AppStatus;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.content.HelpContentLoader;
import com.melnovan.content.model.HelpItem;
import com.melnovan.common.CrashReporter;
import com.melnovan.common.dialog.EnableProgressDialog;
import com.melnovan.common.user.UserSettings;
import com.melnovan.mynt.MyApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.core.DeviceManager;
import com.melnovan.mynt.core.DeviceStore;
import com.melnovan.mynt.core.ServiceLocator;
import com.melnovan.mynt.entity.MyntDevice;
import com.melnovan.mynt.service.MusicService;
import com.melnovan.mynt.ui.adapter.DeviceListAdapter;
import com.melnovan.mynt.ui.dialog.DialogHelper;
import com.melnovan.mynt.ui.fragment.DeviceFragment;
import com.melnovan.mynt.ui.fragment.IntroFragment;
import com.melnovan.mynt.ui.fragment.MapFragment;
import com.melnovan.mynt.ui.fragment.PlaybackFragment;
import com.melnovan.mynt.ui.fragment.ScanFragment;
import com.melnovan.mynt.ui.fragment.SettingsFragment;
import com.melnovan.mynt.ui.helper.AvatarLoader;
import com.melnovan.mynt.ui.helper.MenuPresenter;
import com.melnovan.mynt.ui.helper.OverlayManager;
import com.melnovan.mynt.ui.popup.BluetoothPrompt;
import com.melnovan.mynt.ui.popup.DevicePopup;
import com.melnovan.mynt.ui.popup.StartupPopup;
import com.melnovan.mynt.ui.widget.CircleImageView;
import com.melnovan.mynt.util.ActivityNavigator;
import com.melnovan.showcase.ShowcaseInfo;
import com.melnovan.showcase.ShowcaseManager;

import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class HomeActivity extends BaseActivity implements MenuPresenter.Callback {

    /**
     * The full class name is also the prefix of the saved-state key below.
     */
    private static final String TAG = HomeActivity.class.getName();

    /**
     * Prefixed with the class name so the drawer entry stays apart from what MenuPresenter writes
     * into the same instance-state bundle.
     */
    private static final String MENU_DRAWER_STATE_KEY = TAG + ".menuDrawer";

    /**
     * The stored meaning is inverted: true (also the default) means the intro still has to be
     * shown, and onIntroFinished writes false.
     */
    public static final String KEY_FIRST_SHOW_INTRO_DONE = "first_show_intro_done";

    // fragment index
    public static final int FRAGMENT_SCAN = 1;
    /**
     * These codes are stored in FragmentController.currentFragmentType, which holds -1 until the
     * first fragment is shown.
     */
    public static final int FRAGMENT_MAP = 2;
    public static final int FRAGMENT_DEVICE = 3;
    public static final int FRAGMENT_SETTINGS = 4;

    // managers
    DeviceManager deviceManager = DeviceManager.getInstance();
    AvatarLoader avatarLoader = deviceManager.getAvatarLoader();
    /**
     * Filled by load() in onCreate before the adapter and the login header read getDevices().
     */
    DeviceStore deviceList = deviceManager.getDeviceStore();
    private ServiceLocator bleManager = ServiceLocator.getInstance();

    MenuController menuController;
    FragmentController fragmentController;
    OverlayManager overlayManager;
    private DialogHelper dialogHelper;

    private DeviceManager.DeviceListener deviceListener;
    private MapOpenReceiver mapReceiver;
    private DevicesChangedReceiver devicesReceiver;

    private DeviceListAdapter deviceAdapter;

    /**
     * The popup from the latest connectDevice call; its sn drives getCurrentSn, isConnectedTo and
     * the ready check in onResume.
     */
    DevicePopup connection;
    DevicePopup.Listener connectionListener;
    /**
     * Non-null only while a prompt created by showBluetoothGuide is live, which stops a second one
     * from stacking.
     */
    BluetoothPrompt bluetoothGuide;

    /**
     * Set and cleared by onAttachedToWindow and onDetachedFromWindow; the prompts hang off the
     * window, so checkDeviceSetup and showBluetoothGuide do nothing while this is false.
     */
    private boolean attached = false;

    // accessors used by the listener classes of this package
    static void access$500(HomeActivity activity, Device device, int code) {
        activity.handleDeviceError(device, code);
    }

    /**
     * Forwards to refreshDeviceFragment, which acts only when the device screen is showing that
     * sn.
     */
    static void access$600(HomeActivity activity, String sn) {
        activity.refreshDeviceFragment(sn);
    }

    static boolean access$700(HomeActivity activity, Device device) {
        return activity.isConnectedTo(device);
    }

    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        com.umeng.update.c.c(this);

        // Must run before FragmentController: its constructor attaches the drawer and sets the
        // content layout holding R.id.frag_container, into which FragmentController's constructor
        // at once adds the scan fragment.
        menuController = new MenuController(savedInstanceState);

        fragmentController = new FragmentController(savedInstanceState);

        dialogHelper = new DialogHelper(this);

        // Menu clicks come back through the MenuPresenter.Callback methods below.
        getMenuPresenter().setCallback(this);

        // 加载设备数据
        deviceList.load();

        // The adapter starts with the list as loaded here; DevicesChangedReceiver later swaps in a
        // fresh list from the store.
        deviceAdapter = new DeviceListAdapter(this, deviceList.getDevices());
        getMenuPresenter().setAdapter(deviceAdapter);

        overlayManager = new OverlayManager(this);

        // Listeners and receivers are registered once per creation and paired with the unregister
        // calls in onDestroy.
        registerDeviceListener();
        registerMapReceiver();
        registerDevicesReceiver();

        showFirstRunIntro();

        bleManager.start();

    }

    /**
     * From API 33 the receiver is registered as not exported, so only this app's broadcasts reach
     * it; older versions use the plain overload, and the static senders still limit delivery by
     * setting the package.
     */
    private void registerMapReceiver() {
        IntentFilter filter = new IntentFilter(HomeActivity.MapOpenReceiver.ACTION_OPEN_MAP);
        mapReceiver = new MapOpenReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mapReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mapReceiver, filter);
        }
    }

    /**
     * The null check and reset make a repeated call a no-op.
     */
    private void unregisterMapReceiver() {
        if (mapReceiver != null) {
            unregisterReceiver(mapReceiver);
            mapReceiver = null;
        }
    }

    private void registerDevicesReceiver() {
        IntentFilter filter = new IntentFilter(HomeActivity.DevicesChangedReceiver.ACTION_DEVICES_CHANGED);
        devicesReceiver = new DevicesChangedReceiver();
        registerReceiver(devicesReceiver, filter);
    }

    private void unregisterDevicesReceiver() {
        if (devicesReceiver != null) {
            unregisterReceiver(devicesReceiver);
            devicesReceiver = null;
        }
    }

    public void setConnectionListener(DevicePopup.Listener listener) {
        connectionListener = listener;
    }

    @Override
    protected void onResume() {
        // Refreshes the menu, then sets the open popup to state 4 if findDevice returns that sn's
        // device with its ready flag set. It also updates the login header and rechecks setup,
        // which returns early until the window is attached.
        super.onResume();

        // 设置菜单数据更新
        final MenuPresenter menuHelper = getMenuPresenter();
        menuHelper.refresh();

        if (connection != null) {
            String sn = connection.getSn();
            MyntDevice device = deviceManager.findDevice(sn);
            if (device != null && device.ready) {
                connection.setState(4);
            }
        }
        menuController.refreshLoginState();
        checkDeviceSetup();
    }

    /**
     * Builds the startup popup only when the store reports that a notice is needed; its listener
     * receives the popup itself.
     */
    private void showFirstRunIntro() {
        if (deviceList.needsStartupNotice()) {
            final StartupPopup introDialog = new StartupPopup(this, 180);
            introDialog.setListener(new StartupPopupListener(this, introDialog));
        }
    }

    @Override
    protected void onPause() {
        // Releases the media-button registration on every pause.
        super.onPause();
        stopMusicService();
    }

    @Override
    protected void onDestroy() {
        // Each unregister helper nulls its field, so these calls stay harmless if registration
        // never happened.
        unregisterDeviceListener();
        unregisterMapReceiver();
        unregisterDevicesReceiver();
        super.onDestroy();
    }

    // -- Getter

    public MenuController getMenuController() {
        return menuController;
    }

    public FragmentController getFragmentController() {
        return fragmentController;
    }

    public MenuPresenter getMenuPresenter() {
        return menuController.getMenuHelper();
    }

    public MenuDrawer getMenuDrawer() {
        return menuController.getMenuDrawer();
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    // -- Event Handlers

    @Override
    public void onItemHomeCLick(View v) {
        // The drawer is still closed even when showScanFragment returns early because the scan
        // screen is already current.
        fragmentController.showScanFragment();
        menuController.closeDrawerIfOpen();
    }

    @Override
    public void onDeviceItemClick(View v, int position, MyntDevice device) {
        // If a device screen is already current, it is pointed at the new device instead of being
        // replaced.
        fragmentController.showDeviceFragment(device);
        menuController.closeDrawerIfOpen();
    }

    @Override
    public void onBtnPurchaseClick(View view) {
        // SINGLE_TOP reuses an IntroActivity already at the top of the task instead of stacking a
        // new one; the BUY action is set for it to read.
        Intent intent = new Intent(this, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("com.melnovan.mynt.action.BUY");
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    public void onBtnSettingsClick(View view) {
        fragmentController.showSettingsFragment();
        menuController.closeDrawerIfOpen();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open or opening drawer; only when nothing was closed does the
        // default back handling run.
        if (!menuController.closeDrawerIfOpen()) {
            super.onBackPressed();
        }
    }

    // -- Menu

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The drawer state and the presenter state travel in the same bundle that
        // onSaveInstanceState fills.
        menuController.restoreState(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        menuController.saveState(state);
    }

    // -- Dialog

    private void handleDeviceError(Device device, int code) {
        // Codes 100 and 101 show a plain info dialog, 102 powers on Bluetooth without any dialog
        // text, and 200 shows the search-failed dialog with a listener; any other code is ignored.
        switch (code) {
            case 100:
                dialogHelper.show(code, R.string.BT_INFO, R.string.BLE_NOT_SUPPORT);
                break;
            case 101:
                dialogHelper.show(code, R.string.BT_INFO, R.string.BT_NOT_SUPPORT);
                break;
            case 102:
                requestEnableBluetooth();
                break;
            case 200:
                dialogHelper.showWithListener(code, R.string.BT_INFO, R.string.BLE_SEARCH_FAILED,
                        new SearchFailedDialogListener(this));
                break;
        }
    }

    /**
     * 直接开启蓝牙并显示进度对话框
     */
    private void requestEnableBluetooth() {
        // Nothing happens when the device has no adapter or Bluetooth is already on.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            if (!defaultAdapter.isEnabled()) {
                final EnableProgressDialog dialog = new EnableProgressDialog(this);
                dialog.setListener(new BluetoothEnableListener(this, dialog));
                // The progress dialog goes up before enable(), which returns at once while the
                // adapter powers up; the listener receives the dialog so it can close it.
                dialog.show();
                defaultAdapter.enable();
            }
        }
    }

    // -- Device Popup

    public void connectDevice(String sn, int mode) {
        // Replaces the stored popup reference; the popup is shown inside the drawer's content
        // container, over the fragment area.
        connection = new DevicePopup(this, sn, mode);
        connection.setActionListener(new DevicePopupActionListener(this));
        connection.setStateListener(new DevicePopupStateListener(this));
        connection.show(getMenuDrawer().getContentContainer());
    }

    public String getCurrentSn() {
        // Null until the first connectDevice call.
        return connection == null ? null : connection.getSn();
    }

    private boolean isConnectedTo(Device device) {
        // Matches the popup's sn against the device's alias field and is false whenever either
        // side is missing; the popup's sn must be non-null.
        return connection != null && device != null &&
                connection.getSn().equals(device.alias);
    }

    // -- Device State

    private void registerDeviceListener() {
        // The null guard keeps one listener registered at most, however often this is called.
        if (deviceListener == null) {
            deviceListener = new DeviceEventListener(this);
            deviceManager.addListener(deviceListener);
        }
    }

    private void unregisterDeviceListener() {
        if (deviceListener != null) {
            deviceManager.removeListener(deviceListener);
            deviceListener = null;
        }
    }

    private void refreshDeviceFragment(String sn) {
        FragmentController fc = getFragmentController();
        // Ignored unless the device screen is current and shows the device with this sn.
        if (fc.getCurrentFragmentType() != FRAGMENT_DEVICE) {
            return;
        }
        DeviceFragment deviceFrag = (DeviceFragment) fc.getCurrentFragment();
        if (deviceFrag.getDevice().getSn().equals(sn)) {
            deviceFrag.refresh();
        }
    }

    private void stopMusicService() {
        MusicService.unregisterMediaButton(this);
    }

    /**
     * Package-visible so other classes in this package can trigger a menu refresh.
     */
    final void refreshMenu() {
        MenuPresenter menuHelper = getMenuPresenter();
        menuHelper.refresh();
    }

    /**
     * 在后台启动地图，定位到指定坐标
     */
    public static void startMapAtLocation(Context context, double latitude, double longitude) {
        // Broadcast limited to this app's package, picked up by MapOpenReceiver, which exists only
        // between onCreate and onDestroy. With no HomeActivity alive, nothing happens.
        Intent intent = new Intent();
        intent.setAction(MapOpenReceiver.ACTION_OPEN_MAP);
        intent.setPackage(context.getPackageName());
        // These extra keys are the ones MapOpenReceiver reads back for the location type.
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra(MapOpenReceiver.EXTRA_MAP_TYPE, MapOpenReceiver.MAP_TYPE_LOCATION);
        context.sendBroadcast(intent);
    }

    /**
     * 在后台启动地图，地图定位到指定Sn对应设备
     */
    public static void startMapForDevice(Context context, String sn) {
        // Same broadcast path as startMapAtLocation, carrying an sn instead; a null sn is later
        // dropped by showMapForSn.
        Intent intent = new Intent();
        intent.setAction(MapOpenReceiver.ACTION_OPEN_MAP);
        intent.setPackage(context.getPackageName());
        intent.putExtra("sn", sn);
        intent.putExtra(MapOpenReceiver.EXTRA_MAP_TYPE, MapOpenReceiver.MAP_TYPE_SN);
        context.sendBroadcast(intent);
    }

    /**
     * Picked up by DevicesChangedReceiver, which rereads the device store into the menu.
     */
    public static void notifyDevicesChanged(Context context) {
        Intent intent = new Intent();
        intent.setAction(DevicesChangedReceiver.ACTION_DEVICES_CHANGED);
        context.sendBroadcast(intent);
    }

    /**
     * Refreshes the menu after device changes: it reloads the adapter from the store and updates
     * the login header, whose total count comes from the same list.
     */
    public final class DevicesChangedReceiver extends BroadcastReceiver {

        public static final String ACTION_DEVICES_CHANGED = "devices_changed";

        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            if (paramIntent.getAction().equals(ACTION_DEVICES_CHANGED)) {
                // Skipped until onCreate has built the adapter.
                if (deviceAdapter != null) {
                    CrashReporter.log(TAG, "devicechanged");
                    deviceAdapter.setDevices(deviceList.getDevices());
                    deviceAdapter.notifyDataSetChanged();
                    menuController.refreshLoginState();
                }
            }
        }
    }

    /**
     * Turns an open-map broadcast into a switch to the map screen, after closing the drawer.
     */
    public final class MapOpenReceiver extends BroadcastReceiver {

        public static final String ACTION_OPEN_MAP = "open_map_fragment";
        public static final String EXTRA_MAP_TYPE = "mapType";

        public static final int MAP_TYPE_SN = 1;
        public static final int MAP_TYPE_LOCATION = 2;

        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            if (paramIntent.getAction().equals(ACTION_OPEN_MAP)) {
                menuController.closeDrawerIfOpen();
                // A missing type extra reads as 0 and matches neither branch, so only the drawer
                // closes.
                int type = paramIntent.getExtras().getInt(EXTRA_MAP_TYPE);
                if (type == MAP_TYPE_LOCATION) {
                    double latitude = paramIntent.getExtras().getDouble("latitude");
                    double longitude = paramIntent.getExtras().getDouble("longitude");
                    getFragmentController().showMapAtLocation(latitude, longitude);
                } else if (type == MAP_TYPE_SN) {
                    String sn = paramIntent.getExtras().getString("sn");
                    getFragmentController().showMapForSn(sn);
                }
            }
        }
    }

    /**
     * Keeps exactly one current fragment and its type code. Scan and device fragments are found
     * again by tag and hidden when left. Map and settings fragments are built anew each time and
     * removed when left. Each show method updates the current fields right after committing, so a
     * following call already sees the new type.
     */
    public class FragmentController implements IntroFragment.Callback {

        private Fragment currentFragment;
        private int currentFragmentType = -1;
        private IntroFragment introFragment;

        /**
         * Read from preferences once, on the first showIntroIfNeeded call, then kept in memory.
         */
        private boolean introEnabled;
        private boolean introChecked;

        public FragmentController(Bundle savedInstanceState) {
            // The scan screen is always the first fragment, shown during activity creation.
            showScanFragment();
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        public int getCurrentFragmentType() {
            return currentFragmentType;
        }

        private void setCurrentFragment(Fragment fragment, int type) {
            currentFragment = fragment;
            currentFragmentType = type;
            // A PlaybackFragment is marked active whenever it becomes current.
            if (fragment instanceof PlaybackFragment) {
                ((PlaybackFragment) currentFragment).setActive(true);
            }
        }

        /**
         * Does nothing when there is no current fragment or the target type is already current, so
         * no hide or remove is ever queued for the fragment about to be shown.
         */
        private void hideOrRemoveCurrent(FragmentTransaction ft, int type) {
            if (currentFragment != null) {
                if (currentFragmentType != type) {
                    switch (currentFragmentType) {
                        case FRAGMENT_SCAN:
                        case FRAGMENT_DEVICE:
                            ft.hide(currentFragment);
                            break;
                        case FRAGMENT_MAP:
                        case FRAGMENT_SETTINGS:
                            ft.remove(currentFragment);
                            break;
                    }
                }
            }
        }

        public void showScanFragment() {
            if (currentFragmentType == FRAGMENT_SCAN) {
                return;
            }

            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentByTag("flag_scan");

            FragmentTransaction ft = fm.beginTransaction();

            // Leaving the map deactivates it and uses the flip-left animation; other transitions
            // are not animated.
            if (currentFragmentType == FRAGMENT_MAP) {
                MapFragment mapFragment = (MapFragment) currentFragment;
                mapFragment.setActive(false);
                ft.setCustomAnimations(R.anim.flip_left_in, R.anim.flip_left_out);
            }

            hideOrRemoveCurrent(ft, FRAGMENT_SCAN);

            if (fragment == null) {
                fragment = new ScanFragment();
                ft.add(R.id.frag_container, fragment, "flag_scan");
            } else {
                ScanFragment scanFragment = (ScanFragment) fragment;
                scanFragment.reset();
                // The reused scan view gets default alpha, rotation and scale back before it is
                // shown again.
                resetFragmentView(fragment);
                ft.show(fragment);
            }
            // commitAllowingStateLoss lets broadcast-driven switches run even after the state was
            // saved, at the cost of this change possibly not being restored.
            ft.commitAllowingStateLoss();
            setCurrentFragment(fragment, FRAGMENT_SCAN);

            // Checked on every return to the scan screen, so the intro lays over it until
            // finished.
            showIntroIfNeeded();
        }

        public void showMapUnknownLocation() {
            // NaN coordinates select the unlocated map in showMapAtLocation.
            showMapAtLocation(Double.NaN, Double.NaN);
        }

        public void showMapForSn(String sn) {

            // While the map is already current, the request is dropped, even one for a different
            // sn.
            if (currentFragmentType == FRAGMENT_MAP) {
                return;
            }

            if (sn == null) {
                return;
            }

            FragmentManager fm = getFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            MapFragment mapFragment = MapFragment.forSn(sn);

            // Leaving the scan screen deactivates it and flips right, mirroring the flip-left path
            // in showScanFragment.
            if (currentFragmentType == FRAGMENT_SCAN) {
                ScanFragment scanFragment = (ScanFragment) currentFragment;
                scanFragment.setActive(false);
                ft.setCustomAnimations(R.anim.flip_right_in, R.anim.flip_right_out);
            }

            hideOrRemoveCurrent(ft, FRAGMENT_MAP);

            // Added without a tag, so each visit creates a new MapFragment that
            // hideOrRemoveCurrent later removes.
            ft.add(R.id.frag_container, mapFragment);
            ft.commitAllowingStateLoss();
            setCurrentFragment(mapFragment, FRAGMENT_MAP);

        }

        /**
         * The intro is added over the current fragment in the same container, without hiding it.
         * While introFragment is non-null the intro counts as showing, which blocks
         * checkDeviceSetup.
         */
        public void showIntroIfNeeded() {

            if (!introChecked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                introEnabled = prefs.getBoolean(KEY_FIRST_SHOW_INTRO_DONE, true);
                introChecked = true;
            }

            if (introEnabled && introFragment == null) {

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (introFragment == null) {
                    introFragment = new IntroFragment();
                }
                introFragment.setCallback(this);
                ft.add(R.id.frag_container, introFragment);
                ft.commitAllowingStateLoss();

            }
        }

        public boolean isIntroShowing() {
            return introFragment != null;
        }

        @Override
        public void onIntroFinished() {
            // commit() writes false synchronously, so later launches skip the intro.
            // checkDeviceSetup then runs because the intro no longer blocks it.
            if (introFragment != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(introFragment);
                ft.commitAllowingStateLoss();
                introFragment = null;

                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).edit();
                prefEditor.putBoolean(KEY_FIRST_SHOW_INTRO_DONE, false);
                prefEditor.commit();
                introEnabled = false;
            }
            checkDeviceSetup();
        }

        public void showMapAtLocation(double latitude, double longitude) {
            if (currentFragmentType == FRAGMENT_MAP) {
                return;
            }

            FragmentManager fm = getFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            MapFragment mapFragment;
            // A NaN latitude or longitude opens MapFragment.newInstance() instead of a
            // located map. showMapUnknownLocation relies on this by passing (NaN, NaN).
            if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
                mapFragment = MapFragment.newInstance();
            } else {
                mapFragment = MapFragment.forLocation(latitude, longitude);
            }

            // Same scan-to-map flip as in showMapForSn.
            if (currentFragmentType == FRAGMENT_SCAN) {
                ScanFragment scanFragment = (ScanFragment) currentFragment;
                scanFragment.setActive(false);
                ft.setCustomAnimations(R.anim.flip_right_in, R.anim.flip_right_out);
            }

            hideOrRemoveCurrent(ft, FRAGMENT_MAP);

            ft.add(R.id.frag_container, mapFragment);
            ft.commitAllowingStateLoss();
            setCurrentFragment(mapFragment, FRAGMENT_MAP);
        }

        /**
         * On a first visit the fragment from the tag lookup is reused, or one is created; either
         * way it gets the device before the commit.
         */
        public void showDeviceFragment(MyntDevice device) {
            if (currentFragmentType == FRAGMENT_DEVICE) {
                DeviceFragment currentDeviceFrag = (DeviceFragment) currentFragment;
                currentDeviceFrag.setDevice(device);
            } else {

                FragmentManager fm = getFragmentManager();
                Fragment fragment = fm.findFragmentByTag("flag_device");

                FragmentTransaction ft = fm.beginTransaction();

                hideOrRemoveCurrent(ft, FRAGMENT_DEVICE);

                if (fragment == null) {
                    fragment = new DeviceFragment();
                    ft.add(R.id.frag_container, fragment, "flag_device");
                } else {
                    ft.show(fragment);
                }
                DeviceFragment deviceFragment = (DeviceFragment) fragment;
                deviceFragment.setDevice(device);

                ft.commitAllowingStateLoss();
                setCurrentFragment(fragment, FRAGMENT_DEVICE);
            }
        }

        /**
         * A new SettingsFragment is created on each visit and is removed when another screen is
         * shown.
         */
        public void showSettingsFragment() {
            if (currentFragmentType == FRAGMENT_SETTINGS) {
                return;
            }

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment fragment = new SettingsFragment();

            hideOrRemoveCurrent(ft, FRAGMENT_SETTINGS);

            ft.add(R.id.frag_container, fragment);
            ft.commitAllowingStateLoss();
            setCurrentFragment(fragment, FRAGMENT_SETTINGS);
        }

        private void resetFragmentView(Fragment fragment) {
            // Null when the fragment has no view yet, in which case nothing is reset.
            View view = fragment.getView();
            if (view != null) {
                view.setAlpha(1f);
                view.setRotationX(0f);
                view.setRotationY(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);
            }
        }

    }

    /**
     * Builds the drawer's menu view and attaches MenuDrawer around the activity content. Shows a
     * logged-in or logged-out header depending on the user session. bindViews has to run before
     * setupDrawer, because both MenuPresenter and the drawer take the inflated menuView.
     */
    public class MenuController {

        private MenuDrawer menuDrawer;
        private MenuPresenter menuHelper;
        /**
         * Read once when this controller is built; refreshLoginState queries it on every call.
         */
        UserSettings userSession = MyApplication.getUserSettings();
        private View menuView; /* 左侧菜单 */
        private View loggedInView;
        private CircleImageView userIcon;
        private TextView userName;
        private TextView totalDeviceCount;
        private View loggedOutView;
        private Button loginButton;
        private CircleImageView loginIcon;

        /**
         * One listener serves every clickable header view; it receives this controller.
         */
        private View.OnClickListener clickListener = new MenuClickListener(this);

        public MenuController(Bundle savedInstanceState) {
            bindViews();
            setupDrawer();
            // 显示左侧选项菜单
            menuHelper.showMenuItems();
        }

        public MenuDrawer getMenuDrawer() {
            return menuDrawer;
        }

        public MenuPresenter getMenuHelper() {
            return menuHelper;
        }

        private void bindViews() {

            // 左侧菜单
            menuView = getLayoutInflater().inflate(R.layout.menu, null);

            // Both header variants live under menu_header in the same layout, and
            // refreshLoginState makes exactly one of them visible.
            loggedInView = menuView.findViewById(R.id.menu_header).findViewById(R.id.menu_userinfo_login);
            loggedInView.setOnClickListener(clickListener);
            userIcon = (CircleImageView) loggedInView.findViewById(R.id.menu_usericon);
            userIcon.setOnClickListener(clickListener);
            userName = (TextView) loggedInView.findViewById(R.id.tv_username);
            userName.setOnClickListener(clickListener);
            totalDeviceCount = (TextView) loggedInView.findViewById(R.id.tv_total_num);

            loggedOutView = menuView.findViewById(R.id.menu_header).findViewById(R.id.menu_userinfo_unlogin);
            loginIcon = (CircleImageView) loggedOutView.findViewById(R.id.loginIcon);
            loginIcon.setOnClickListener(clickListener);
            loginButton = (Button) loggedOutView.findViewById(R.id.loginBtn);
            loginButton.setOnClickListener(clickListener);

            // The avatar goes into the logged-in icon only; the logged-out icon keeps its layout
            // image.
            avatarLoader.load(userIcon);

        }

        private void setupDrawer() {
            menuHelper = new MenuPresenter(menuView);

            // The drawer wraps the activity and sits behind the content on the left; the fragment
            // container layout becomes its content.
            menuDrawer = MenuDrawer.attach(HomeActivity.this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
            menuDrawer.setContentView(R.layout.activity_frag_container);
            menuDrawer.setMenuView(menuView);
            menuDrawer.setDropShadowEnabled(false);
            menuDrawer.setMenuSize(getResources().getDimensionPixelSize(R.dimen.menuSize));

            // Runs once per creation; the showcase itself is skipped once it has been seen.
            showMenuShowcase(HomeActivity.this, menuDrawer);
        }

        public void toggleDrawer() {
            int drawerState = menuDrawer.getDrawerState();
            // Opening counts as open and closing as closed, so a tap while the drawer is closing
            // opens it again.
            if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
                menuDrawer.closeMenu();
            } else if (drawerState == MenuDrawer.STATE_CLOSED || drawerState == MenuDrawer.STATE_CLOSING) {
                menuDrawer.openMenu();
            }
        }

        /**
         * Returns true only when it started a close, which is what onBackPressed relies on.
         */
        public boolean closeDrawerIfOpen() {
            boolean needsClose = false;
            int drawerState = menuDrawer.getDrawerState();
            if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
                menuDrawer.closeMenu();
                needsClose = true;
            }
            return needsClose;
        }

        public void restoreState(Bundle state) {
            // The Android framework calls this only with a non-null bundle.
            Parcelable drawerState = state.getParcelable(MENU_DRAWER_STATE_KEY);
            menuDrawer.restoreState(drawerState);
            menuHelper.restoreState(state);
        }

        public void saveState(Bundle state) {
            state.putParcelable(MENU_DRAWER_STATE_KEY, menuDrawer.saveState());
            menuHelper.saveState(state);
        }

        public void refreshLoginState() {
            if (userSession.isLoggedIn()) {
                loggedInView.setVisibility(View.VISIBLE);
                loggedOutView.setVisibility(View.GONE);
                userName.setText(userSession.getUser().getName());
                // The count is the store's current list size formatted into MYNTS_IN_TOTAL; for 3
                // devices the string gets 3. In the logged-out branch the name and count are left
                // as they were.
                totalDeviceCount.setText(getString(R.string.MYNTS_IN_TOTAL, deviceList.getDevices().size()));
            } else {
                loggedInView.setVisibility(View.GONE);
                loggedOutView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 检测设备的引导流程
     */

    public void checkDeviceSetup() {
        // Called from onAttachedToWindow, onResume and onIntroFinished; the first two guards make
        // it a no-op until the window exists and the intro is gone.
        if (!attached) {
            return;
        }
        if (fragmentController.isIntroShowing()) {
            return;
        }
        boolean shouldRefresh = false;
        HelpContentLoader helpLoader = new HelpContentLoader(this);
        // A non-empty list launches SetupActivity flagged as detected. A null or empty list shows
        // the Bluetooth guide and refreshes the scan screen instead.
        List<HelpItem> helpList = helpLoader.load(true);
        if (helpList != null && helpList.size() > 0) {
            Intent setupIntent = new Intent(this, SetupActivity.class);
            setupIntent.putExtra("detected", true);
            ActivityNavigator.start(this, setupIntent);
        } else {
            shouldRefresh = true;
            showBluetoothGuide();
        }
        if (shouldRefresh) {
            refreshScanFragment();
        }
    }

    /**
     * 展示蓝牙引导
     */
    public void showBluetoothGuide() {
        // With Bluetooth on, any open prompt is dismissed. With it off, a prompt is created only
        // if none is open, anchored to the decor view. Repeated calls never stack prompts.
        if (!attached) {
            return;
        }
        if (AppStatus.isBluetoothOn()) {
            if (bluetoothGuide != null) {
                bluetoothGuide.dismiss();
                bluetoothGuide = null;
            }
        } else {
            if (bluetoothGuide == null) {
                bluetoothGuide = new BluetoothPrompt(this, new BluetoothGuideCallback(this));
                bluetoothGuide.setListener(new BluetoothGuideListener(this));
                bluetoothGuide.show(getWindow().getDecorView());
            }
        }
    }

    /**
     * 刷新扫描fragment 状态
     */
    private void refreshScanFragment() {
        // Only a ScanFragment that is currently shown is refreshed; other screens are left alone.
        Fragment fragment = getFragmentController().getCurrentFragment();
        if (fragment != null && fragment instanceof ScanFragment) {
            ((ScanFragment) fragment).refresh();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This is the first point where the window exists for the setup flow, so the check runs
        // here as well as in onResume.
        attached = true;
        checkDeviceSetup();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 首页提示功能
     */
    private void showMenuShowcase(Context context, MenuDrawer menu) {
        // 小于0表示尚未展示过
        if (ShowcaseManager.getState(context, "showcase_home_menu_item") < 0) {
            // The key ties this showcase to the saved state that getState reads above.
            ShowcaseManager manager = new ShowcaseManager(context, "showcase_home_menu_item");
            manager.addShowcase(new ShowcaseInfo.Builder(context)
                            .setShapeRect()
                            .setGravityBottom()
                            .setFullscreen(false)
                            .setPositionStart()
                            .setTextSize(180f)
                            .setTextResource(R.string.SHOWCASE_MENU_ITEM)
                            .setTextPaddingDimen(1, 180)
                            .setPaddingYStatusBar()
                            .build());
            // The drawer listener gets the showcase manager, and the manager's listener gets the
            // drawer, so drawer movement and showcase progress can act on each other.
            menu.setOnDrawerStateChangeListener(new MenuShowcaseDrawerListener(this, manager));
            manager.setListener(new MenuShowcaseListener(this, menu));
        }
    }
}
