/*
 * Lets one thread block, by polling every 10 ms, until another thread signals a result for a given
 * wait type and UUID. awaitResult registers the key it expects, and deliverResult records a key
 * only while it is expected. A delivery made before awaitResult registers the key, or after it
 * returns, is therefore dropped. Separately, activate, waitWhileActive and startAndWait wait on a
 * plain flag, which deliverResult and awaitResult also clear. The key sets are touched only under
 * this object's monitor.
 */
package com.melnovan.bluetooth.le;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ResultWaiter {

    private volatile boolean waiting = false;

    private Set<WaitKey> receivedKeys;

    private Set<WaitKey> expectedKeys;

    public ResultWaiter() {
        receivedKeys = new HashSet<WaitKey>();
        expectedKeys = new HashSet<WaitKey>();
    }

    public void activate() {
        waiting = true;
    }

    public void deactivate() {
        waiting = false;
    }

    public void deliverResult(int waitType, UUID waitUuid) {
        synchronized (this) {
            WaitKey key = new WaitKey(waitType, waitUuid);
            if (expectedKeys.contains(key)) {
                receivedKeys.add(new WaitKey(waitType, waitUuid));
            }
        }
        // 置状态为结束
        waiting = false;
    }

    /**
     * Polls timeout/10 times, 10 ms apart; for example, 1000 gives up to 100 checks, and a timeout
     * under 10 gives none and returns false. Returns true only when the key was seen while polls
     * remained, and removes the key either way.
     */
    public boolean awaitResult(int timeout, int waitType, UUID waitUuid) {
        boolean matched = false;

        WaitKey key = new WaitKey(waitType, waitUuid);
        // 保留以供其他线程检查状态
        synchronized (this) {
            expectedKeys.add(key);
        }
        int remain;
        for (remain = timeout / 10; remain > 0; remain--) {
            synchronized (this) {
                matched = receivedKeys.contains(key);
            }
            if (matched) {
                break;
            }
            sleepMillis(10);
        }

        // 释放
        synchronized (this) {
            receivedKeys.remove(key);
            expectedKeys.remove(key);
        }
        waiting = false;

        return (0 < remain);
    }

    /**
     * Waits at most timeout/10 ticks of 10 ms (200 gives 20) and ends early once the flag is
     * cleared. The flag is then cleared so the next activate starts fresh.
     */
    public void waitWhileActive(int timeout) {
        int remain = timeout / 10;
        while (0 < remain-- && waiting) {
            sleepMillis(10);
        }
        // 置状态为结束
        waiting = false;
    }

    public void startAndWait(int timeout) {
        activate();
        waitWhileActive(timeout);
    }

    private void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt is swallowed and the calling loop continues with its next poll.
            e.printStackTrace();
        }
    }

    private class WaitKey {
        public WaitKey(int waitType, UUID uuid) {
            this.waitType = waitType;
            this.uuid = uuid;
        }

        public int waitType;
        public UUID uuid;

        @Override
        public int hashCode() {
            // Matches equals: a null UUID hashes to the type alone and equals only another key
            // with the same type and a null UUID.
            return (uuid == null) ? waitType : (waitType * 31 ^ uuid.hashCode());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            WaitKey rhs = (WaitKey) obj;
            if (uuid == null) {
                return waitType == rhs.waitType && rhs.uuid == null;
            }
            return waitType == rhs.waitType && uuid.equals(rhs.uuid);
        }
    }
}
