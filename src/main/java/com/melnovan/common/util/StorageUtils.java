package com.melnovan.common.util;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * The app's own directory on external storage, or its internal files directory when external
     * storage is not available.
     */
    public static File getPackageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }
}
