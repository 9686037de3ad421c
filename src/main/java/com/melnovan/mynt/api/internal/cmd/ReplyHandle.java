/*
 * Collects the reply to the one command in flight and times it out. start() arms the countdown and
 * sets waiting. init() sizes a fresh buffer from the header's length, and onData appends bytes
 * until that buffer is exactly full. Then the timer is cancelled and onResult receives the bytes.
 * If the timer finishes first, any partial buffer is dropped and onResultTimeOut fires instead.
 * The waiting flag gates both onData and resetTimer.
 */
package com.melnovan.mynt.api.internal.cmd;

import android.content.Context;
import android.util.Log;

import com.melnovan.bluetooth.timer.CountdownTimer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ReplyHandle {
    private CountdownTimer timer;

    private boolean waiting = false;

    private byte cmd;
    private int expectedLength;
    private ByteBuffer buffer;

    private ReplyHandleCallBack callBack;

    private String sn;

    private Context context;

    public ReplyHandle(Context context, long timeout) {
        this.context = context;
        // Ticks once a second on the main looper, only for logging. onFinish also runs there.
        this.timer = new CountdownTimer(timeout, 1000, this.context.getMainLooper()) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i("CMD", "onTick" + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                Log.i("CMD", "onFinish");
                waiting = false;
                if (buffer != null) {
                    ((Buffer) buffer).clear();
                    buffer = null;
                }
                if (callBack != null) {
                    callBack.onResultTimeOut(sn, cmd);
                }
            }
        };
    }

    public void resetTimer(long timeout) {
        // The timer is replaced only when idle, because onData cancels the running timer through
        // this field and would otherwise miss it.
        if (!waiting) {
            this.timer = new CountdownTimer(timeout, 1000, context.getMainLooper()) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.i("CMD", "onTick" + millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    Log.i("CMD", "onFinish");
                    waiting = false;
                    if (buffer != null) {
                        ((Buffer) buffer).clear();
                        buffer = null;
                    }
                    if (callBack != null) {
                        callBack.onResultTimeOut(sn, cmd);
                    }
                }
            };
        }
    }

    public void start() {
        timer.start();
        this.waiting = true;
    }

    public void init(String sn, byte cmd, int expectedLength) {
        this.sn = sn;
        this.cmd = cmd;
        this.expectedLength = expectedLength;
        // Calling init again drops any partly filled buffer. A length of 0 allocates an empty
        // buffer.
        this.buffer = ByteBuffer.allocate(expectedLength);
    }

    public byte getCmd() {
        return cmd;
    }

    public void onData(byte[] data) {
        // Bytes that arrive before start() or after completion or timeout are ignored.
        if (waiting) {
            if (buffer != null) {
                // Bytes beyond the expected length are dropped. For example, with length 20 and 17
                // bytes already stored, a 20-byte frame adds only 3.
                buffer.put(data, 0, Math.min(data.length, buffer.remaining()));
            }
            if (buffer != null) {
                // The reply completes only when the buffer is exactly full. A shorter reply waits
                // until the timer finishes.
                if (buffer.position() == expectedLength) {
                    //进入回复阶段
                    timer.cancel();
                    waiting = false;
                    ByteBuffer done = buffer;
                    buffer = null;
                    if (callBack != null) {
                        // Passes the whole backing array, whose length equals expectedLength.
                        // buffer is nulled first, so the array is not reused.
                        callBack.onResult(this.sn, cmd, done.array());
                    }
                    ((Buffer) done).clear();
                }
            }
        }
    }

    public void setCallBack(ReplyHandleCallBack replyHandleCallBack) {
        this.callBack = replyHandleCallBack;
    }


    public interface ReplyHandleCallBack {
        void onResult(String sn, byte cmd, byte[] data);

        void onResultTimeOut(String sn, byte cmd);
    }
}
