// Stand-in for the Alibaba mobile IM SDK's process helper (com.alibaba.wxlib), which no public repository serves.
// Only the members the app calls.
package com.alibaba.wxlib.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

/** Tells the app's main process from the IM service process (":TcmsService"). */
public class SysUtil {

    private static Application sApplication;

    public static void setApplication(Application application) {
        sApplication = application;
    }

    public static boolean isTCMSServiceProcess(Context context) {
        String name = getProcessName(context);
        return name != null && name.endsWith(":TcmsService");
    }

    /** A process the system does not list counts as the main one. */
    public static boolean isMainProcess() {
        if (sApplication == null) {
            return false;
        }
        String name = getProcessName(sApplication);
        return name == null || name.equals(sApplication.getPackageName());
    }

    private static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return null;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
