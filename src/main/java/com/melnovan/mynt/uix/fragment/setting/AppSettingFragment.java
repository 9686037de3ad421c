/*
 * Shows the app-wide settings list and responds to what the user does in it. AppSettingsAdapter
 * builds the rows and reports back through this fragment. Value changes are saved to
 * SettingsPrefs, and the alarm flags are also written to the devices. Button clicks are routed by
 * each row's view-type id: to FAQ pages, secure-location add or edit screens, the map-type picker,
 * support, a purchase page, the debug-mode toggle or geocode analysis. Cancelling a
 * secure-location row asks for confirmation before deleting it. The list is refreshed on resume,
 * after a map-type choice, after a deletion and when the secure-location screen returns RESULT_OK.
 */
package com.melnovan.mynt.uix.fragment.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melnovan.common.Logger;
import com.melnovan.map.settings.MapTypeStore;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.manager.DeviceManager;
import com.melnovan.mynt.model.MotionState;
import com.melnovan.mynt.persistence.PrefsManager;
import com.melnovan.mynt.persistence.db.dao.SecureLocationDao;
import com.melnovan.mynt.persistence.prefs.SettingsPrefs;
import com.melnovan.mynt.strategy.WifiStrategy;
import com.melnovan.mynt.uix.activity.GeocodeAnalysisActivity;
import com.melnovan.mynt.uix.activity.HtmlActivity;
import com.melnovan.mynt.uix.activity.PhoneSupportActivity;
import com.melnovan.mynt.uix.activity.SecureLocationActivity;
import com.melnovan.mynt.uix.adapter.AppSettingsAdapter;
import com.melnovan.mynt.uix.adapter.settings.AppSettingsItem;
import com.melnovan.mynt.uix.adapter.settings.SettingsItem;
import com.melnovan.mynt.uix.base.BaseActivity;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.dlg.MapSelectorPopWin;
import com.melnovan.mynt.uix.dlg.MyntPopWin;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.util.LocaleUtils;

import java.util.Locale;

public class AppSettingFragment extends BaseFragment implements AppSettingsItem.OnItemCancelListener,
        SettingsItem.OnItemEventListener{

    static final String TAG = AppSettingFragment.class.getName();

    private ListView mListView;

    private AppSettingsAdapter mSettingsAdapter;

    /**
     * Filled by String.format with the lowercased default-locale language as %1$s and the SIM
     * country as %2$s.
     */
    private String BUY_MYNT_URL = "http://www.tracker-store.example/buy?ch=app&lang=%1$s&region=%2$s";
    /**
     * The placeholder order here is reversed from BUY_MYNT_URL: region comes first as %1$s, then
     * language as %2$s.
     */
    private String BUY_BATTERY_URL = "http://www.gadget-store.example/buy/tracker?ch=android&region=%1$s&lang=%2$s";

    /**
     * Fetched in the constructor, so it is ready before any adapter callback can arrive.
     */
    private SettingsPrefs mPreferHelper;
    /**
     * Built lazily by switchMapType and set back to null once a map type is picked, so the next
     * call builds a new popup.
     */
    private MapSelectorPopWin mMapPopWin;

    public AppSettingFragment() {
        mPreferHelper = PrefsManager.getInstance().getSettings();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_app_settings, container, false);

        mListView = (ListView) view.findViewById(R.id.listView);
        // The fragment is passed in as the cancel listener here, and set as the value and button
        // listener on the next line, so all row events come back to this class.
        mSettingsAdapter = new AppSettingsAdapter(getContext(), this);
        mSettingsAdapter.setOnItemEventListener(this);
        mListView.setAdapter(mSettingsAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the stored settings each time the screen returns, so changes made in other
        // activities show up in the list.
        mSettingsAdapter.notifySettingsChanged();
    }

    @Override
    public void onItemCancel(AppSettingsItem.AppItem item) {
        int itemId = item.getViewType();
        log(AppSettingFragment.class.getName(), "onItemCancel: " + itemId);
        // The row's view-type id selects the secure location; a null result means the row has no
        // saved location, and the cancel is then ignored.
        MotionState location = mSettingsAdapter.getSecureLocation(itemId);
        if (null != location) {
            // Every branch, including 201 and 202, asks for confirmation before anything is
            // deleted.
            switch (itemId) {
                case 201:
                case 202:
                    confirmDeleteSecureLocation(location);
                    break;
                default:
                    confirmDeleteSecureLocation(location);
                    break;
            }
        }
    }

    @Override
    public void onItemValueChange(SettingsItem.BaseItem<?> settingsItem, Object value) {
        // The view-type id decides which preference is written: 3 is measurement, 4 vibration, 5
        // silent mode, 8 the device alarm and 9 the function button. Other ids are ignored. Each
        // cast assumes the row sends an Integer or Boolean of the matching kind.
        switch (settingsItem.getViewType()) {
            case 3:
                setMeasurement((Integer) value);
                break;
            case 4:
                mPreferHelper.setVibratorAlarm((Boolean)value);
                break;
            case 5:
                setDisableAlarm((Boolean)value);
                break;
            case 8:
                setDisableDeviceAlarm((Boolean) value);

                // The toast tells the user whether the device alarm was just switched off or on.
                if ((Boolean) value) {
                    showToast(R.string.SECURE_DISABLE_MYNT_TOAST);
                } else {
                    showToast(R.string.SECURE_ENABLE_MYNT_TOAST);
                }
                break;
            case 9:
                mPreferHelper.setShowFunctionButton((Boolean)value);
                break;
        }
    }

    private void setMeasurement(int value) {
        mPreferHelper.setMeasurement(value);
    }

    /**
     * The preference is stored first, then writeAlarmNumForAll is called so the devices are
     * updated after the flag changes.
     */
    private void setDisableDeviceAlarm(boolean value) {
        mPreferHelper.setDisableDeviceAlarmFlag(value);
        DeviceManager.getInstance().writeAlarmNumForAll();
    }

    /**
     * Same save-then-write order as setDisableDeviceAlarm, using the silent-mode flag.
     */
    private void setDisableAlarm(boolean value) {
        mPreferHelper.setSilentModeFlag(value);
        DeviceManager.getInstance().writeAlarmNumForAll();
    }

    @Override
    public void onItemButtonClick(SettingsItem.BaseItem<?> settingsItem, View button) {

        int itemId = settingsItem.getViewType();

        Logger.log(TAG, "onItemButtonClick: " + itemId);

        // Ids 101 to 116 are FAQ rows, and ids above 200 are secure-location rows. Ids 117 to 200
        // match none of the later branches, so clicking them does nothing.
        if (itemId > 100
                && itemId < 117) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("faq/faq");
            // Turns the id into the FAQ page number; for example, 103 gives "faq/faq3" before the
            // locale suffix and ".html" are added.
            switch (itemId) {
                case 101:
                    buffer.append(1);
                    break;
                case 102:
                    buffer.append(2);
                    break;
                case 103:
                    buffer.append(3);
                    break;
                case 104:
                    buffer.append(4);
                    break;
                case 105:
                    buffer.append(5);
                    break;
                case 106:
                    buffer.append(6);
                    break;
                case 107:
                    buffer.append(7);
                    break;
                case 108:
                    buffer.append(8);
                    break;
                case 109:
                    buffer.append(9);
                    break;
                case 110:
                    buffer.append(10);
                    break;
                case 111:
                    buffer.append(11);
                    break;
                case 112:
                    buffer.append(12);
                    break;
                case 113:
                    buffer.append(13);
                    break;
                case 114:
                    buffer.append(14);
                    break;
                case 115:
                    buffer.append(15);
                    break;
                case 116:
                    buffer.append(16);
                    break;
                default:
                    return;
            }
            // The Chinese suffix depends on the JVM default locale. With zh-CN, id 103 becomes
            // "faq/faq3_cn.html", and with zh-TW it becomes "faq/faq3_tw.html". Other zh regions
            // get no suffix.
            if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {
                String country = Locale.getDefault().getCountry().toUpperCase();
                if (country.equals("CN")) {
                    buffer.append("_cn");
                } else if (country.equals("TW")) {
                    buffer.append("_tw");
                }
            }

            // The Japanese check reads the application resources' configuration locale, not
            // Locale.getDefault, so the two checks can disagree if those locales differ.
            Resources res = MyntApplication.getInstance().getResources();
            if (res.getConfiguration().locale.getLanguage().equals("ja")) {
                buffer.append("_ja");
            }

            buffer.append(".html");
            toHtmlActivity(R.string.FAQ, buffer.toString());

        } else if (itemId > 200) {
            // A secure-location row with no saved entry opens the add screen; a row with a saved
            // entry opens the edit screen.
            MotionState location = mSettingsAdapter.getSecureLocation(itemId);
            if (null == location) {
                // Row 201 adds type 1 and row 202 adds type 2; any other id above 200 adds type 0.
                int type = 0;
                switch (itemId) {
                    case 201:
                        type = 1;
                        break;
                    case 202:
                        type = 2;
                        break;
                }
                toSecureLocationActivity(type);
            } else {
                // The saved entry's getProgress value is sent as loc_type and its getEndIndex
                // value as loc_id. The same getEndIndex value is used as the key when deleting.
                toSecureLocationActivity(location.getProgress(), location.getEndIndex());
            }
        } else if (itemId == 11) {
            toSecureLocationActivity(0);
        } else if (itemId == 6) {
            switchMapType();
        } else if (itemId == 2 || itemId == 1) {
            // no action for these items
        } else if (itemId == 14) {
            toActivity(PhoneSupportActivity.class);
        } else if (itemId == 10) {
            // For example, a default locale of "EN" gives "en" for the language slot. The region
            // comes from LocaleUtils.getSimCountry.
            String url = String.format(BUY_MYNT_URL, Locale.getDefault().getLanguage().toLowerCase(), LocaleUtils.getSimCountry(getContext()));
            toUri(url);
        } else if (itemId == 15) {
            // advancedDevelopMode is a static flag on MyntApplication, so toggling it here affects
            // the whole process, not just this screen.
            if (MyntApplication.advancedDevelopMode) {
                MyntApplication.advancedDevelopMode = false;
                showToast("Close success.");
                // getLocation maps the view-type id to the adapter position. After the title is
                // changed, notifyItemsChanged redraws the row so it shows the new label.
                SettingsItem.ClickItem clickItem = (SettingsItem.ClickItem) mSettingsAdapter.getItem(mSettingsAdapter.getLocation(itemId));
                clickItem.setTitle("Open advanced debug mode");
                mSettingsAdapter.notifyItemsChanged();
            } else {
                UserCloudApi userCloudApi = MyntApplication.getCurrentUser();
                String userIdForFirst = String.valueOf(userCloudApi.getUserPrefs().getUserId());
                // If the current user's id already passes isUserIdNext, the mode is turned on at
                // once without asking for a token.
                if (!TextUtils.isEmpty(userIdForFirst) && userCloudApi.isUserIdNext(userIdForFirst)) {
                    MyntApplication.advancedDevelopMode = true;
                    showToast("Open advanced debug mode success! \nWhy are you so diao?");
                    SettingsItem.ClickItem clickItem = (SettingsItem.ClickItem) mSettingsAdapter.getItem(mSettingsAdapter.getLocation(itemId));
                    clickItem.setTitle("Close advanced debug mode");
                    mSettingsAdapter.notifyItemsChanged();
                } else {
                    // Otherwise a dialog asks for a token. Its EditText sits inside a LinearLayout
                    // so that margins can be applied.
                    LinearLayout inputLayout = new LinearLayout(getContext());
                    ViewGroup.LayoutParams inputLayoutLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    inputLayout.setLayoutParams(inputLayoutLP);

                    // The 20dp margin is converted to pixels for the current screen density.
                    float margin = BaseView.dip2px(getContext(), 20);
                    EditText input = new EditText(getContext());
                    LinearLayout.LayoutParams thisLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    thisLP.setMargins((int) margin, (int) margin, (int) margin, (int) margin);
                    inputLayout.addView(input, thisLP);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Dialog_Alert);
                    builder.setTitle("Open Advanced Debug Mode")
                            .setMessage("Advanced debug mode is only access for developer, it may has damage to your application. " +
                                    "If you still consist to open it, please contact us to get your own token.")
                            .setView(inputLayout)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                dialog.dismiss();
                                // The typed token is checked with the same isUserIdNext test as
                                // the user id. Only a passing token turns the mode on and retitles
                                // the row.
                                if (userCloudApi.isUserIdNext(input.getText().toString())) {
                                    MyntApplication.advancedDevelopMode = true;
                                    SettingsItem.ClickItem clickItem = (SettingsItem.ClickItem) mSettingsAdapter.getItem(mSettingsAdapter.getLocation(itemId));
                                    clickItem.setTitle("Close advanced debug mode");
                                    mSettingsAdapter.notifyItemsChanged();
                                    showToast("Open advanced debug mode success! \nWhy are you so diao?");
                                } else {
                                    showToast("Open fail! Please check your token.");
                                }
                            }).setNegativeButton(android.R.string.no, (dialog, which) -> {
                                dialog.dismiss();
                            }).setOnDismissListener((dialog) -> {
                                // Runs on any dismissal, whether Yes, No or back, and hides the
                                // soft keyboard the EditText may have opened.
                                InputMethodManager imm = (InputMethodManager) getActivity()
                                        .getSystemService(getActivity().INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),0);
                            }).create().show();
                }
            }
        } else if (itemId == 17) {
            Intent intent = new Intent(getContext(), GeocodeAnalysisActivity.class);
            startActivity(intent);
        }
    }

    private void toUri(String uriStr) {
        // A plain VIEW intent lets the system choose the handler for the URL; startActivity throws
        // ActivityNotFoundException if nothing can open it.
        Intent myIntent = new Intent("android.intent.action.VIEW");
        myIntent.setData(Uri.parse(uriStr));
        startActivity(myIntent);
    }

    private void switchMapType() {
        if (mMapPopWin == null) {
            // The callback saves the chosen type through MapTypeStore, refreshes the list so the
            // row shows the new type, and closes and drops the popup.
            mMapPopWin = new MapSelectorPopWin(getActivity(), mapType -> {
                new MapTypeStore(MyntApplication.getInstance()).setMapType(mapType);
                mSettingsAdapter.notifySettingsChanged();

                mMapPopWin.dismiss();
                mMapPopWin = null;
            });

        }

        // If the popup was closed without a choice, the field is still set and the same popup is
        // shown again.
        mMapPopWin.showAtBottom(getActivity().getWindow().getDecorView());
    }

    private void deleteSecureLocation(MotionState location) {
        // The row is keyed by getEndIndex, the same id passed as loc_id when editing. After
        // deleting, the list is refreshed and WifiStrategy is started again.
        new SecureLocationDao().deleteById(location.getEndIndex());
        mSettingsAdapter.notifySettingsChanged();

        WifiStrategy.getInstance().onStart();
    }

    private void confirmDeleteSecureLocation(MotionState location) {
        // The delete runs only from the confirm button. The message includes the location's title
        // through findString.
        new MyntPopWin((BaseActivity)getActivity())
            .setIcon(R.drawable.dialog_safezone_60dp)
            .setTitle(R.string.SECURE_AREA_SAFE_ZONE)
            .setMsg(findString(R.string.SECURE_AREA_CLEAN_CONTENT, location.getTitle()))
            .setConfirmButton(R.string.SECURE_AREA_CLEAN_CONFIRM, (pw, view) -> {
                // The popup is dismissed before the delete runs.
                pw.dismiss();
                deleteSecureLocation(location);
            })
            .build().showAtWindowBottom();
    }

    /**
     * Opens the secure-location screen in add mode, passing only the location type.
     */
    private void toSecureLocationActivity(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("loc_type", type);
        toSecureLocationActivity("com.melnovan.mynt.action.ADD", bundle);
    }

    /**
     * Opens the secure-location screen in edit mode, passing the type and the id of the existing
     * entry.
     */
    private void toSecureLocationActivity(int type, int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("loc_type", type);
        bundle.putInt("loc_id", id);
        toSecureLocationActivity("com.melnovan.mynt.action.UPDATE", bundle);
    }

    private void toSecureLocationActivity(String action, Bundle bundle) {
        Intent intent = new Intent(getActivity(), SecureLocationActivity.class);
        intent.setAction(action);
        intent.putExtras(bundle);
        // Started for a result with REQ_LOCATION, so onActivityResult can refresh the list when
        // the screen reports success.
        startActivityForResult(intent, REQ_LOCATION);

        // The custom transition is applied right after startActivity, which is when
        // overridePendingTransition takes effect.
        getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    private void toHtmlActivity(int titleResId, String path) {
        Intent intent = new Intent(getActivity(), HtmlActivity.class);
        // HtmlActivity receives a string resource id for its title and a relative page path such
        // as "faq/faq3.html".
        intent.putExtra("title_id", titleResId);
        intent.putExtra("path", path);

        startActivity(intent);

        getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    private void toActivity(Class<?> cls) {
        Intent intent = new Intent(getActivity(), cls);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to the
        // front instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    /**
     * Request code shared by the secure-location launches and the result check below.
     */
    static final int REQ_LOCATION = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed result leaves the list as it is.
        if (requestCode == REQ_LOCATION
                && resultCode == Activity.RESULT_OK) {
            mSettingsAdapter.notifySettingsChanged();
        }
    }
}
