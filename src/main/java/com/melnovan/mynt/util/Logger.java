/*
 * Process-wide logging hub whose getInstance hands out a single BaseLogger created on first call
 * through a holder class. The instance installed is NullLogger, so every log call through it is
 * discarded. BaseLogger supplies argument joining and a synchronized helper that appends one line
 * to a file, which FileLogger uses to write per-tag files under a debug directory of the package
 * folder.
 */
package com.melnovan.mynt.util;

import com.melnovan.common.io.FileUtils;
import com.melnovan.common.util.StringUtils;
import com.melnovan.mynt.MyntApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    static public BaseLogger getInstance() {
        return LoggerHolder.instance;
    }

    /**
     * The JVM initializes this nested class only when getInstance first reads it, giving lazy,
     * thread-safe creation without explicit locking.
     */
    static private class LoggerHolder {
        static final BaseLogger instance = new NullLogger();
    }

    static public abstract class BaseLogger {
        /**
         * SimpleDateFormat is not thread-safe; its only use is inside the synchronized writeLine.
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

        abstract public void log(String string);
        abstract public void logWithTag(String tag, String string);

        /**
         * Joins the arguments with single spaces and logs the result under tag.
         */
        public void logArgs(String tag, Object... args) {
            String str = StringUtils.join(args, " ");
            logWithTag(tag, str);
        }

        /**
         * Opens the file in append mode, writes one line optionally prefixed with the time in the
         * format above and two spaces, and closes it again for every line. Synchronized on the
         * logger so lines from different threads do not interleave; an IOException drops the line.
         */
        protected synchronized void writeLine(File file, String string,
                boolean withTimestamp) {
            PrintWriter writer;
            try {
                writer = new PrintWriter(new FileWriter(file, true));
                if (withTimestamp) {
                    Date date = new Date();
                    String timeString = timeFormat.format(date);
                    writer.print(timeString);
                    writer.print("  ");
                }
                writer.println(string);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Discards everything.
     */
    static private class NullLogger extends BaseLogger {

        @Override
        public void log(String string) {
        }

        @Override
        public void logWithTag(String tag, String string) {
        }

    }

    /**
     * Writes under the package directory's "debug" folder; every file name ends with the time this
     * logger was created, so one instance keeps appending to the same files.
     */
    static private class FileLogger extends BaseLogger {
        private File debugDir;
        private String timestamp;

        public FileLogger() {
            debugDir = new File(MyntApplication.getInstance().getDirPkg(), "debug");
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date now = new Date();
            timestamp = format.format(now);

            try {
                FileUtils.makeDirs(debugDir);
            } catch (IOException e) {
                // A failed directory creation leaves debugDir null, which turns both log methods
                // into no-ops.
                debugDir = null;
            }
        }

        @Override
        public synchronized void log(String string) {
            if (debugDir == null) {
                return;
            }

            // Untagged lines go to debug_<timestamp>, tagged ones to debug_<tag>_<timestamp>.
            String filename = String.format("debug_%s", timestamp);
            File file = new File(debugDir, filename);
            writeLine(file, string, true);
        }

        @Override
        public void logWithTag(String tag, String string) {
            if (debugDir == null) {
                return;
            }

            String filename = String.format("debug_%s_%s", tag, timestamp);
            File file = new File(debugDir, filename);
            writeLine(file, string, true);

        }
    }
}
