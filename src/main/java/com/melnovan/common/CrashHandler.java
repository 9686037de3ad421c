/*
 * Logs uncaught exceptions to files and then defers to the handler it replaced. The constructor
 * captures the current default handler and installs itself, so creating the object is enough, and
 * creating two chains them. Each crash writes package, device, thread and stack trace to
 * crash_<time>.txt in dir, creating dir first if needed.
 */
package com.melnovan.common;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Installs itself as the default uncaught-exception handler: writes each crash to a file in the
 * given directory, then hands the exception to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final File dir;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, File dir) {
        this.context = context;
        this.dir = dir;
        // Read before setDefaultUncaughtExceptionHandler, otherwise it would return this handler
        // itself.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Proceeds only if dir exists as a directory or could be created.
            if (dir.isDirectory() || dir.mkdirs()) {
                String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash_" + time + ".txt")))) {
                    out.println("package: " + context.getPackageName());
                    out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", sdk " + Build.VERSION.SDK_INT);
                    out.println("thread: " + thread.getName());
                    ex.printStackTrace(out);
                }
            }
        } catch (Exception e) {
            // A failure while writing is only printed, so the previous handler below still gets
            // the exception.
            e.printStackTrace();
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
