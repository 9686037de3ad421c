/*
 * Finds the current process name, first through the static call available from API 28, then by
 * matching this process's pid in ActivityManager's list of running processes.
 */
package com.melnovan.common.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

public class ProcessUtils {

    /**
     * Name of the calling process (the package name for the main process), or null if unknown.
     */
    public static String getProcessName(Context context) {
        // Application.getProcessName() exists only from API 28; a null result there falls back to
        // the search below.
        if (Build.VERSION.SDK_INT >= 28) {
            String name = Application.getProcessName();
            if (name != null) {
                return name;
            }
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // The list can be null, in which case the method returns null.
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        // Reached when the service is missing or no entry has this pid.
        return null;
    }
}
