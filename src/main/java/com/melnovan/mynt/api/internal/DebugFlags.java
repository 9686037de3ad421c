package com.melnovan.mynt.api.internal;

/**
 * Process-wide debug switches of the SDK.
 */
public class DebugFlags {

    public static final boolean DEBUG = false;

    /**
     * Set through MyntManager.setLogEnabled / MyntApi.setLogEnabled.
     */
    public static boolean logEnabled = false;

    /**
     * Read by the SDK database for its debug logging.
     */
    public static boolean enabled = false;
}
