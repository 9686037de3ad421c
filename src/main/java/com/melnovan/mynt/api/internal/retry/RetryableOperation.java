package com.melnovan.mynt.api.internal.retry;

import com.melnovan.bluetooth.le.LeAsyncOperation;
import com.melnovan.bluetooth.le.LeAsyncResultCallback;

/**
 * Wraps a result callback: a failed operation is retried through onRetry, which reissues it with
 * this object as its callback, until retryCount runs out; then the last result goes to target.
 */
public abstract class RetryableOperation implements LeAsyncResultCallback {

    private int retryCount;
    private final LeAsyncResultCallback target;

    public RetryableOperation(int retryCount, LeAsyncResultCallback target) {
        this.retryCount = retryCount;
        this.target = target;
    }

    @Override
    public void onLeAsyncResult(LeAsyncOperation operation, boolean success, byte[] result) {
        if (!success && retryCount > 0) {
            retryCount--;
            if (onRetry(this, retryCount, operation)) {
                return;
            }
        }
        if (target != null) {
            target.onLeAsyncResult(operation, success, result);
        }
    }

    /**
     * Reissues the failed operation; returns true if it was started.
     */
    protected abstract boolean onRetry(RetryableOperation failed, int retryCount, LeAsyncOperation last);
}
