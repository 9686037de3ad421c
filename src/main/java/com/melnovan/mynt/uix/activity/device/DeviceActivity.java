/*
 * Shows one device's detail screen: a collapsing header with the device's avatar, battery,
 * distance and connection text, a panel that opens to rename the device or change its avatar, a
 * row of function buttons, and a column of fragments below. onCreate reads the serial number from
 * the launching intent, then builds the presenters, toolbar, device info views and fragments in
 * that order, since later steps use views and helpers made by earlier ones. After that the screen
 * stays current by reacting to BLE, device and database events that match mSn, restyling views for
 * the connected or disconnected state. Subclasses supply the action sheet items and the list of
 * fragments through the two abstract hooks. Leaving the screen after a removal needs both the
 * database-removal callback and a device event, which may arrive in either order.
 */
package com.melnovan.mynt.uix.activity.device;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovan.common.util.DensityUtils;
import com.melnovan.common.util.PermissionUtils;
import com.melnovan.mynt.BitOps;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.api.model.Device;
import com.melnovan.mynt.ble.OadUpdater;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.manager.DeviceRegistry;
import com.melnovan.mynt.presenter.DeviceDataPresenter;
import com.melnovan.mynt.presenter.DeviceFuncPresenter;
import com.melnovan.mynt.presenter.DeviceInfoPresenter2;
import com.melnovan.mynt.presenter.iview.IDeviceInfoView;
import com.melnovan.mynt.uix.activity.AddBindClickButtonGuideActivity;
import com.melnovan.mynt.uix.activity.OadUpdateActivity;
import com.melnovan.mynt.uix.activity.report.ReportLossActivity;
import com.melnovan.mynt.uix.activity.report.ShareDeviceActivity;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.dlg.ActionSheetDialog;
import com.melnovan.mynt.uix.dlg.MyntReminderPopWin;
import com.melnovan.mynt.uix.helper.PhotoHelper;
import com.melnovan.mynt.uix.helper.StretchPanelHelper;
import com.melnovan.mynt.uix.helper.device.DeviceFuncHelper;
import com.melnovan.mynt.uix.view.binder.BatteryLevelDisplayer;
import com.melnovan.mynt.uix.view.binder.ConnectionTextDisplayer;
import com.melnovan.mynt.uix.view.binder.DistanceTextDisplayer;
import com.melnovan.mynt.uix.view.binder.HaloStateDisplayer;
import com.melnovan.mynt.uix.view.widget.BatteryView;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.uix.view.widget.StretchPanel;
import com.melnovan.mynt.util.AvatarLoader;
import com.melnovan.mynt.util.FirmwareUtils;

import java.io.File;
import java.util.List;

public abstract class DeviceActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener,
        View.OnClickListener, IDeviceInfoView,
        ActionSheetDialog.OnSheetItemClickListener,
        PhotoHelper.OnPhotoListener, StretchPanelHelper.StretchPanelStateChangeListener, DeviceFuncHelper.DeviceFuncListener {
    /**
     * Intent extra key holding the device serial number; onCreate reads it, and the OAD update and
     * button guide screens receive it under the same key.
     */
    public static final String ARG_SN = "sn";

    /**
     * Request code passed to requestPermissions for the camera and checked again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQ_CAMERA = 1;

    // menu items

    protected static final int OP_RENAME = 0;
    protected static final int OP_DISCONNECT = 1;
    protected static final int OP_REMOVE = 2;
    protected static final int OP_RECONNECT = 3;
    protected static final int OP_OAD_UPDATE = 4;
    /**
     * Values 6 to 9 have no case in onSheetActionClick here, so they reach its default branch and
     * do nothing in this class.
     */
    protected static final int OP_GPS_CHARGE = 6;
    protected static final int OP_GPS_SHARE = 7;
    protected static final int OP_GPS_TURN_OFF = 8;
    protected static final int OP_GPS_DEVICE_NETWORK_DETECTION = 9;

    @BindView(R.id.ll_content)
    LinearLayout mLLContent;

    @BindView(R.id.sp_device_info)
    StretchPanel mStretchPanel;

    @BindView(R.id.appBar)
    AppBarLayout mAppBarLayout;

    @BindView(R.id.text_title)
    TextView mTvTitle;

    @BindView(R.id.text_sub_title)
    TextView mTvSubTitle;

    /**
     * States for the collapsing title, kept so onOffsetChanged only touches views when the header
     * crosses from one state to another.
     */
    private static final int TITLE_STATE_EXPANDED = 1;
    private static final int TITLE_STATE_COLLAPSED = 2;
    private static final int TITLE_STATE_INTERNEDIATE = 3;

    /**
     * Starts expanded to match initToolbar, which hides the title and subtitle while the app bar
     * is fully open.
     */
    private int mTitleState = TITLE_STATE_EXPANDED;

    @BindView(R.id.iv_dot)
    ImageView mIvDot;

    @BindView(R.id.nsl_content)
    NestedScrollView mNSLContent;

    @BindView(R.id.rl_top)
    View mTopContentView;

    protected TextView mTextName;
    protected TextView mTextDistance;
    protected TextView mTextDisconnectTime;
    protected AvatarLoader mAvatarDisplayer;
    private ImageView mImgArrow;
    private BatteryView mBvElectricity;
    private TextView mTvElectricityValue;
    protected EditText mEditName;
    protected ImageView mImgCamera;
    protected ImageView mImgGallery;
    protected ImageView mImgDefault;
    protected CircleImageView mCivAvatar;

    protected StretchPanelHelper mStretchPanelHelper;
    protected PhotoHelper mPhotoHelper;
    /**
     * Holds DeviceManager and is used for connect, disconnect and alarm calls, while
     * mDeviceManager below holds DeviceRegistry.
     */
    protected DeviceManager mBleManager;
    protected DeviceRegistry mDeviceManager;
    protected DeviceDataPresenter mDevicePresenter;
    protected DeviceInfoPresenter2 mDeviceInfoPresenter;
    protected DeviceFuncHelper mDeviceFuncHelper;

    /**
     * Set by onRemoveSuccess; the screen closes only once this and FLAG_MEMORY_DELETED are both
     * true.
     */
    private boolean FLAG_DB_DELETED;
    /**
     * Set by device event 1011 for this serial; the counterpart of FLAG_DB_DELETED.
     */
    private boolean FLAG_MEMORY_DELETED;

    protected String mSn;

    /**
     * Content view of the stretch panel; HaloStateDisplayer redraws into it on several events.
     */
    protected View mStretchContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_waterfall);
        // Binding has to follow setContentView, because the @BindView fields are looked up in the
        // layout it inflates.
        ButterKnife.bind(this);
        // getExtras() is used without a null check, so the activity must be started with an intent
        // that carries ARG_SN.
        mSn = getIntent().getExtras().getString(ARG_SN);

        mDevicePresenter = new DeviceDataPresenter(this);
        mDeviceInfoPresenter = new DeviceInfoPresenter2(this);
        // Attached here and detached in onDestroy, so presenter callbacks only reach the view
        // while the activity exists.
        mDeviceInfoPresenter.attachView(this);
        mPhotoHelper = new PhotoHelper.ActivityPhotoHelper(this);
        mPhotoHelper.setOnPhotoListener(this);
        mAvatarDisplayer = new AvatarLoader();
        mBleManager = DeviceManager.getInstance();
        mDeviceManager = DeviceRegistry.getInstance();
        // d is dereferenced right away, so a device state must exist for mSn when the screen
        // opens.
        DeviceState d = findMTDevice(mSn);
        if (!d.online) {
            // Device info is synced from the presenter only when the device is offline.
            mDeviceInfoPresenter.syncDeviceInfo(mSn);
        }
        initToolbar();
        mAppBarLayout.addOnOffsetChangedListener(this);
        initDeviceInfoView(d);

        // Runs last so the fragment containers go into mLLContent after the header and function
        // views are set up.
        initWaterfallFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceState mtDevice = findMTDevice(mSn);
        // The dot beside the more button shows when a firmware update is possible, and it is
        // re-checked on every resume.
        mIvDot.setVisibility(OadUpdater.canUpdate(mtDevice) ? View.VISIBLE : View.GONE);

        // In develop mode only, the debug text view shows firmware, hardware and software versions
        // plus the serial.
        if (MyntApplication.developMode) {
            TextView textView = (TextView) findViewById(R.id.tv_debug);
            textView.setText("firmwareVersion:" + mtDevice.getFirmwareVersion() +
                    "\nhardwareVersion:" + mtDevice.getHardwareVersion() +
                    "\nsoftwareVersion:" + mtDevice.getSoftwareVersion() +
                    " \n sn:" + mSn);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDeviceInfoPresenter.detachView();
    }

    private void initToolbar() {
        ImageButton button = (ImageButton) findViewById(R.id.btn_left);
        button.setImageResource(R.drawable.ic_title_back);
        button.setOnClickListener(v -> finish());

        button = (ImageButton) findViewById(R.id.btn_right);
        button.setImageResource(R.drawable.titlebar_more_25x25dp);
        // The action sheet is rebuilt on each tap, so onActionSheetBuild can choose items from the
        // device's current state.
        button.setOnClickListener(v -> {
            ActionSheetDialog dlg = new ActionSheetDialog(this).builder();
            onActionSheetBuild(dlg);
            dlg.setCancelable(true);
            dlg.show();
        });

        DeviceState device = findMTDevice(mSn);

        mTvTitle.setText(device.getName());

        DistanceTextDisplayer distanceDisplayer = new DistanceTextDisplayer();
        distanceDisplayer.display(mTvSubTitle, mSn);

        // Both stay hidden while the header is expanded; onOffsetChanged shows them once the app
        // bar is fully collapsed.
        mTvTitle.setVisibility(View.GONE);
        mTvSubTitle.setVisibility(View.GONE);

    }

    private void initDeviceInfoView(DeviceState device) {

        // The helper inflates two layouts, a content view for the device summary and a stretch
        // view for the rename and avatar editor, and the lookups below pull widgets from each.
        mStretchPanelHelper = new StretchPanelHelper(this, mStretchPanel,
                R.layout.layout_device_info, R.layout.layout_stretch_device_info_edit);
        mStretchContentView = mStretchPanelHelper.getContentView();

        mBvElectricity = ButterKnife.findById(mStretchContentView, R.id.battery);
        mTvElectricityValue  = ButterKnife.findById(mStretchContentView, R.id.tv_battery);
        mCivAvatar = ButterKnife.findById(mStretchContentView, R.id.civ_avatar);
        mTextName = ButterKnife.findById(mStretchContentView, R.id.tv_device_name);
        mImgArrow = ButterKnife.findById(mStretchContentView, R.id.iv_arrow);
        mTextDistance = ButterKnife.findById(mStretchContentView, R.id.tv_state);
        mTextDisconnectTime = ButterKnife.findById(mStretchContentView, R.id.tv_sub_state);

        // This value picks the status bar colour, header background and avatar mask, and the same
        // three are restyled later by device events 1002 and 1003.
        boolean isConnnected = FirmwareUtils.isEnabled(device);

        if (!isConnnected) {
            getWindow().setStatusBarColor(Color.parseColor("#787a86"));
        }
        mTopContentView.setBackgroundResource(isConnnected ? R.drawable.device_connected_background : R.drawable.device_disconnected_background);

        BatteryLevelDisplayer batteryLevelDisplayer = new BatteryLevelDisplayer();
        batteryLevelDisplayer.updateView(device, mBvElectricity);
        batteryLevelDisplayer.updateView(device, mTvElectricityValue);
        mAvatarDisplayer.loadImage(mCivAvatar, device);
        mCivAvatar.setMaskColor(isConnnected ? 0 : getResources().getColor(R.color.disconnect_mask_color));

        ImageView imageView = ButterKnife.findById(mStretchContentView, R.id.iv_share_tag);
        int type = device.getDeviceType();
        // The share tag shows only for device type 1 when the current user is not the owner; all
        // other cases hide it.
        if(type == 1) {
            if(!device.isOwner()) {
                imageView.setVisibility(View.VISIBLE);
            }else {
                imageView.setVisibility(View.GONE);
            }
        }else {
            imageView.setVisibility(View.GONE);
        }

        //找回状态提示初始化
        HaloStateDisplayer haloStateDisplayer = new HaloStateDisplayer();
        haloStateDisplayer.display(mStretchContentView, mSn);

        mTextName.setText(device.getName());

        DistanceTextDisplayer distanceDisplayer = new DistanceTextDisplayer();
        distanceDisplayer.display(mTextDistance, mSn);

        ConnectionTextDisplayer disconnectTimeDisplayer = new ConnectionTextDisplayer();
        disconnectTimeDisplayer.display(mTextDisconnectTime, mSn);

        mStretchPanelHelper.setStateChangeListener(this);
        mStretchPanelHelper.attachClickListener(mStretchContentView);
        // Opening the panel depends on FirmwareUtils.isAvailable, a separate check from the
        // isEnabled one above.
        mStretchPanelHelper.setEnabled(FirmwareUtils.isAvailable(device));

        View view = mStretchPanelHelper.getStretchView();
        ((TextView) view.findViewById(R.id.tv_rename_tip)).setText(findString(R.string.RENAME));
        ((TextView) view.findViewById(R.id.tv_thumb_tip)).setText(findString(R.string.CUSTOMIZE_THUMBNAIL));
        ((TextView) view.findViewById(R.id.tv_gallery)).setText(findString(R.string.GALLERY));
        ((TextView) view.findViewById(R.id.tv_camera)).setText(findString(R.string.CAMERA));
        ((TextView) view.findViewById(R.id.tv_default)).setText(findString(R.string.DEFAULT));

        mEditName = ButterKnife.findById(view, R.id.editText_name);
        mEditName.setText(device.getName());
        // The cursor stays hidden until the field is tapped, and onStateChange hides it again when
        // the panel closes.
        mEditName.setCursorVisible(false);
        mEditName.setOnClickListener(v -> mEditName.setCursorVisible(true));

        mEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Each edit that differs from the stored name sends a rename at once, so typing "Keys"
            // from "Key" makes one renameDevice call. The equality check also stops a rename when
            // onStateChange refills the field with the current name, because setText fires this
            // watcher.
            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable.toString();

                DeviceState dev = findMTDevice(mSn);

                if(null == str
                        || null == dev
                        || dev.getName().equals(str)) {
                    return;
                }
                mDeviceInfoPresenter.renameDevice(mSn, str);
            }
        });

        mImgCamera = ButterKnife.findById(view, R.id.ic_camera);
        mImgCamera.setOnClickListener(this);

        mImgGallery= ButterKnife.findById(view, R.id.ic_gallery);
        mImgGallery.setOnClickListener(this);

        mImgDefault= ButterKnife.findById(view, R.id.ic_default);
        mImgDefault.setOnClickListener(this);

        //设置默认头像
        if(device.getDeviceType() == 2) {
            mImgDefault.setImageResource(R.drawable.ic_avatar_device_default_es_60dp);
            int a = DensityUtils.dpToPx(this, 3);
            mImgDefault.setPadding(a, a, a, a);
        }else if(device.getDeviceType() == 1) {
            mImgDefault.setImageResource(R.drawable.ic_avatar_device_default_gps_60dp);
            int a = DensityUtils.dpToPx(this, 3);
            mImgDefault.setPadding(a, a, a, a);
        }


        // The function helper is made from the device state here, and BLE and device events later
        // change its state or refresh it by serial.
        mDeviceFuncHelper = new DeviceFuncHelper((LinearLayout) findViewById(R.id.ll_device_function));
        mDeviceFuncHelper.setDeviceFuncListener(this);
        mDeviceFuncHelper.refreshDevice(device);
        mDeviceFuncHelper.setTextColor(Color.WHITE);
    }

    private void initWaterfallFragments() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // The list order from the subclass sets the top-to-bottom order of the fragments.
        List<FragmentSpec> specs = onWaterfallFragmentBuild();
        for (FragmentSpec spec: specs) {
            // Each fragment gets a new FrameLayout with a generated id that is added to mLLContent
            // before transaction.add uses that id as its container. Every spec is added in one
            // transaction and a single commit.
            FrameLayout layout = new FrameLayout(this);
            int id = View.generateViewId();
            layout.setId(id);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mLLContent.addView(layout);
            transaction.add(id, spec.fragment, spec.tag);
            transaction.show(spec.fragment);
        }
        transaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Photo capture starts only for this request code when the first result equals 0, which is
        // PackageManager.PERMISSION_GRANTED.
        if (grantResults.length > 0
                && requestCode == PERMISSION_REQ_CAMERA
                && grantResults[0] == 0) {

            mPhotoHelper.capturePhoto();
        }
    }

    @Override
    public void onSheetActionClick(int which, Object tag) {
        // The tag must be an Integer, because it is unboxed for the switch, so items built in
        // onActionSheetBuild need OP_ constants as tags.
        switch ((Integer) tag) {
            case OP_RENAME:
                // For rename, the header is expanded and the scroll view moved to the top so the
                // panel is in view. onStateChange(true) is then called to rotate the arrow and
                // load the name before the panel opens, and nothing happens if the panel is
                // already open.
                if (!mStretchPanelHelper.isPanelOpen()) {
                    mAppBarLayout.setExpanded(true, true);
                    mNSLContent.scrollTo(0, 0);
                    onStateChange(true);
                    mStretchPanelHelper.openPanel();
                }
                break;

            case OP_DISCONNECT:
                mBleManager.disconnectAndSave(mSn);
                break;

            // Removal waits for the confirm button, then asks the presenter to remove the device;
            // the screen closes later through the two delete flags.
            case OP_REMOVE:
                new MyntReminderPopWin(this)
                        .setTitle(R.string.REMOVE_TITLE)
                        .setMsg(R.string.REMOVE_MESSAGE)
                        .setConfirmButton(R.string.SECURE_AREA_DELETE_CONFIRM,
                                (dlg, v) -> {
                                    dlg.dismiss();
                                    mDeviceInfoPresenter.removeDevice(mSn);
                                })
                        .build()
                        .showAtWindowBottom();
                break;

            case OP_OAD_UPDATE: {
                DeviceState device = findMTDevice(mSn);
                // canUpdate is checked again here, so the update screen opens only while an update
                // is possible.
                if (OadUpdater.canUpdate(device)) {
                    Intent intent = new Intent(this, OadUpdateActivity.class);
                    intent.putExtra(ARG_SN, mSn);

                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAuthorizeWXSuccess() {}

    /**
     * Handles the database side of removal. If device event 1011 has already set
     * FLAG_MEMORY_DELETED, the device is disconnected and the screen closes; if not, the event
     * handler finishes the job when it arrives.
     */
    @Override
    public void onRemoveSuccess() {
        FLAG_DB_DELETED = true;
        if (FLAG_DB_DELETED && FLAG_MEMORY_DELETED) {
            mBleManager.disconnectDevice(mSn);
            finish();
        }
    }

    /**
     *
     * @param from true when the panel opens, false when it closes
     */
    @Override
    public void onStateChange(boolean from) {
        // Open rotates the arrow from 0 to -180 degrees about its centre and closing reverses it.
        // fillAfter keeps the arrow in its final angle after the 300 ms run, since without it the
        // arrow would snap back.
        RotateAnimation animation;
        if (from) {
            animation = new RotateAnimation(0, -180,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            DeviceState device = findMTDevice(mSn);
            // Refilled on each open, so edits abandoned in a previous open do not linger.
            mEditName.setText(device.getName());
        } else {
            animation = new RotateAnimation(-180, 0,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            mEditName.setCursorVisible(false);
        }
        animation.setDuration(300);
        animation.setFillAfter(true);
        mImgArrow.startAnimation(animation);

    }


    @Override
    public void onContentViewClick(View v) {}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ic_gallery:
                mPhotoHelper.pickPhoto();
                break;
            case R.id.ic_camera:
                // Below Android M, or when the permission is already held, capture starts at once;
                // otherwise it waits for onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQ_CAMERA);
                } else {
                    mPhotoHelper.capturePhoto();
                }
                break;

            case R.id.ic_default:
                // Passes an empty path rather than a file to updateAvatar.
                mDeviceInfoPresenter.updateAvatar(mSn, "");
                break;

            default:
                break;
        }
    }


    @Override
    public void onRingClick(View view) {
        DeviceState mtDevice = findMTDevice(mSn);
        // The alarm is toggled only for an online device; offline, a toast names the device
        // instead.
        if (mtDevice.online) {
            mBleManager.toggleAlarm(mtDevice);
        } else {
            showToast(findString(R.string.OFFLINE_TIPS, mtDevice.getName()));
        }
    }

    @Override
    public void onReconnectClick(View view) {
        // reconnect device
        if (!mBleManager.connectDevice(mSn)) {
            showToast(R.string.TOAST_AUTO_CONNECT);
            mDevicePresenter.updateSignal(mSn, findMTDevice(mSn).getFlags(), true);
        }
        mDeviceFuncHelper.setReconnectVisible(false);
    }

    @Override
    public void onReportClick(View view) {
        ReportLossActivity.toActivity(this, mSn);
    }

    @Override
    public void onFoundClick(View view) {
        // A new presenter is created on each tap and reports the device with false as the second
        // argument.
        DeviceFuncPresenter presenter = new DeviceFuncPresenter(this);
        presenter.reportDevice(mSn, false);
    }

    @Override
    public void onAskHelpClick(View view) {
        ShareDeviceActivity.toActivity(this, mSn);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        Log.v(TAG, "onOffsetChanged: offset=" + verticalOffset);
        // Offset 0 means fully expanded, and the title and subtitle are hidden. With a total
        // scroll range of 300, an offset of -300 counts as collapsed and an offset of -150 as
        // intermediate.
        if (verticalOffset == 0) {
            if (mTitleState != TITLE_STATE_EXPANDED) {
                mTitleState = TITLE_STATE_EXPANDED;
                mTvTitle.setVisibility(View.GONE);
                mTvSubTitle.setVisibility(View.GONE);
            }
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            if (mTitleState != TITLE_STATE_COLLAPSED) {
                mTitleState = TITLE_STATE_COLLAPSED;
                // The title appears 500 ms after collapsing, and only if the state is still
                // collapsed then, so a quick scroll back leaves it hidden.
                mTvTitle.postDelayed(() -> {
                    if (mTitleState != TITLE_STATE_COLLAPSED) {
                        return;
                    }
                    mTvTitle.setVisibility(View.VISIBLE);
                    mTvSubTitle.setVisibility(View.VISIBLE);
                }, 500);
            }
        } else {
            if (mTitleState != TITLE_STATE_INTERNEDIATE) {
                // Leaving the collapsed state hides the title right away. Arriving from the
                // expanded state needs no change because it is already hidden.
                if (mTitleState == TITLE_STATE_COLLAPSED) {
                    mTvTitle.setVisibility(View.GONE);
                    mTvSubTitle.setVisibility(View.GONE);
                }
                mTitleState = TITLE_STATE_INTERNEDIATE;
            }
        }
    }

    @Override
    public boolean onPhotoSelectResult(File src, int index) {
        return true;
    }

    @Override
    public void onPhotoEditResult(File dst, int index) {
        // The edited image file becomes the new avatar through the presenter, and device event
        // 1018 reloads the avatar view afterwards.
        mDeviceInfoPresenter.updateAvatar(mSn, dst.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo helper receives every result together with the target file <avatar
        // dir>/<serial>.jpg; for serial "A1" the file is A1.jpg.
        File file = new File(MyntApplication.getInstance().getDirAvatar(), mSn + ".jpg");
        mPhotoHelper.onActivityResult(requestCode, resultCode, data, file);

        // Results with request code 100 are also passed on to the fragment tagged
        // "ControlSetting", if a subclass added one through FragmentSpec.
        if (requestCode == 100) {
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag("ControlSetting");
            if(null != fragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onBleEvent(int event, Object... params) {
        super.onBleEvent(event, params);
        switch (event) {
            case 8: {
                // For event 8 the params are a Device, a connected flag and a DeviceState, in that
                // order.
                Device device = (Device) params[0];
                boolean connected = (boolean) params[1];
                DeviceState mt = (DeviceState) params[2];
                boolean hasGPS = mt != null && BitOps.testBits(mt.getFlags(), 2, 3);
                // The button guide opens only when the event's device serial matches the
                // DeviceState serial, and the device is connected or hasGPS is false; with a null
                // DeviceState nothing opens.
                if (mt != null && device.serial.equals(mt.getSerialNumber())) {
                    if (connected || !hasGPS) {
                        Intent intent = new Intent(this, AddBindClickButtonGuideActivity.class);
                        intent.putExtra(ARG_SN, mSn);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
                    }
                }
                break;
            }
            case 12: {
                // Events 12 and 5 carry the serial in params[0], and only events for this screen's
                // device are handled.
                if (TextUtils.equals(mSn, (String) params[0])) {
                    mDeviceFuncHelper.setRingState((boolean) params[1]);
                    HaloStateDisplayer haloStateDisplayer = new HaloStateDisplayer();
                    haloStateDisplayer.display(mStretchContentView, mSn);
                }
                break;
            }
            case 5: {
                if (TextUtils.equals(mSn, (String) params[0])) {
                    HaloStateDisplayer haloStateDisplayer = new HaloStateDisplayer();
                    haloStateDisplayer.display(mStretchContentView, mSn);
                    mDeviceFuncHelper.setState(6);
                }
                break;
            }
        }
    }

    @Override
    protected void onDeviceEvent(int action, String sn, Object... params) {
        super.onDeviceEvent(action, sn, params);
        // Every device event is filtered to this screen's serial before the action is checked.
        if (TextUtils.equals(sn, mSn)) {
            if (1011 == action) {
                // The device-event side of removal, mirroring onRemoveSuccess; whichever of the
                // two arrives second disconnects and finishes.
                FLAG_MEMORY_DELETED = true;
                if (FLAG_DB_DELETED && FLAG_MEMORY_DELETED) {
                    mBleManager.disconnectDevice(mSn);
                    finish();
                }
            } else if (1002 == action) {
                // Action 1002 applies the connected styling from initDeviceInfoView: theme status
                // bar colour, connected background, no avatar mask. It also reloads battery and
                // redraws the halo state.
                mDeviceFuncHelper.setState(1);
                BatteryLevelDisplayer batteryLevelDisplayer = new BatteryLevelDisplayer();
                DeviceState device = findMTDevice(mSn);
                batteryLevelDisplayer.updateView(device, mBvElectricity);
                batteryLevelDisplayer.updateView(device, mTvElectricityValue);

                Window window = this.getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.app_theme_black));

                mTopContentView.setBackgroundResource(R.drawable.device_connected_background);

                mCivAvatar.setMaskColor(0);
                HaloStateDisplayer haloStateDisplayer = new HaloStateDisplayer();
                haloStateDisplayer.display(mStretchContentView, mSn);
            } else if (1003 == action) {
                // Action 1003 applies the disconnected styling, using the same grey status bar
                // literal and mask colour as initDeviceInfoView, and refreshes the function row by
                // serial.
                mDeviceFuncHelper.refreshByDeviceId(mSn);
                BatteryLevelDisplayer batteryLevelDisplayer = new BatteryLevelDisplayer();
                DeviceState device = findMTDevice(mSn);
                batteryLevelDisplayer.updateView(device, mBvElectricity);
                batteryLevelDisplayer.updateView(device, mTvElectricityValue);

                Window window = this.getWindow();
                window.setStatusBarColor(Color.parseColor("#787a86"));

                mTopContentView.setBackgroundResource(R.drawable.device_disconnected_background);
                mCivAvatar.setMaskColor(getResources().getColor(R.color.disconnect_mask_color));
                HaloStateDisplayer haloStateDisplayer = new HaloStateDisplayer();
                haloStateDisplayer.display(mStretchContentView, mSn);
            } else if(1020 == action) {
                // The boolean in params[0] picks function state 4 when true and 5 when false.
                mDeviceFuncHelper.setState(((boolean) params[0]) ? 4 : 5);
            } else if(1014 == action) {
                boolean enabled = (boolean) params[0];
                boolean success = (boolean) params[1]; // 是否成功
                // params[0] chooses between state 3 and a refresh by serial, and params[1] false
                // adds a failure toast. The halo redraw runs in every case.
                if(enabled) {
                    mDeviceFuncHelper.setState(3);
                }else {
                    mDeviceFuncHelper.refreshByDeviceId(mSn);
                }
                if(!success) {
                    showToast(R.string.NOTI_POSTPONE_FAILED);
                }

                HaloStateDisplayer haloStateDisplayer = new HaloStateDisplayer();
                haloStateDisplayer.display(mStretchContentView, mSn);
            } else if(1018 == action) {
                DeviceState device = findMTDevice(mSn);
                mAvatarDisplayer.loadImage(mCivAvatar, device);
            }
        }
    }

    @Override
    protected void onDeviceDbEvent(int action, Object... params) {
        super.onDeviceDbEvent(action, params);
        // Database events with action 1101, 1111 and 1116 carry the serial in params[0]; other
        // actions are ignored.
        if(action == 1101) {
            if(TextUtils.equals((String) params[0], mSn)) {
                DistanceTextDisplayer distanceDisplayer = new DistanceTextDisplayer();
                // Distance text is redrawn in both the collapsed subtitle and the panel, so the
                // two stay in sync.
                distanceDisplayer.display(mTvSubTitle, mSn);
                distanceDisplayer.display(mTextDistance, mSn);

                ConnectionTextDisplayer disconnectTimeDisplayer = new ConnectionTextDisplayer();
                disconnectTimeDisplayer.display(mTextDisconnectTime, mSn);
            }
        } else if(action == 1110) {
            // For 1110 the serial is params[0] and the new name params[1]; both the panel name and
            // the toolbar title are updated.
            String name = (String) params[1];
            String sn = (String) params[0];
            if(TextUtils.equals(sn, mSn)) {
                mTextName.setText(name);
                mTvTitle.setText(name);
            }
        } else if(action == 1111) {
            if(TextUtils.equals((String) params[0], mSn)) {
                DeviceState device = findMTDevice(mSn);
                BatteryLevelDisplayer batteryLevelDisplayer = new BatteryLevelDisplayer();
                batteryLevelDisplayer.updateView(device, mBvElectricity);
                batteryLevelDisplayer.updateView(device, mTvElectricityValue);
            }
        } else if(action == 1116) {
            if(TextUtils.equals((String) params[0], mSn)) {
                // The reconnect button is shown only when DeviceRegistry reports that the device
                // does not support mode one.
                mDeviceFuncHelper.setReconnectVisible(!mDeviceManager.isSupportedModeOne(findMTDevice(mSn)));
            }
        }
    }

    /**
     * Called each time the more button is tapped, to fill the dialog; item tags must be Integer
     * values handled by onSheetActionClick.
     */
    protected abstract void onActionSheetBuild(ActionSheetDialog dlg);

    /**
     * Called once from onCreate; the list is iterated directly, so it must not be null, and each
     * spec's fragment is added once.
     */
    protected abstract List<FragmentSpec> onWaterfallFragmentBuild();

    /**
     * Pairs a fragment with the tag it is added under, which is how findFragmentByTag later finds
     * it, as with "ControlSetting".
     */
    public static class FragmentSpec {
        Fragment fragment;
        String tag;

        public FragmentSpec(Fragment fragment, String tag) {
            this.tag = tag;
            this.fragment = fragment;
        }
    }
}
