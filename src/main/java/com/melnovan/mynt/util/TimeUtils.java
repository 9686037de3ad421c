/*
 * Formats and compares timestamps given in whole seconds since the epoch. Relative texts come from
 * LanguageManager string resources filled with a float count, and the comparisons use calendar
 * fields in the default time zone.
 */
package com.melnovan.mynt.util;

import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;

import java.util.Date;

public class TimeUtils {

    /**
     * Picks the unit by age: a future time gives "", under 60 s the "now" text, under 3600 s
     * minutes, under 86400 s hours, else days. The count is a float and not rounded, so 90 s gives
     * 1.5 minutes and 5400 s gives 1.5 hours.
     */
    public static String formatDisconnectTime(long secs) {
        long curSecs = System.currentTimeMillis() / 1000;

        int epochSeconds = 60;
        long deltaMinutes = 60;
        long deltaHours = 24;
        long deltaSeconds = curSecs - secs;
        if (deltaSeconds < 0) {
            return "";
        } else if (deltaSeconds < epochSeconds) {
            return LanguageManager.getString(R.string.DISCONNECT_TIME_NOW);
        } else if (deltaSeconds < epochSeconds * deltaMinutes) {
            float mins = (float) deltaSeconds / epochSeconds;
            return LanguageManager.getString(R.string.DISCONNECT_TIME_MINUTE,
                    mins);
        } else if (deltaSeconds < epochSeconds * deltaMinutes * deltaHours) {
            float hours = (float) deltaSeconds
                    / (epochSeconds * deltaMinutes);
            return LanguageManager.getString(R.string.DISCONNECT_TIME_HOUR,
                    hours);
        } else {
            float days = (float) deltaSeconds
                    / (epochSeconds * deltaMinutes * deltaHours);
            return LanguageManager.getString(R.string.DISCONNECT_TIME_DAY,
                    days);
        }
    }

    /**
     * Whole days from now until secs, truncated toward zero by long division: 36 hours ahead gives
     * 1, 36 hours ago gives -1, and anything under a day either way gives 0.
     */
    public static int daysFromNow(long secs) {
        long curSecs = System.currentTimeMillis() / 1000;

        int epochSeconds = 60;
        long deltaMinutes = 60;
        long deltaHours = 24;

        long deltaSecs = secs - curSecs;
        return (int) (deltaSecs / (epochSeconds * deltaMinutes * deltaHours));
    }

    public static String formatHour(long secs) {
        // The cast applies to secs before the division, and leftover minutes are dropped.
        int hour = (int) secs / (60 * 60);
        // Only hours above 12 are folded and no AM/PM is added: 13 gives "01:00", while 12 and 0
        // stay "12:00" and "00:00".
        if (hour > 12) {
            hour -= 12;
        }
        String time = "";
        time = hour + ":00";
        if (hour < 10) {
            time = "0" + time;
        }

        return time;
    }

    /**
     * A zero time counts as unset, so the result is false even when both are zero. Seconds are
     * multiplied by 1000 for Date, and year, month, day, hour and minute are compared in the
     * default time zone.
     */
    public static boolean isSameMinute(long time1, long time2) {
        if (time1 == 0 || time2 == 0) {
            return false;
        }
        boolean ok = false;
        Date date1 = new Date(time1 * 1000);
        Date date2 = new Date(time2 * 1000);
        ok = (date1.getYear() == date2.getYear());
        ok &= date1.getMonth() == date2.getMonth();
        ok &= date1.getDate() == date2.getDate();
        ok &= date1.getHours() == date2.getHours();
        ok &= date1.getMinutes() == date2.getMinutes();
        return ok;
    }

    /**
     * Same rules as isSameMinute, comparing year, month and day of month only.
     */
    public static boolean isSameDay(long time1, long time2) {
        if (time1 == 0 || time2 == 0) {
            return false;
        }
        boolean ok = false;
        Date date1 = new Date(time1 * 1000);
        Date date2 = new Date(time2 * 1000);
        ok = (date1.getYear() == date2.getYear());
        ok &= date1.getMonth() == date2.getMonth();
        ok &= date1.getDate() == date2.getDate();
        return ok;
    }

    /**
     * Same rules, comparing year and month only.
     */
    public static boolean isSameMonth(long time1, long time2) {
        if (time1 == 0 || time2 == 0) {
            return false;
        }
        boolean ok = false;
        Date date1 = new Date(time1 * 1000);
        Date date2 = new Date(time2 * 1000);
        ok = (date1.getYear() == date2.getYear());
        ok &= date1.getMonth() == date2.getMonth();
        return ok;
    }

}
