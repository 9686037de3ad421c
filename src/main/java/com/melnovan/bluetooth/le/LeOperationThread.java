/*
 * Runs queued LeAsyncOperation objects one at a time on its own thread. When an operation's
 * function returns true from process, the thread blocks in ResultWaiter until another thread calls
 * setResult with that operation's waitType and waitUuid, or until the timeout passes. The stored
 * bytes are then handed to the operation's resultCallback together with a success flag. start must
 * be called before queued operations run; enqueue works before or after it.
 */
package com.melnovan.bluetooth.le;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.util.Log;

import com.melnovan.internal.util.ConvertUtils;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Worker thread that runs queued BLE operations one by one and waits for their results.
 */
class LeOperationThread extends Thread {
    /**
     * Checked only between operations. A thread blocked on an empty queue ends only after one more
     * operation is enqueued and run.
     */
    private volatile boolean running = false;
    private BlockingQueue<LeAsyncOperation> operationQueue;
    private ResultWaiter resultWaiter;
    /**
     * Written by setResult on the calling thread and read by the worker once the wait ends.
     */
    private byte[] result;
    private volatile LeAsyncOperation currentOperation;
    private String logTag = "LeAsyncTask";

    LeOperationThread() {
        resultWaiter = new ResultWaiter();
        operationQueue = new LinkedBlockingQueue<>();
    }

    LeOperationThread(String name) {
        this();
        logTag += "_" + name;
    }

    @Override
    public synchronized void start() {
        running = true;
        Log.i(logTag, "Thread start!");
        super.start();
    }

    public void stopThread() {
        Log.i(logTag, "Thread stop!");
        running = false;
    }

    /**
     * thread-safe, for inserting operation to operation queue<br/>
     * 插入一个指令到队列中，线程安全
     */
    public void enqueue(LeAsyncOperation operation) {
        try {
            Log.i(logTag, "putOperation: operation=" + operation);
            // The queue is unbounded, so put does not wait for space; an interrupt drops the
            // operation with only a stack trace.
            operationQueue.put(operation);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setResult(int waitType, @NonNull BluetoothGattCharacteristic characteristic) {
        // Uses the characteristic's value as it is at the time of this call.
        setResult(waitType, characteristic.getUuid(), characteristic.getValue());
    }

    public void setResult(int waitType, @NonNull BluetoothGattDescriptor descriptor) {
        setResult(waitType, descriptor.getUuid(), descriptor.getValue());
    }

    public void setResult(int waitType, UUID waitUuid, byte[] result) {
        if (waitType != 6) {
            Log.i(logTag, "setResult: waitType=" + waitType + ", waitUuid=" +
                    (waitUuid == null ? "null" : BleUuids.getShortUuid(waitUuid)) + ", result=" + ConvertUtils.toHexString(result));
        }
        // Stored before the waiter is signalled, only when the key matches the running operation.
        LeAsyncOperation pending = currentOperation;
        // A null waitUuid on the running operation accepts any UUID here, while the waiter still
        // matches the exact type and UUID pair.
        if (pending != null && pending.waitType == waitType
                && (pending.waitUuid == null || pending.waitUuid.equals(waitUuid))) {
            this.result = result;
        }
        resultWaiter.deliverResult(waitType, waitUuid);
    }

    @Override
    public void run() {
        super.run();
        while (running) {
            LeAsyncOperation operation;
            try {
                operation = operationQueue.take(); // will wait if operationQueue is empty
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }

            // An operation without a function is dropped with no callback.
            if (operation.function != null) {
                // Cleared before each operation so a value from an earlier one cannot be reported.
                result = null;
                currentOperation = operation;
                boolean isWaitOK = false;
                if (operation.function.process()) {
                    isWaitOK = resultWaiter.awaitResult(operation.timeout, operation.waitType, operation.waitUuid);
                    if (!isWaitOK) {
                        Log.e(logTag, "Wait timeout for : " + operation);
                    }
                }
                // Cleared before the callback so a late setResult for this operation is no longer
                // stored.
                currentOperation = null;
                if (operation.resultCallback != null) {
                    // Success needs both a matched delivery within the timeout and non-null bytes.
                    // When process returns false, no wait happens and the callback gets false.
                    operation.resultCallback.onLeAsyncResult(operation, isWaitOK && result != null, result);
                }
            }
        }
        Log.i(logTag, "run: This is end of LeAsyncTask!");
    }
}
