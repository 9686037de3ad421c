package com.melnovan.common.util;

import android.util.Patterns;

import com.melnovan.mynt.cloud.CloudHelper;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * Joins the string values of items with separator; null items give "null".
     */
    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }

    /**
     * The form a password travels in to the cloud; the same as the account password's.
     */
    public static String encode(String s) {
        return CloudHelper.encrypt(s);
    }
}
