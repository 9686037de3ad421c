/*
 * Shows a setup screen that lists Bluetooth and four runtime permissions as switches, lets the
 * user turn each one on, and then moves on to the main or login screen. A tap on a row's switch
 * reaches onItemValueChange through the adapter's listener. Bluetooth taps toggle the adapter and
 * show a loading dialog, and permission taps start a system permission request. The switches
 * change only when the outcome arrives: the Bluetooth broadcast receiver sets the Bluetooth switch
 * and closes the dialog, and onRequestPermissionsResult checks the matching permission switch.
 * Back, the action-bar close button and Done all leave through onDoneClick.
 */
package com.melnovan.mynt.uix.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.bluetooth.BluetoothSupport;
import com.melnovan.common.util.DensityUtils;
import com.melnovan.common.util.PermissionUtils;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.uix.adapter.SettingsAdapter;
import com.melnovan.mynt.uix.adapter.settings.SettingsItem;
import com.melnovan.mynt.uix.base.ActionBarActivity;
import com.melnovan.mynt.uix.view.widget.SwitchView;

/**
 * Registers itself as the item listener of its own adapter, so every switch tap comes back here
 * identified by the item's view type.
 */
public class PermissionCheckActivity extends ActionBarActivity implements SettingsItem.OnItemEventListener {
    @BindView(R.id.listView)
    ListView mListView;
    @BindView(R.id.btn_done)
    Button mDoneButton;
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult;
     * each one maps to exactly one permission switch.
     */
    private static final int PER_REQ_LOCATION = 1;
    private static final int PER_REQ_STORAGE = 2;
    private static final int PER_REQ_CAMERA = 3;
    private static final int PER_REQ_AUDIO = 4;
    /**
     * Created in onCreate. The receiver null-checks it, while onRequestPermissionsResult uses it
     * directly.
     */
    private SetupAdapter mSetupAdapter;

    public static void toActivity(Activity context) {
        Intent intent = new Intent(context, PermissionCheckActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task and clears the
        // activities above it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        // Called right after startActivity so the open animation applies to this transition.
        context.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_check);
        // Binding must follow setContentView, because the views are looked up in the window's
        // content.
        ButterKnife.bind(this);

        mSetupAdapter = new SetupAdapter(this);
        mSetupAdapter.setOnItemEventListener(this);
        mListView.setAdapter(mSetupAdapter);

        mDoneButton.setText(findString(R.string.DONE));

        // Listens for Bluetooth on/off changes for the activity's whole lifetime, so the switch
        // follows changes made here or elsewhere; unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBluetoothReceiver != null) {
            // Pairs with registerReceiver in onCreate; a receiver left registered would leak the
            // destroyed activity.
            unregisterReceiver(mBluetoothReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not just close this screen. Like Done, it goes forward to the main or login
        // screen, and super.onBackPressed is not called.
        onDoneClick();
    }

    @Override
    public void finish() {
        // Every finish, including the one in onDoneClick, plays the close animations.
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    public void onActionBarCreated(View rootView, Bundle savedInstanceState) {
        mTextTitle.setText(findString(R.string.DETECTION_TITLE));
        mBtnLeft.setImageResource(R.drawable.setting_add_safezone_close_25x25dp);
    }

    @Override
    protected void onActionBarBtnLeftClick(View v) {
        super.onActionBarBtnLeftClick(v);

        // The left action-bar button, given a close icon above, leaves the same way as Done.
        onDoneClick();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Android returns an empty result array when the request is interrupted, so nothing
        // changes then.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case PER_REQ_LOCATION :
                    // Location counts as granted only when both fine and coarse are granted, the
                    // same rule buildSettingItems uses for the initial state. Results come in the
                    // order the permissions were requested. A denial leaves the switch unchecked,
                    // as it was when the request was made.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                        mSetupAdapter.setPermissionSwitchEnabled(SetupAdapter.SWITCH_PERMISSION_LOCATION, true);
                    }
                    break;
                case PER_REQ_STORAGE :
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                        mSetupAdapter.setPermissionSwitchEnabled(SetupAdapter.SWITCH_PERMISSION_STORAGE, true);
                    }
                    break;
                case PER_REQ_CAMERA :
                    // This is a single-permission request, so only the first result is read.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        mSetupAdapter.setPermissionSwitchEnabled(SetupAdapter.SWITCH_PERMISSION_CAMERA, true);
                    }
                    break;
                case PER_REQ_AUDIO :
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        mSetupAdapter.setPermissionSwitchEnabled(SetupAdapter.SWITCH_PERMISSION_AUDIO, true);
                    }
                    break;
            }
        }
    }

    /**
     * Created with the activity instance, before onCreate runs, so it already exists when onCreate
     * registers it.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra counts as STATE_OFF. Only STATE_ON checks the switch, so the
                // transitional TURNING_ON and TURNING_OFF states show it unchecked.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (mSetupAdapter != null) {
                    mSetupAdapter.setSwitchBluetooth(state == BluetoothAdapter.STATE_ON);
                }

                // Any state broadcast, transitional ones included, closes the loading dialog that
                // switchBluetooth opened.
                hideLoadingDialog();
            }
        }
    };

    @OnClick({ R.id.btn_done })
    public void onDoneClick() {
        // The destination depends on the sign-in state at the moment of leaving: MainActivity when
        // the current user is signed in, otherwise LoginActivity.
        Intent intent = new Intent(this, MyntApplication.getCurrentUser().isSignedIn()
                ? MainActivity.class : LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        startActivity(intent);
        // Removes this screen so that back from the next screen does not return here; the
        // overridden finish swaps in the close animations.
        finish();
    }

    @Override
    public void onItemValueChange(SettingsItem.BaseItem<?> item, Object value) {
        // Rows are told apart by view type, which is unique per row in SetupAdapter. For a switch
        // tap, value is the opposite of the item's stored state.
        switch (item.getViewType()) {
            case SetupAdapter.SWITCH_BLUETOOTH :
                // The switch is not updated here; it follows the ACTION_STATE_CHANGED broadcast
                // that the adapter change produces.
                switchBluetooth((Boolean) value);
                break;
            case SetupAdapter.SWITCH_PERMISSION_LOCATION :
                // The stored state is still the old one at this point, because it changes only
                // when the grant arrives, so an unchecked switch means a request is needed. A tap
                // on a checked switch does nothing. Below Android 6.0 there are no runtime
                // requests, so nothing happens.
                if (!((SettingsItems.SwitchItem) item).isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    }, PER_REQ_LOCATION);
                }
                break;
            case SetupAdapter.SWITCH_PERMISSION_STORAGE :
                if (!((SettingsItems.SwitchItem) item).isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, PER_REQ_STORAGE);
                }
                break;
            case SetupAdapter.SWITCH_PERMISSION_CAMERA :
                if (!((SettingsItems.SwitchItem) item).isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PER_REQ_CAMERA);
                }
                break;
            case SetupAdapter.SWITCH_PERMISSION_AUDIO :
                if (!((SettingsItems.SwitchItem) item).isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PER_REQ_AUDIO);
                }
                break;
        }
    }

    @Override
    public void onItemButtonClick(SettingsItem.BaseItem<?> item, View v) {
    }

    /**
     * Acts only when the requested state differs from the adapter's current one; otherwise no
     * state broadcast would arrive to close the loading dialog. Does nothing when
     * getDefaultAdapter returns null, as on devices without Bluetooth.
     */
    private void switchBluetooth(boolean enable) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            if (enable && !btAdapter.isEnabled() || !enable && btAdapter.isEnabled()) {
                showLoadingDialog(true);
                if (enable) {
                    // enable and disable return before the change completes; the outcome arrives
                    // later as ACTION_STATE_CHANGED in mBluetoothReceiver.
                    btAdapter.enable();
                } else {
                    btAdapter.disable();
                }
            }
        }
    }

    /**
     * Builds this screen's fixed rows and keeps references to the switch items, so the activity
     * can change their checked state later.
     */
    private static class SetupAdapter extends SettingsAdapter {
        /**
         * These view types double as row ids that onItemValueChange and setPermissionSwitchEnabled
         * switch on. The four permission types must stay consecutive from 4 to 7, because
         * setPermissionSwitchEnabled turns them into array indices by subtraction.
         */
        public static final int LABEL_HELP_APPS = 3;
        public static final int SWITCH_PERMISSION_LOCATION = 4;
        public static final int SWITCH_PERMISSION_STORAGE = 5;
        public static final int SWITCH_PERMISSION_CAMERA = 6;
        public static final int SWITCH_PERMISSION_AUDIO = 7;
        public static final int SWITCH_BLUETOOTH = 2;
        public static final int HEADER_SETUP = 1;
        public static final int HELP_APP_START = 100;
        private SettingsItems.SwitchItem mSwitchBluetooth;
        /**
         * Indexed by viewType minus SWITCH_PERMISSION_LOCATION: 0 location, 1 storage, 2 camera, 3
         * audio.
         */
        private SettingsItems.SwitchItem[] mSwitchPermissions = new SettingsItems.SwitchItem[4];

        public SetupAdapter(Context context) {
            super(context);
            buildSettingItems(context);
        }

        /**
         * Initial checked states are read once here from the current Bluetooth and permission
         * state. After that they change only through setSwitchBluetooth and
         * setPermissionSwitchEnabled.
         */
        private void buildSettingItems(Context context) {
            // Header
            SettingsItems.HeaderItem headerHelp = new SettingsItems.HeaderItem(HEADER_SETUP,
                    "",
                    LanguageManager.getString(R.string.DETECTION_SUBTITLE));

            // Bluetooth
            mSwitchBluetooth = new SettingsItems.SwitchItem(SWITCH_BLUETOOTH,
                    LanguageManager.getString(R.string.DETECTION_BLUETOOTH_TITLE),
                    LanguageManager.getString(R.string.DETECTION_BLUETOOTH_SUBTITLE),
                    BluetoothSupport.isBluetoothEnabled());

            // Permissions
            SettingsItems.SwitchItem permissionLocation = new SettingsItems.SwitchItem(SWITCH_PERMISSION_LOCATION,
                    LanguageManager.getString(R.string.DETECTION_LOCATION_TITLE),
                    LanguageManager.getString(R.string.DETECTION_LOCATION_SUBTITLE),
                    PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            && PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION));
            mSwitchPermissions[0] = permissionLocation;

            SettingsItems.SwitchItem permissionStorage = new SettingsItems.SwitchItem(SWITCH_PERMISSION_STORAGE,
                    LanguageManager.getString(R.string.DETECTION_STORAGE_TITLE),
                    LanguageManager.getString(R.string.DETECTION_STORAGE_SUBTITLE),
                    PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            && PermissionUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE));
            mSwitchPermissions[1] = permissionStorage;

            SettingsItems.SwitchItem permissionCamera = new SettingsItems.SwitchItem(SWITCH_PERMISSION_CAMERA,
                    LanguageManager.getString(R.string.DETECTION_CAMERA_TITLE),
                    LanguageManager.getString(R.string.DETECTION_CAMERA_SUBTITLE),
                    PermissionUtils.hasPermission(context, Manifest.permission.CAMERA));
            mSwitchPermissions[2] = permissionCamera;

            SettingsItems.SwitchItem permissionAudio = new SettingsItems.SwitchItem(SWITCH_PERMISSION_AUDIO,
                    LanguageManager.getString(R.string.DETECTION_AUDIO_RECORD_TITLE),
                    LanguageManager.getString(R.string.DETECTION_AUDIO_RECORD_SUBTITLE),
                    PermissionUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO));
            mSwitchPermissions[3] = permissionAudio;

            SettingsItems.LabelItem labelHelpApps = new SettingsItems.LabelItem(LABEL_HELP_APPS,
                    LanguageManager.getString(R.string.DETECTION_SUBTITLE));

            // Rows appear in the order they are added here, which does not follow the view-type
            // numbers.
            addEmptyItem(40);
            addItem(mSwitchBluetooth);
            addItem(permissionLocation);
            addItem(permissionStorage);
            addItem(permissionCamera);
            addItem(permissionAudio);
            addItem(labelHelpApps);

            notifyItemsChanged();
        }

        public void setSwitchBluetooth(boolean state) {
            if (mSwitchBluetooth != null) {
                mSwitchBluetooth.setChecked(state);
            }
        }

        /**
         * Example: SWITCH_PERMISSION_CAMERA (6) minus SWITCH_PERMISSION_LOCATION (4) gives index
         * 2. A view type outside 4 to 7, such as SWITCH_BLUETOOTH (2), gives an invalid index. The
         * resulting ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException, is
         * caught and printed, so the call changes nothing.
         */
        public void setPermissionSwitchEnabled(int viewType, boolean enabled) {
            try {
                // Permission switch view types start at SWITCH_PERMISSION_LOCATION
                SettingsItems.SwitchItem item = mSwitchPermissions[viewType - SWITCH_PERMISSION_LOCATION];
                if (item != null) {
                    item.setChecked(enabled);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    private static class SettingsItems extends SettingsItem {
        public static class LabelItem extends SettingsItem.TextItem {

            public LabelItem(int viewType, String text) {
                super(viewType, text, false);
            }

            @Override
            protected void setTextValue(TextView textView, String text) {
                super.setTextValue(textView, text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setGravity(Gravity.CENTER);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                if (params != null) {
                    params.topMargin = params.bottomMargin = DensityUtils.dpToPx(textView, 10);
                    params.leftMargin = params.rightMargin = DensityUtils.dpToPx(textView, 20);
                }
            }
        }

        public static class HeaderItem extends BaseItem {
            private String title;
            private String desc;

            /**
             * The casts in updateView and findViews rely on the holder coming from createHolder,
             * which makes a HeaderHolder; a holder of another class would throw
             * ClassCastException.
             */
            @Override
            protected void updateView(ItemHolder itemHolder, View convertView) {
                updateHolder((HeaderHolder) itemHolder, convertView);
            }
            @Override
            protected void findViews(ItemHolder holder, View convertView) {
                initHolder((HeaderHolder) holder, convertView);
            }
            @Override
            protected ItemHolder createHolder() {
                return newHolder();
            }

            public HeaderItem(int viewType, String title, String desc) {
                super(R.layout.item_setting_header, viewType);
                this.title = title;
                this.desc = desc;
            }

            /**
             * Reports the same holder class that newHolder creates, keeping the casts above
             * consistent.
             */
            @Override
            public Class<?> getItemClass() {
                return HeaderHolder.class;
            }

            protected HeaderHolder newHolder() {
                return new HeaderHolder();
            }

            protected void initHolder(HeaderHolder holder, View view) {
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.desc = (TextView) view.findViewById(R.id.desc);
            }

            protected void updateHolder(HeaderHolder holder, View view) {
                holder.title.setText(title);
                holder.desc.setText(desc);
            }
        }

        public static class HeaderHolder extends ItemHolder {
            public TextView title;
            public TextView desc;
        }

        /**
         * Switch row whose checked state lives in the item, not in the view, so the state survives
         * view recycling.
         */
        public static class SwitchItem extends BaseItem {
            private String title;
            private String desc;
            private boolean checked;

            /**
             * The view from the most recent bind, kept so setChecked can update what is on screen
             * at once; null until the row is first bound.
             */
            private SwitchView switchView;
            @Override
            protected void updateView(ItemHolder itemHolder, View convertView) {
                updateHolder((DescSwitchHolder) itemHolder, convertView);
            }
            @Override
            protected void findViews(ItemHolder holder, View convertView) {
                initHolder((DescSwitchHolder) holder, convertView);
            }
            @Override
            protected ItemHolder createHolder() {
                return newHolder();
            }

            public SwitchItem(int viewType, String title, String desc, boolean checked) {
                super(R.layout.item_setting_desc_switch, viewType);
                this.title = title;
                this.desc = desc;
                this.checked = checked;
            }

            /**
             * Stores the state first, so a later bind shows it even when no view is bound yet.
             */
            public void setChecked(boolean checked) {
                this.checked = checked;

                if (switchView != null) {
                    switchView.changeState(checked);
                }
            }

            public boolean isChecked() {
                return checked;
            }

            @Override
            public Class<?> getItemClass() {
                return DescSwitchHolder.class;
            }

            protected DescSwitchHolder newHolder() {
                return new DescSwitchHolder();
            }

            protected void initHolder(DescSwitchHolder holder, View view) {
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.desc = (TextView) view.findViewById(R.id.desc);
                holder.switchView = (SwitchView) view.findViewById(R.id.switchView);
            }

            protected void updateHolder(DescSwitchHolder holder, View view) {
                holder.titleView.setText(title);
                holder.desc.setText(desc);
                // Set on each bind so a recycled row reports taps for this item. Each tap asks for
                // the opposite of the stored state; the screen sets the state once the permission
                // is granted or Bluetooth has changed.
                holder.switchView.setOnClickListener(v -> {
                    notifyValueChange(!checked);
                });
                // Resets the recycled view to this item's state, since the view may still show
                // another row's state.
                holder.switchView.changeState(checked);
                switchView = holder.switchView;
            }
        }

        /**
         * Adds the description view to the title and switch views it inherits from SwitchHolder.
         */
        public static class DescSwitchHolder extends com.melnovan.mynt.uix.adapter.settings.SettingsItem.SwitchHolder {
            public TextView desc;
        }
    }
}
