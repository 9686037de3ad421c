/*
 * Reads package, locale and time-zone facts with static, stateless calls; the package lookups turn
 * a missing package into -1 or null rather than throwing.
 */
package com.melnovan.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The app values sent with each cloud request.
 */
public class AppUtils {

	/**
	 * The versionCode, or -1 if unknown.
	 */
	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * The CHANNEL manifest meta-data, or null.
	 */
	public static String getChannel(Context context) {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return meta == null ? null : meta.getString("CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getLanguage(Context context) {
		// Gives only the language code, such as "en", without the country.
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static String getTimeZone() {
		// false asks for the standard-time name even during daylight saving, and SHORT gives an
		// abbreviation.
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
	}
}
