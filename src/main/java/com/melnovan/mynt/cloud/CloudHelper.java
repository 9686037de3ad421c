package com.melnovan.mynt.cloud;

import android.content.Context;

import java.util.Locale;

/**
 * Helper for the common request fields: the region.
 */
public class CloudHelper {

    /**
     * The country of the app's current locale, for example "US"; "" when it has none.
     */
    public static String getRegion(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale.getCountry();
    }
}
