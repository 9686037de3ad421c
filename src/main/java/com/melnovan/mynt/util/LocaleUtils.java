package com.melnovan.mynt.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * tools helper about language codes etc.
 */
public class LocaleUtils {

    /**
     * get current sim country(code) by TelephonyManager, default return the
     * current locale's country.
     */
    public static String getSimCountry(Context context) {
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The ISO code is returned upper-case. The locale's country, which can be empty, is used
        // when the SIM gives nothing.
        String code = telManager.getSimCountryIso();
        if (code != null && !code.equals("")) {
            return code.toUpperCase();
        } else {
            return Locale.getDefault().getCountry().toUpperCase();
        }
    }

    /**
     * get the language code of the default Locale
     */
    public static String getLanguage3(Context context) {
        // Returns the ISO 639 code of the default locale. The context is not used.
        return Locale.getDefault().getLanguage();
    }

    /**
     * get current language is Japanese,return true is Japanese
     */
    public static boolean isJapanese(Context context) {
        String simCountry = getSimCountry(context);
        // && binds tighter than ||, so this is true for a JP SIM or for the "ja" default language.
        if (simCountry != null && simCountry.toUpperCase().equals("JP")
                || Locale.getDefault().getLanguage().equals("ja"))
            return true;
        else
            return false;
    }

}
