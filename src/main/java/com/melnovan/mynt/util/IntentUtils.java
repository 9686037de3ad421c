/*
 * Starts activities from a context, from either an activity class or a ready intent, and reports
 * whether the start succeeded. The two default entry points add SINGLE_TOP and CLEAR_TOP, and
 * every path ends in startIntentWithFlags, which adds the flags and calls startActivity.
 */
package com.melnovan.mynt.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class IntentUtils {

    public static boolean startActivity(Context context,
            Class<?> activityClass) {
        // With these flags an instance already in the task has the activities above it finished
        // and receives the intent in onNewIntent instead of being recreated.
        int dstFlag = Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP;

        return startActivityWithFlags(context, activityClass, dstFlag);
    }

    public static boolean startActivityWithFlags(Context context,
            Class<?> activityClass, int addedFlags) {
        Intent i = new Intent(context, activityClass);

        return startIntentWithFlags(context, i, addedFlags);
    }

    public static boolean startIntent(Context context, Intent i) {
        int dstFlag = Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP;

        return startIntentWithFlags(context, i, dstFlag);
    }

    /**
     * Returns false for a null context, leaving the intent untouched, or when no activity matches;
     * other exceptions from startActivity propagate. The flags are added to the caller's intent
     * object itself.
     */
    public static boolean startIntentWithFlags(Context context, Intent i,
            int addedFlags) {
        boolean ok = false;

        if (context != null ) {
            i.addFlags(addedFlags);

            try {
                context.startActivity(i);
                ok = true;
            } catch (ActivityNotFoundException e) {
                // Ignore it, return false in the end.
                e.printStackTrace();
            }
        }

        return ok;
    }
}
