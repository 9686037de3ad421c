/*
 * Two names for one permission check, both forwarding to Utils.hasPermission unchanged.
 */
package com.melnovan.common.util;

import android.content.Context;

import com.melnovan.mynt.api.util.Utils;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return Utils.hasPermission(context, permission);
    }

    public static boolean checkPermission(Context context, String permission) {
        return Utils.hasPermission(context, permission);
    }
}
