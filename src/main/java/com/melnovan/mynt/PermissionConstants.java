/*
 * Holds a custom permission name for push messages, scoped under the app's package name.
 */
package com.melnovan.mynt;

/**
 * Permission constants
 */
public final class PermissionConstants {

    /**
     * jpush permission constants
     */
    public static final class JPushPermission {
        public static final String JPUSH_MESSAGE_PERMISSION = "com.melnovan.mynt.permission.JPUSH_MESSAGE";
    }

}
