/*
 * Receives an LeAsyncOperation's outcome: a boolean and result bytes that may be null.
 */
package com.melnovan.bluetooth.le;

import android.support.annotation.Nullable;

public interface LeAsyncResultCallback {

    void onLeAsyncResult(LeAsyncOperation operation, boolean which, @Nullable byte[] result);
}
