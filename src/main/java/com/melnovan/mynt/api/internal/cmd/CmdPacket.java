/*
 * Holds one queued command: the target device, the command byte, its already-split frames and the
 * callback for its reply. CMDRequest queues these and passes them to WriteCMD.onWriteData.
 */
package com.melnovan.mynt.api.internal.cmd;

import com.melnovan.mynt.api.internal.cmd.callback.CmdCallBack;
import com.melnovan.mynt.api.model.Device;

import java.util.List;

public class CmdPacket {
    public Device device;
    public byte cmd;
    public List<CmdFrame> dataList;
    private CmdCallBack callBack;

    public CmdPacket(Device device, byte cmd, List<CmdFrame> dataList, CmdCallBack callBack) {
        this.device = device;
        this.dataList = dataList;
        this.cmd = cmd;
        this.callBack = callBack;
    }

    public void setCallBack(CmdCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * This is read only when the packet is written by sendNext, so a callback set before then is
     * the one that gets the reply.
     */
    public CmdCallBack getCallBack() {
        return callBack;
    }
}
