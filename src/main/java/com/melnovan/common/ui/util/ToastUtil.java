/*
 * Static shortcuts that show a short or long Toast for a string resource id or a text, and do
 * nothing when the context is null.
 */
package com.melnovan.common.ui.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {

    /**
     * id goes to Toast.makeText as a string resource, so it must name one.
     */
    public static void showShort(Context context, int id) {
        if (context != null) {
            Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showShort(Context context, CharSequence msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLong(Context context, int id) {
        if (context != null) {
            Toast.makeText(context, id, Toast.LENGTH_LONG).show();
        }
    }

    public static void showLong(Context context, CharSequence msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

}
