/*
 * Receives log messages tagged with a severity level from 0 (verbose) up to 5, per the LEVEL
 * constants.
 */
package com.melnovan.mynt.api.callback;

/**
 * 获得API运行时的Log信息
 */
public interface DebugCallback {

    int LEVEL_VERBOSE = 0;
    int LEVEL_DEBUG = 1;
    int LEVEL_INFO = 2;
    int LEVEL_WARNING = 3;
    int LEVEL_ERROR = 4;
    int LEVEL_ASSET = 5;

    /**
     * Log message
     */
    void debugLog(int level, String msg);
}
