/*
 * Static entry points that keep one shared Impl, replaced on every init call, and switch the
 * global DebugFlags log flag.
 */
package com.melnovan.mynt.api;

import android.content.Context;

import com.melnovan.mynt.api.internal.DebugFlags;

final class MyntApi {

    /**
     * Null until init runs.
     */
    static Impl impl;

    interface Impl {

    }

    public static void init(Context context) {
        impl = new MyntApiImpl(context);
    }

    public static void setLogEnabled(boolean enabled) {
        DebugFlags.logEnabled = enabled;
    }

    public static void setTracking(boolean enabled) {

    }

    public static void reset() {

    }

    public static void release() {

    }

}
