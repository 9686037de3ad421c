/*
 * Four-level shorthand that forwards each call to the matching Logger method, so it follows
 * Logger's enabled switch and file writer.
 */
package com.melnovan.common;

/**
 * Short names for the Logger levels.
 */
public class LogUtils {

    public static void v(String tag, String msg) {
        Logger.verbose(tag, msg);
    }

    public static void d(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void e(String tag, String msg) {
        Logger.error(tag, msg);
    }
}
