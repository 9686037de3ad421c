/*
 * Builds the ordered list of rows on the app settings screen and keeps a map from secure-area row
 * ids to their stored records. The constructor and notifySettingsChanged both run
 * buildSettingItems. It reads switch states from SettingsPrefs, the map type from MapTypeStore and
 * the home, office and custom areas from SecureLocationDao. It then appends rows in display order
 * and calls notifyItemsChanged. Each row carries one of the id constants below so click handlers
 * can tell rows apart, and getSecureLocation turns a secure-area row id back into its record.
 * Cancel buttons on area rows report to the optional OnItemCancelListener.
 */
package com.melnovan.mynt.uix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.melnovan.common.util.AppInfo;
import com.melnovan.common.util.DensityUtils;
import com.melnovan.map.settings.MapTypeStore;
import com.melnovan.mynt.Constants;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.model.MotionState;
import com.melnovan.mynt.persistence.PrefsManager;
import com.melnovan.mynt.persistence.db.dao.SecureLocationDao;
import com.melnovan.mynt.persistence.prefs.SettingsPrefs;
import com.melnovan.mynt.uix.adapter.settings.AppSettingsItem;
import com.melnovan.mynt.uix.adapter.settings.SettingsItem;
import com.melnovan.mynt.util.LocaleUtils;

import java.util.List;
import java.util.Locale;

public class AppSettingsAdapter extends SettingsAdapter implements Constants {

    /**
     * Row ids for the fixed rows, kept apart from the how-to range starting at 100 and the area
     * range starting at 200.
     */
    public static final int CLICK_FOUND_DEVICE = 1;
    public static final int CLICK_ADVANCED_SETTINGS = 2;
    public static final int CHOICE_MEASUREMENT = 3;
    public static final int SWITCH_VIBRATOR_ALARM = 4;
    public static final int SWITCH_SILENT_MODE = 5;
    public static final int CLICK_MAP_TYPES = 6;
    public static final int LABEL_SECURE_AREA = 7;
    public static final int SWITCH_DISABLE_DEVICE_ALARM = 8;
    public static final int SWITCH_SHOW_FUNCTION_BUTTON = 9;
    public static final int CLICK_BUY = 10;
    public static final int CLICK_ADD_NEW = 11;
    public static final int LABEL_FAQ = 12;
    public static final int LABEL_HELP = 13;
    public static final int CLICK_HELP_APPS = 14;
    public static final int CLICK_ADVANCED_DEBUG_MODE = 15;
    public static final int CLICK_UPLOAD_LOG = 16;
    public static final int CLICK_GEOCODE_ANALYSIS = 17;


    /**
     * Secure-area row ids: home and office get fixed ids, while custom areas are numbered upward
     * from CLICK_CUSTOM_START, one per stored record, so three custom areas take 203, 204 and 205.
     */
    public static final int CLICK_AREA_START = 200;
    public static final int CLICK_HOME = 201;
    public static final int CLICK_OFFICE = 202;
    public static final int CLICK_CUSTOM_START = 203;

    /**
     * How-to rows use ids 101 to 116, so an id strictly between CLICK_HOW_TO_START and
     * CLICK_HOW_TO_END identifies a how-to row.
     */
    public static final int CLICK_HOW_TO_START = 100;
    public static final int CLICK_HOW_TO_1 = 101;
    public static final int CLICK_HOW_TO_2 = 102;
    public static final int CLICK_HOW_TO_3 = 103;
    public static final int CLICK_HOW_TO_4 = 104;
    public static final int CLICK_HOW_TO_5 = 105;
    public static final int CLICK_HOW_TO_6 = 106;
    public static final int CLICK_HOW_TO_7 = 107;
    public static final int CLICK_HOW_TO_8 = 108;
    public static final int CLICK_HOW_TO_9 = 109;
    public static final int CLICK_HOW_TO_10 = 110;
    public static final int CLICK_HOW_TO_11 = 111;
    public static final int CLICK_HOW_TO_12 = 112;
    public static final int CLICK_HOW_TO_13 = 113;
    public static final int CLICK_HOW_TO_14 = 114;
    public static final int CLICK_HOW_TO_15 = 115;
    public static final int CLICK_HOW_TO_16 = 116;
    public static final int CLICK_HOW_TO_END = 117;

    private SettingsPrefs mPreferHelper;
    /**
     * Maps a secure-area row id to its stored record; the home and office entries hold null when
     * no record exists.
     */
    private SparseArray<MotionState> mLocations;
    protected AppSettingsItem.OnItemCancelListener mListener;

    /**
     * Preferences, the location map and the listener are all assigned before buildSettingItems
     * runs. Building reads the switch states, fills the map and attaches cancel listeners only
     * when mListener is already non-null.
     */
    public AppSettingsAdapter(Context context, AppSettingsItem.OnItemCancelListener listener) {
        super(context);
        mPreferHelper = PrefsManager.getInstance().getSettings();
        mLocations = new SparseArray<>(2);
        this.mListener = listener;
        buildSettingItems(context);
    }

    public AppSettingsAdapter(Context context) {
        this(context, null);
    }

    /**
     * Returns null for an id with no mapping, and also for the home or office id when that area
     * has no stored record.
     */
    public MotionState getSecureLocation(int id) {
        return mLocations.get(id);
    }

    /**
     * The map and the rows are cleared first, so ids of deleted custom areas don't linger and rows
     * aren't appended twice; everything is then rebuilt from current storage.
     */
    public void notifySettingsChanged() {
        mLocations.clear();
        clearItems();
        buildSettingItems(mContext);
    }

    private void buildSettingItems(Context context) {

        // Switch rows start in the state currently saved in SettingsPrefs.
        SettingsItem.SwitchItem themeItem = new SettingsItem.SwitchItem(
                SWITCH_VIBRATOR_ALARM, LanguageManager.getString(R.string.PHONE_ALARM_VIBRATOR),
                mPreferHelper.isVibratorAlarm());
        SettingsItem.SwitchItem muteItem = new SettingsItem.SwitchItem(
                SWITCH_SILENT_MODE, LanguageManager.getString(R.string.SLIENT_MODE),
                mPreferHelper.isSilentMode());
        // A stored map type of 2 shows the R.string.MAP_GAODE label as the row's value text; any
        // other type shows R.string.MAP_GOOGLE.
        int maptype = new MapTypeStore(mContext).getMapType();
        SettingsItem.ClickItem mapItem = new SettingsItem.ClickItem(
                CLICK_MAP_TYPES, LanguageManager.getString(R.string.MAP_TYPES),
                maptype == 2 ? LanguageManager.getString(R.string.MAP_GAODE) : LanguageManager.getString(R.string.MAP_GOOGLE), true);

        SettingsItem.SwitchItem disableAlarmItem = new SettingsItem.SwitchItem(SWITCH_DISABLE_DEVICE_ALARM,
                LanguageManager.getString(R.string.SECURE_DISABLE_MYNT_ALARM), mPreferHelper.isDisableDeviceAlarm());

        addEmptyItem(34);

        // Debug rows appear only in develop mode; the first row's label switches between open and
        // close according to the current advanced flag.
        if (MyntApplication.developMode) {

            addItem(buildClickItem(CLICK_ADVANCED_DEBUG_MODE,
                    MyntApplication.advancedDevelopMode
                            ? "Close advanced debug mode" : "Open advanced debug mode"));

            addItem(buildClickItem(CLICK_GEOCODE_ANALYSIS, "Geocode Analysis"));
            addEmptyItem(30);

        }
        addItem(buildClickItem(CLICK_BUY, R.string.LBL_SETTING_STORE, true));
        // The map-type row is left out when LocaleUtils.isJapanese reports true for the context.
        if (!LocaleUtils.isJapanese(mContext)) {
            addItem(mapItem);
        }
        addItem(themeItem);
        addItem(muteItem);

        addItem(buildLabelItem(LABEL_SECURE_AREA, R.string.SECURE_AREA));
        addItem(disableAlarmItem);
        // These calls add the home, office and custom rows in that order, between the secure-area
        // label and the add-new row, and each one also records its ids in mLocations.
        addSecureHome(CLICK_HOME);
        addSecureOffice(CLICK_OFFICE);
        addSecureCustoms(CLICK_CUSTOM_START);
        addItem(buildClickItem(CLICK_ADD_NEW, R.string.SECURE_AREA_ADD, true));

        // The help-apps row is shown only when the default locale's language code, lower-cased,
        // equals "zh".
        if (TextUtils.equals(Locale.getDefault().getLanguage().toLowerCase(), "zh")) {
            addItem(buildClickItem(CLICK_HELP_APPS, R.string.HELP_APPS, true));
        }
        addItem(buildLabelItem(LABEL_FAQ, R.string.FAQ));

        addItem(buildClickItem(CLICK_HOW_TO_1, R.string.HOW_TO_1, false));
        addItem(buildClickItem(CLICK_HOW_TO_2, R.string.HOW_TO_2, false));
        addItem(buildClickItem(CLICK_HOW_TO_3, R.string.HOW_TO_3, false));
        addItem(buildClickItem(CLICK_HOW_TO_4, R.string.HOW_TO_4, false));
        addItem(buildClickItem(CLICK_HOW_TO_5, R.string.HOW_TO_5, false));
        addItem(buildClickItem(CLICK_HOW_TO_6, R.string.HOW_TO_6, false));
        addItem(buildClickItem(CLICK_HOW_TO_7, R.string.HOW_TO_7, false));
        addItem(buildClickItem(CLICK_HOW_TO_8, R.string.HOW_TO_8, false));
        addItem(buildClickItem(CLICK_HOW_TO_9, R.string.HOW_TO_9, false));
        addItem(buildClickItem(CLICK_HOW_TO_10, R.string.HOW_TO_10, false));
        addItem(buildClickItem(CLICK_HOW_TO_11, R.string.HOW_TO_11, false));
        addItem(buildClickItem(CLICK_HOW_TO_12, R.string.HOW_TO_12, false));
        addItem(buildClickItem(CLICK_HOW_TO_13, R.string.HOW_TO_13, false));
        addItem(buildClickItem(CLICK_HOW_TO_14, R.string.HOW_TO_14, false));
        addItem(buildClickItem(CLICK_HOW_TO_15, R.string.HOW_TO_15, false));
        addItem(buildClickItem(CLICK_HOW_TO_16, R.string.HOW_TO_16, false));

        String version = AppInfo.getInstance(mContext).getVersionName();
        // The version row uses id -1, a value none of the id constants take.
        addItem(buildLabelItem(-1, LanguageManager.getString(R.string.APPVERSION) + ": " + version));
        addEmptyItem(10);
        // Rows are only queued above; this single notification refreshes the list once all of them
        // are in place.
        notifyItemsChanged();
    }

    /**
     * A null record or an empty title gives the unnamed label. Otherwise progress 1 maps to the
     * home label, 2 to the office label and any other value to the record's own title, so a record
     * with progress 0 and title "Gym" shows "Gym".
     */
    public String getSecureName(MotionState position) {
        String name = "";
        if (position == null || position.getTitle().isEmpty()) {
            name = LanguageManager.getString(R.string.UNNAMED);
        } else {
            switch (position.getProgress()) {
                case 1:
                    name = LanguageManager.getString(R.string.SECURE_AREA_HOME);
                    break;
                case 2:
                    name = LanguageManager.getString(R.string.SECURE_AREA_OFFICE);
                    break;
                default:
                    name = position.getTitle();
                    break;
            }
        }

        return name;
    }

    /**
     * Picks the row subtitle by the record's count: null or 0 gives the none label, 1 the record's
     * text and 2 its hint. Any other count returns the initial empty string.
     */
    public String getSecureContent(MotionState position) {
        String name = "";
        if (position == null) {
            name = LanguageManager.getString(R.string.SECURE_AREA_NONE);
        } else {
            switch (position.getCount()) {
                case 0:
                    name = LanguageManager.getString(R.string.SECURE_AREA_NONE);
                    break;
                case 1:
                    name = position.getText();
                    break;
                case 2:
                    name = position.getHint();
                    break;
            }
        }

        return name;
    }

    /**
     * Looks up location type 1. The cancel button appears only when a record exists, and the
     * possibly null record is still stored under the id.
     */
    private void addSecureHome(int id) {
        SecureLocationDao dao = new SecureLocationDao();
        MotionState position = dao.findByLocationType(1);
        String content = getSecureContent(position);
        boolean cancel = position != null;
        addItem(buildCancelClickItem(id, R.string.SECURE_AREA_HOME, content, cancel));

        mLocations.put(id, position);
    }

    /**
     * Works like the home row, but for location type 2.
     */
    private void addSecureOffice(int id) {
        SecureLocationDao dao = new SecureLocationDao();
        MotionState position = dao.findByLocationType(2);
        String content = getSecureContent(position);
        boolean cancel = position != null;
        addItem(buildCancelClickItem(id, R.string.SECURE_AREA_OFFICE, content, cancel));

        mLocations.put(id, position);
    }

    /**
     * Custom rows always get a cancel button, with a name chosen by getSecureName.
     */
    private void addSecureCustom(int id, MotionState position) {
        String name = getSecureName(position);
        String content = getSecureContent(position);
        addItem(buildCancelClickItem(id, name, content, true));
    }

    /**
     * Records of location type 0 get consecutive ids from start, and each is stored in mLocations
     * under the same id its row uses. An empty list adds no rows.
     */
    private void addSecureCustoms(int start) {
        SecureLocationDao dao = new SecureLocationDao();
        List<MotionState> customs = dao.listByLocationType(0);
        for (MotionState item : customs) {
            addSecureCustom(start, item);
            mLocations.put(start, item);
            start++;
        }
    }

    private SettingsItem.TextItem buildLabelItem(int id, int name) {
        return new SettingsItem.TextItem(id, LanguageManager.getString(name));
    }

    private SettingsItem.TextItem buildLabelItem(int id, String name) {
        return new SettingsItem.TextItem(id, name);
    }

    private SettingsItem.ClickItem buildClickItem(int id, int name, boolean hasArrow) {
        return new SettingsItem.ClickItem(id, LanguageManager.getString(name), null, hasArrow);
    }

    /**
     * Works like the three-argument overload, but also passes the given dp size converted to
     * pixels into the ClickItem.
     */
    private SettingsItem.ClickItem buildClickItem(int id, int name, boolean hasArrow, int dp) {
        return new SettingsItem.ClickItem(id, LanguageManager.getString(name), hasArrow,
                DensityUtils.dpToPx(getContext(), dp));
    }

    private SettingsItem.ClickItem buildClickItem(int id, String name) {
        return new SettingsItem.ClickItem(id, name);
    }

    /**
     * Whether the button shows depends only on hasCancelBtn. The lambda reads mListener when
     * cancel is pressed and forwards the value it receives; with no listener, no cancel callback
     * is attached.
     */
    private AppSettingsItem.AppItem buildCancelClickItem(int id, String name,
                                                         String content,
                                                         boolean hasCancelBtn) {
        AppSettingsItem.AppItem clickItem = new AppSettingsItem.AppItem(id, name, content);
        clickItem.setCancelable(hasCancelBtn);
        if (mListener != null) {
            clickItem.setCancelListener(isd -> mListener.onItemCancel(isd));
        }
        return clickItem;
    }

    private AppSettingsItem.AppItem buildCancelClickItem(int id, int name,
                                                         String content,
                                                         boolean hasCancelBtn) {
        return buildCancelClickItem(id, LanguageManager.getString(name), content, hasCancelBtn);
    }

}
