/*
 * Shows a setup list made of a header, a Bluetooth switch, a help heading and one row per help
 * item. The "detected" extra picks the mode. When it is true, help items come from
 * loadItems(true), the loader is kept for release, the Done button is shown and back is ignored,
 * so leaving goes through tryFinish, which requires Bluetooth to be on and otherwise prompts. When
 * it is false, default items load, Done is hidden and back behaves normally. Switch changes return
 * through onValueChanged to turn the adapter on or off, and clicking a help row opens HtmlActivity
 * for that item, found through its row type id.
 */
package com.melnovan.mynt.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovan.common.dialog.EnableProgressDialog;
import com.melnovan.common.util.DimensionUtils;
import com.melnovan.device.AppStatus;
import com.melnovan.help.HelpContentLoader;
import com.melnovan.help.model.HelpItem;
import com.melnovan.mynt.R;
import com.melnovan.mynt.ui.adapter.setting.BaseAdapter2;
import com.melnovan.mynt.ui.adapter.setting.SettingsList;
import com.melnovan.mynt.ui.popup.BluetoothPrompt;
import com.melnovan.mynt.ui.widget.SwitchView;

import java.util.List;

public class SetupActivity extends BaseActivity implements View.OnClickListener,
        SettingsList.SettingListener {

    public static final String EXTRA_DETECTED = "detected";

    private ListView settingsList;
    private Button doneButton;

    /**
     * Set once from the intent extra in onCreate; it drives the item source, the Done button's
     * visibility and the back behavior.
     */
    private boolean detected = false;

    SetupAdapter adapter;

    /**
     * Assigned only in detected mode; in the other mode the loader stays local and releaseLoader
     * has nothing to release.
     */
    private HelpContentLoader helpLoader;
    /**
     * Built on the first failed Bluetooth check and reused afterwards.
     */
    BluetoothPrompt bluetoothDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        detected = getIntent().getBooleanExtra(EXTRA_DETECTED, false);

        settingsList = (ListView) findViewById(R.id.listView);
        doneButton = (Button) findViewById(R.id.btn_done);

        adapter = new SetupAdapter(this, loadHelpItems(detected));
        // The cast routes the adapter's value and click callbacks to this activity's
        // onValueChanged and onItemClick.
        adapter.setListener((SettingsList.SettingListener) this);
        settingsList.setAdapter(adapter);

        if (detected) {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(this);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    private List<HelpItem> loadHelpItems(boolean detected) {
        HelpContentLoader loader = new HelpContentLoader(this);

        List<HelpItem> helpItems;
        if (detected) {
            helpLoader = loader;
            helpItems = loader.loadItems(true);
        } else {
            helpItems = loader.loadDefaultItems();
        }

        return helpItems;
    }

    /**
     * Clears the field after release, so a second call does nothing.
     */
    private void releaseLoader() {
        if (helpLoader != null) {
            helpLoader.release();
            helpLoader = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                tryFinish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In detected mode back is ignored, and the Done button through tryFinish is the way out
        // this class offers.
        if (detected) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Finishes only when Bluetooth is already on; otherwise checkBluetooth shows the prompt and
     * the screen stays open.
     */
    private void tryFinish() {
        if (checkBluetooth()) {
            releaseLoader();
            finish();
        }
    }

    /**
     * Returns the state read before any prompt, so true means no dialog was shown.
     */
    private boolean checkBluetooth() {
        boolean bluetoothOn = AppStatus.isBluetoothOn();
        if (!bluetoothOn) {
            if (bluetoothDialog == null) {
                bluetoothDialog = new BluetoothPrompt(this, new BluetoothCancelListener(this));
            }

            // The confirm listener is replaced on every showing, while the cancel listener is set
            // only when the prompt is first built.
            bluetoothDialog.setConfirmListener(new BluetoothConfirmListener(this));
            bluetoothDialog.show(getWindow().getDecorView());
        }
        return bluetoothOn;
    }

    /**
     * Does nothing when the device has no adapter or it is already enabled. Otherwise it shows the
     * progress dialog with its callback before calling enable.
     */
    final void requestBluetoothEnable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            EnableProgressDialog dialog = new EnableProgressDialog(this);
            dialog.setCallback(new BluetoothEnableCallback(this, dialog));
            dialog.show();
            bluetoothAdapter.enable();
        }
    }

    @Override
    public void onValueChanged(SettingsList.SettingItem<?> settingItem, Object value) {
        // Only the Bluetooth switch is handled; its value is cast to Boolean, so the switch has to
        // report a Boolean, and a device without an adapter ignores the change.
        int type = settingItem.getType();
        switch (type) {
            case SetupAdapter.TYPE_BLUETOOTH:
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    boolean on = (Boolean) value;
                    if (on) {
                        bluetoothAdapter.enable();
                    } else {
                        bluetoothAdapter.disable();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(SettingsList.SettingItem<?> settingItem, View v) {
        final int type = settingItem.getType();

        // Types from TYPE_HELP_ITEM_BASE upward are help rows; for example type 102 resolves to
        // the third help item, at index 2.
        if (type >= SetupAdapter.TYPE_HELP_ITEM_BASE) {
            HelpItem helpItem = this.adapter.getHelpItem(type);
            Intent intent = new Intent(this, HtmlActivity.class);
            intent.putExtra("title", helpItem.title);
            intent.putExtra("path", HelpContentLoader.getPath(this, helpItem));
            startActivity(intent);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    /**
     * The private constructor leaves this class as a holder for the nested row types used by
     * SetupAdapter.
     */
    static class SettingItems extends SettingsList {

        private SettingItems() {}

        public static class HeaderViewHolder extends BaseViewHolder {
            public TextView titleView;
            public TextView descriptionView;
        }

        /**
         * A non-clickable-looking title and description row built from setting_item_header; its
         * text is fixed at construction.
         */
        public static class HeaderItem extends SettingItem<HeaderViewHolder> {

            private String title;
            private String description;

            public HeaderItem(int type, String title, String description) {
                super(R.layout.setting_item_header, type);
                this.title = title;
                this.description = description;
            }

            @Override
            public Class<?> getHolderClass() {
                return HeaderViewHolder.class;
            }

            @Override
            protected HeaderViewHolder newHolder() {
                return new HeaderViewHolder();
            }

            @Override
            protected void findViews(HeaderViewHolder holder, View v) {
                holder.titleView = (TextView) v.findViewById(R.id.title);
                holder.descriptionView = (TextView) v.findViewById(R.id.desc);
            }

            @Override
            protected void bindView(HeaderViewHolder holder, View v) {
                holder.titleView.setText(this.title);
                holder.descriptionView.setText(this.description);
            }

        }

        /**
         * A help heading restyled at bind time: 12sp, centered, with 10dp top and bottom and 20dp
         * left and right margins; margins are skipped when the view has no layout params.
         */
        public static class HelpTextItem extends TextItemBase {

            public HelpTextItem(int type, String title) {
                super(type, title);
            }

            @Override
            protected void bindText(TextView textView, String title) {
                super.bindText(textView, title);

                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setGravity(Gravity.CENTER);

                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                if (lp != null) {
                    lp.topMargin = lp.bottomMargin = DimensionUtils.dpToPx(textView, 10);
                    lp.leftMargin = lp.rightMargin = DimensionUtils.dpToPx(textView, 20);
                }
            }
        }

        public static class SwitchViewHolder extends ViewHolder {

            public TextView descriptionView;

        }

        /**
         * Keeps the checked state plus the last bound switch view, so setChecked can update the
         * visible switch as well as the stored value.
         */
        public static class SwitchItem extends SettingItem<SwitchViewHolder> {

            private SwitchView switchView;
            private String title;
            private String description;
            boolean checked;

            public SwitchItem(int type, String title, String description, boolean checked) {
                super(R.layout.setting_item_switch_desc, type);
                this.title = title;
                this.description = description;
                this.checked = checked;
            }

            public void setChecked(boolean checked) {
                this.checked = checked;
                // Before the first bind no view is known, so only the field changes, and bindView
                // applies it later.
                if (this.switchView != null) {
                    this.switchView.setChecked(checked);
                }
            }

            @Override
            public Class<?> getHolderClass() {
                return SwitchViewHolder.class;
            }

            @Override
            protected SwitchViewHolder newHolder() {
                return new SwitchViewHolder();
            }

            @Override
            protected void findViews(SwitchViewHolder holder, View v) {
                holder.titleView = (TextView) v.findViewById(R.id.title);
                holder.descriptionView = (TextView) v.findViewById(R.id.desc);
                holder.switchView = (SwitchView) v.findViewById(R.id.switchView);
                // The callback is attached once, when the holder's views are looked up, and links
                // this item with that holder.
                holder.switchView.setCallBack(new SwitchCallback(this, holder));
            }

            @Override
            protected void bindView(SwitchViewHolder holder, View v) {
                holder.titleView.setText(this.title);
                holder.descriptionView.setText(this.description);
                holder.switchView.setChecked(this.checked);
                // Remembers the most recently bound switch so later setChecked calls reach it.
                this.switchView = holder.switchView;
            }
        }
    }

    /**
     * Builds the fixed row order and maps help rows back to their HelpItem through the type id.
     */
    static class SetupAdapter extends BaseAdapter2 {

        public static final int TYPE_HEADER = 1;
        public static final int TYPE_BLUETOOTH = 2;
        public static final int TYPE_HELP = 3;

        // Help entries take ids from this value upward, one per help item.
        public static final int TYPE_HELP_ITEM_BASE = 100;

        /**
         * Kept so setBluetoothChecked can update the switch row after construction.
         */
        private SettingItems.SwitchItem bluetoothItem;
        private List<HelpItem> helpItems;

        public SetupAdapter(Context context, List<HelpItem> helpItems) {
            super(context);
            this.helpItems = helpItems;
            buildItems(context);
        }

        /**
         * Reverses the id mapping, so 100 gives index 0; values below the base throw, and values
         * past the list end fail in List.get.
         */
        public HelpItem getHelpItem(int which) {
            if (which < TYPE_HELP_ITEM_BASE) {
                throw new IllegalArgumentException("Incorrect which: " + which);
            }

            return this.helpItems.get(which - TYPE_HELP_ITEM_BASE);
        }

        private void buildItems(Context context) {
            // The initial switch state is read from AppStatus once, when the adapter is built.
            SettingItems.HeaderItem header = new SettingItems.HeaderItem(TYPE_HEADER, context.getString(R.string.SETUP_TITLE),
                    context.getString(R.string.SETUP_DESC));

            bluetoothItem = new SettingItems.SwitchItem(TYPE_BLUETOOTH,
                    context.getString(R.string.SETUP_BLUETOOTH),
                    context.getString(R.string.SETUP_BLUETOOTH_DESC),
                    AppStatus.isBluetoothOn());

            SettingItems.HelpTextItem helpHeader = new SettingItems.HelpTextItem(TYPE_HELP, context.getString(R.string.SETUP_HELP_APPS));

            addItem(header);
            addItem(bluetoothItem);
            addItem(helpHeader);

            // A null list leaves only the three fixed rows; three help items get types 100, 101
            // and 102 in list order.
            if (helpItems != null) {
                final int helpItemCount = helpItems.size();
                for (int i = 0; i < helpItemCount; i++) {
                    SettingsList.ListEntry item = new SettingsList.ListEntry(TYPE_HELP_ITEM_BASE + i,
                            helpItems.get(i).title);
                    addItem(item);
                }
            }

            // Called once, after every row has been added.
            refresh();
        }

        public void setBluetoothChecked(boolean checked) {
            if (bluetoothItem != null) {
                bluetoothItem.setChecked(checked);
            }
        }
    }
}
