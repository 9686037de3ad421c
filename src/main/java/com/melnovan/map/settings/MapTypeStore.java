/*
 * Chooses which map provider to use and persists that choice in a private SharedPreferences file.
 * getMapType returns the stored type. When nothing or UNSET is stored, it runs a locale, SIM and
 * Play Services check and saves the result. Detection therefore runs once, until UNSET is stored
 * again.
 */
package com.melnovan.map.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;
import java.util.TimeZone;

public class MapTypeStore {

    private static final String MAP_TYPE_KEY = "map_type";

    private Context context;
    private SharedPreferences preferences;

    public MapTypeStore(@NonNull Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("map_info", Context.MODE_PRIVATE);
    }

    public int getMapType() {
        // A missing key reads as UNSET, which triggers detection.
        int mapType = preferences.getInt(MAP_TYPE_KEY, MapType.UNSET);
        if (mapType == MapType.UNSET) {
            mapType = detectMapType();
            setMapType(mapType);
        }
        return mapType;
    }

    private int detectMapType() {
        String localCountryCode = Locale.getDefault().getCountry().toUpperCase();
        String localLanguage = Locale.getDefault().getLanguage().toLowerCase();
        // Any Japanese signal picks GOOGLE: a SIM country of "jp", a locale country of JP, or the
        // language ja.
        boolean preferGoogleMap =
                TextUtils.equals(((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                                .getSimCountryIso(), "jp")
                        || TextUtils.equals(localCountryCode, "JP")
                        || TextUtils.equals(localLanguage, "ja");
        if (preferGoogleMap) {
            return MapType.GOOGLE;
        }

        // 0 is the Play Services success code. With the services available, a CN locale whose
        // short time zone name is GMT+08:00 gives GAODE, and anything else gives GOOGLE. Without
        // the services the result is GAODE.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0) {
            preferGoogleMap = TextUtils.equals(localCountryCode, "CN")
                    && TextUtils.equals(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT),
                            "GMT+08:00");
            return preferGoogleMap ? MapType.GAODE : MapType.GOOGLE;
        } else {
            return MapType.GAODE;
        }
    }

    public void setMapType(int type) {
        // Accepts 0 to 2, so UNSET can be stored, and that makes the next getMapType detect again.
        // A value such as 3 or -1 throws.
        if (type < 0 || type > MapType.GAODE) {
            throw new IllegalArgumentException("Map type can't accept " + type + "!");
        }
        preferences.edit().putInt(MAP_TYPE_KEY, type).apply();
    }

    /**
     * setMapType's range check relies on GAODE being the largest value and on none being negative.
     */
    public static class MapType {
        public static final int UNSET = 0;
        public static final int GOOGLE = 1;
        public static final int GAODE = 2;
    }

}
