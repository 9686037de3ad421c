/*
 * Fetches a system service through the application context when the context has one, otherwise
 * through the given context; getSystemService just forwards to getService.
 */
package com.melnovan.common.util;

import android.content.Context;

public class SystemServiceLocator {

    public static Object getService(Context context, String name) {
        return context.getApplicationContext() != null
                ? context.getApplicationContext().getSystemService(name) : context.getSystemService(name);
    }

    public static Object getSystemService(Context context, String name) {
        return getService(context, name);
    }
}
