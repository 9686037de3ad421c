/*
 * Static logging front end: every level method, short or long name, funnels into println, which
 * checks the global switch, writes to logcat and then hands the line to the optional
 * FileLogWriter. The writer filters by its own level and appends a timestamped line to its file,
 * synchronized so concurrent calls do not interleave. Both static fields are volatile, so a setter
 * called on one thread takes effect on logging threads.
 */
package com.melnovan.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static logger: writes to logcat and, when a writer is set, to a file. setEnabled(false) mutes both.
 */
public class Logger {

    /**
     * On by default; everything is logged until setEnabled(false).
     */
    private static volatile boolean enabled = true;
    private static volatile FileLogWriter writer;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setLogWriter(FileLogWriter logWriter) {
        writer = logWriter;
    }

    public static void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    public static void verbose(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void debug(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void log(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void info(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void warn(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    public static void error(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    private static void println(int priority, String tag, String msg) {
        if (!enabled) {
            return;
        }
        // String.valueOf turns a null msg into the text "null" for logcat; the writer gets msg
        // unchanged and concatenation prints it as "null" too.
        Log.println(priority, tag, String.valueOf(msg));
        // Read into a local so the null check and the call see the same writer.
        FileLogWriter w = writer;
        if (w != null) {
            w.write(priority, tag, msg);
        }
    }

    /**
     * Appends each line at or above its level to one file.
     */
    public static class FileLogWriter {

        /**
         * Indexed by the Log priority constant: VERBOSE 2 gives 'V', ERROR 6 gives 'E', ASSERT 7
         * gives 'A'; the first two characters fill the unused slots 0 and 1.
         */
        private static final String LEVELS = "??VDIWEA";

        private final Context context;
        /**
         * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        private File file;
        /**
         * Lines below this priority are dropped, so setLevel(Log.INFO) skips VERBOSE and DEBUG;
         * the default keeps all.
         */
        private int level = Log.VERBOSE;

        public FileLogWriter(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        synchronized void write(int priority, String tag, String msg) {
            // Until setFile is called the writer writes nothing.
            if (file == null || priority < level) {
                return;
            }
            // Opened in append mode and closed for every line, so the file holds each finished
            // line.
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(timeFormat.format(new Date()) + " " + LEVELS.charAt(priority) + "/" + tag + ": " + msg + "\n");
            } catch (IOException e) {
                // Reported straight to logcat, not through Logger, so a failing writer does not
                // call back into itself.
                Log.w("Logger", "write " + file + " failed: " + e.getMessage());
            }
        }
    }
}
