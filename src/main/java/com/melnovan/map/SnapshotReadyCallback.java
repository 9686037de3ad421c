/*
 * Single-method callback that is handed a Bitmap when a snapshot is ready.
 */
package com.melnovan.map;

import android.graphics.Bitmap;

public interface SnapshotReadyCallback {

    void onSnapshotReady(Bitmap bitmap);
}
