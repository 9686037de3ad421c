/*
 * Short-duration toast helpers that all go through OvalToast, for a resource id, plain text, or
 * the message carried by a cloud error.
 */
package com.melnovan.mynt.util;

import android.content.Context;
import android.widget.Toast;

import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.notice.OvalToast;

public class ToastUtils {

    /**
     * Only a CloudException shows anything; any other throwable, or null, is ignored without a
     * message.
     */
    public static void showCloudError(Context context, Throwable error) {
        if (error instanceof CloudException) {
            CloudException cloudException = (CloudException) error;
            String message = cloudException.getErrorMsg();
            OvalToast.showToast(context, message, Toast.LENGTH_SHORT);
        }
    }


    public static void showToast(Context context, int resId) {
        OvalToast.showToastById(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToastText(Context context, String text) {
        OvalToast.showToast(context, text, Toast.LENGTH_SHORT);
    }

}
