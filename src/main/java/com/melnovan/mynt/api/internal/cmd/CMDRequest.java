/*
 * Runs commands one at a time. enqueue adds a packet to a FIFO queue and writes it at once only if
 * nothing was already queued. The packet at the head stays in the queue while its reply is
 * awaited, so sendNext writes whichever packet is in flight. onCmdReply removes that head, waits
 * 300 ms, then writes the next one through the WriteCMD sink.
 */
package com.melnovan.mynt.api.internal.cmd;

import android.util.Log;

import com.melnovan.internal.util.ConvertUtils;
import com.melnovan.mynt.api.internal.cmd.callback.CmdCallBack;
import com.melnovan.mynt.api.model.Device;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CMDRequest {
    private BlockingQueue<CmdPacket> cmdQueue = new LinkedBlockingQueue<>();//CMD队列
    private WriteCMD writeCMD;

    public void setWriteCMD(WriteCMD writeCMD) {
        this.writeCMD = writeCMD;
    }

    public synchronized void enqueue(CmdPacket cmdPacket) {
        Log.i("CMD", "put sn" + cmdPacket.device.serial + "cmd" + ConvertUtils.toHex(cmdPacket.cmd));
        try {
            cmdQueue.put(cmdPacket);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A size of 1 means this packet is alone in the queue and nothing is in flight. Otherwise
        // it waits until onCmdReply reaches it.
        if (cmdQueue.size() == 1) {
            sendNext();
        }
    }

    public void sendNext() {
        // peek, not poll: the packet must stay at the head until its reply arrives, so that
        // onCmdReply removes the right one.
        CmdPacket cmdPacket = cmdQueue.peek();
        if (cmdPacket != null) {
            Log.i("CMD", "writeCmd  sn" + cmdPacket.device.serial + "cmd" + ConvertUtils.toHex(cmdPacket.cmd));
            writeCMD.onWriteData(cmdPacket.device, cmdPacket.cmd, cmdPacket.dataList, cmdPacket.getCallBack());
        }
    }

    public void onCmdReply(String sn) {
        Log.i("CMD", "OnCMDReply sn" + sn);
        boolean hasNext;
        synchronized (this) {
            try {
                // take removes the finished head. hasNext is read under the same lock as enqueue,
                // so a packet enqueued now is either seen here or written by enqueue itself.
                cmdQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            hasNext = !cmdQueue.isEmpty();
        }
        try {
            // This blocks the calling thread for 300 ms before the next packet is written, spacing
            // writes to the device.
            Thread.sleep(300);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (hasNext) {
            sendNext();
        }
    }

    public interface WriteCMD {
        void onWriteData(Device device, byte cmd, List<CmdFrame> dataList, CmdCallBack callBack);
    }
}
