/*
 * Formats a date by pattern with a fresh US-locale SimpleDateFormat per call.
 */
package com.melnovan.common.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
