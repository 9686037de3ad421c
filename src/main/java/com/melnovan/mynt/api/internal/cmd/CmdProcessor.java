/*
 * Drives request and reply for one device. sendCmd queues a packet in CMDRequest. When the packet
 * is written, onWriteData hands its frames to the WriteCMDDataOP writer, remembers the callback
 * and command byte, and starts the ReplyHandle timer. Incoming frames reach onReceive: a header
 * frame resets ReplyHandle with the expected length, and the frames after it fill that buffer.
 * ReplyHandle reports a full reply or a timeout, which is posted to a main-looper Handler. The
 * Handler decodes the reply by command byte, notifies the stored callback, then calls onCmdReply
 * so the next queued packet is written. callBack and pendingCmd always describe the single command
 * in flight.
 */
package com.melnovan.mynt.api.internal.cmd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melnovan.internal.util.ConvertUtils;
import com.melnovan.mynt.api.event.ActionEvent;
import com.melnovan.mynt.api.internal.MyntCmdDefine;
import com.melnovan.mynt.api.internal.cmd.callback.ActionCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.CmdCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.LocateIntervalCallBack;
import com.melnovan.mynt.api.internal.cmd.callback.StringPairCallBack;
import com.melnovan.mynt.api.mode.ConnectMode;
import com.melnovan.mynt.api.model.Device;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class CmdProcessor implements MyntCmdDefine, CMDRequest.WriteCMD, ReplyHandle.ReplyHandleCallBack {
    private Context context;

    private ReplyHandle replyHandle;


    private CMDRequest cmdRequest;

    private byte pendingCmd;

    private Device device;

    private WriteCMDDataOP writeCMDDataOP;

    private CmdCallBack callBack;

    public CmdProcessor(Context context, Device device) {
        this.context = context;
        this.device = device;
        // Default reply timeout of 15 seconds, used until sendCmdWithTimeout replaces the timer.
        this.replyHandle = new ReplyHandle(context, 15 * 1000);
        this.cmdRequest = new CMDRequest();
        this.cmdRequest.setWriteCMD(this);
        this.replyHandle.setCallBack(this);
    }

    public ReplyHandle getReplyHandle() {
        return replyHandle;
    }


    public void sendCmd(CmdPacket cmdPacket) {
        cmdRequest.enqueue(cmdPacket);
    }

    public void sendCmdWithTimeout(CmdPacket cmdPacket, long timeout) {
        // The new timer is used at the next start(), which is the next packet written, not
        // necessarily this one, and it stays for later commands. It is not applied while a reply
        // is being awaited.
        replyHandle.resetTimer(timeout);
        sendCmd(cmdPacket);
    }


    /**
     * 写数据
     */
    public void setWriteCMDDataOP(WriteCMDDataOP writeCMDDataOP) {
        this.writeCMDDataOP = writeCMDDataOP;
    }

    @Override
    public void onResult(String sn, byte cmd, byte[] data) {
        Log.i("CMD", "onResult sn=" + sn + ",cmd=" + ConvertUtils.toHex(cmd));
        // what 1 marks a full reply and what 2 a timeout. handleMessage branches on this.
        Message message = replyHandler.obtainMessage();
        message.obj = new ReplyMessage(sn, cmd, data);
        message.what = 1;
        replyHandler.sendMessage(message);

    }

    @Override
    public void onResultTimeOut(String sn, byte cmd) {
        Log.i("CMD", "onResultTimeOut sn=" + sn + ",cmd=" + ConvertUtils.toHex(cmd));
        Message message = replyHandler.obtainMessage();
        message.obj = new ReplyMessage(sn, cmd, null);
        message.what = 2;
        replyHandler.sendMessage(message);
    }

    //处理子包
    public void onReceive(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // A frame starting with 0xBB is a header: [0xBB, cmd, length, data...]. Any other frame
        // continues the current reply.
        if (data[0] == (byte) 0xBB) {
            if (data.length < 3) {
                return;
            }
            byte cmd = data[1];
            byte dataLength = data[2];
            // A header is accepted only for the command in flight or for cmd 0x00, which the
            // handler treats as an error reply. Headers for other commands are dropped.
            if (pendingCmd == cmd || cmd == 0x00) {
                // & 0xFF reads the length byte as unsigned, 0 to 255, which becomes the size of
                // the reply buffer.
                replyHandle.init(device.serial, cmd, dataLength & 0xFF);
                if (data.length > 3) {
                    byte[] middleData = new byte[data.length - 3];
                    System.arraycopy(data, 3, middleData, 0, data.length - 3);
                    replyHandle.onData(middleData);
                }
            }
        } else {
            replyHandle.onData(data);
        }
    }

    @Override
    public void onWriteData(Device device, byte cmd, List<CmdFrame> dataList, CmdCallBack callBack) {
        // With no writer set, nothing is sent, but the timer below still starts and the command
        // ends in a timeout.
        if (writeCMDDataOP != null) {
            writeCMDDataOP.onWriteCMDData(device, cmd, dataList);
        }
        // These are recorded so that onReceive can match the reply header and the Handler knows
        // whom to notify.
        this.callBack = callBack;
        this.pendingCmd = cmd;
        replyHandle.start();
    }


    public interface WriteCMDDataOP {
        /**
         * 将package分包后实现写
         *
         */
        void onWriteCMDData(Device device, byte cmd, List<CmdFrame> dataList);
    }

    /**
     * Runs on the main looper: the first command for a tag may be sent from a GATT callback
     * thread, which has no looper. Both branches end in onCmdReply, so each reply or timeout
     * dequeues exactly one packet and writes the next.
     */
    Handler replyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            boolean isTimeOut = false;
            if (msg.what == 2) {
                isTimeOut = true;
            }
            // data is null for a timeout message, so it is read only in the reply branch.
            ReplyMessage replyMessage = (ReplyMessage) msg.obj;
            byte cmd = replyMessage.cmd;
            String sn = replyMessage.sn;
            if (isTimeOut) {
                if (callBack != null) {
                    callBack.onTimeOut(sn);
                }
                cmdRequest.onCmdReply(sn);
            } else {
                byte[] data = replyMessage.data;
                if (callBack != null) {
                    switch (cmd) {
                        case 0: {
                            // cmd 0 is an error reply: its first byte is the error code, or -1 if
                            // the reply is empty.
                            callBack.onError(sn, data.length > 0 ? data[0] : -1);
                        }
                        break;
                        // commands answered with a single status byte
                        case 1:
                        case 3:
                        case 4:
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 16:
                            // The single status byte 0x00 means success. Any other value is passed
                            // on as the error code, and an empty reply gives -1.
                            if (data.length == 0) {
                                callBack.onError(sn, -1);
                            } else if (data[0] == 0x00) {
                                callBack.onSuccess(sn);
                            } else {
                                callBack.onError(sn, data[0]);
                            }
                            break;
                        // read locate interval
                        case 5:
                            // The first reply byte is the interval value.
                            if (callBack instanceof LocateIntervalCallBack) {
                                if (data.length > 0) {
                                    ((LocateIntervalCallBack) callBack).onValue(data[0]);
                                } else {
                                    callBack.onError(sn, -1);
                                }
                            } else {
                                throw new IllegalArgumentException("the callback must be CmdReadLocateIntervalCallBack ");
                            }
                            break;
                        // read ICCID
                        case 7: {
                            int zeroCount = 0;
                            int oneCount = 0;
                            // b == -1 is a 0xFF byte. A reply of all 0x00 gives error -1, all 0xFF
                            // gives -2, and an empty reply also gives -1 because zeroCount equals
                            // a length of 0.
                            for (byte b : data) {
                                if (b == -1) {
                                    oneCount++;
                                }
                                if (b == 0) {
                                    zeroCount++;
                                }
                            }
                            if (zeroCount == data.length) {
                                callBack.onError(sn, -1);
                            } else if (oneCount == data.length) {
                                callBack.onError(sn, -2);
                            } else {
                                if (callBack instanceof StringPairCallBack) {
                                    try {
                                        // The whole reply array is decoded as text. Text
                                        // containing "ERROR" is reported as error -3.
                                        String iccid = new String(data, "UTF-8");
                                        if (iccid.contains("ERROR")) {
                                            callBack.onError(sn, -3);
                                        } else {
                                            ((StringPairCallBack) callBack).onResult(sn, iccid);
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    throw new IllegalArgumentException("the callback must be CmdReadIccidCallBack ");
                                }
                            }
                        }
                        break;
                        // read control setting
                        case 17: {
                            if (callBack instanceof ActionCallBack) {
                                // Layout: byte 0 is the connect mode (0x04 means HID, any other
                                // value BLE), and bytes 1 to 5 are the click, double, triple, long
                                // and click-hold actions. A reply shorter than 6 bytes gives error
                                // -1.
                                if (data.length >= 6) {
                                    ConnectMode connectMode = ConnectMode.CONNECT_BLE;
                                    if (data[0] == 0x04) {
                                        connectMode = ConnectMode.CONNECT_HID;
                                    }
                                    Device.Action action = new Device.Action();
                                    action.clickAction = ActionEvent.get(data[1]);
                                    action.doubleClickAction = ActionEvent.get(data[2]);
                                    action.tripleClickAction = ActionEvent.get(data[3]);
                                    action.longClickAction = ActionEvent.get(data[4]);
                                    action.clickHoldAction = ActionEvent.get(data[5]);
                                    ((ActionCallBack) callBack).onModeAction(connectMode, action);
                                } else {
                                    callBack.onError(sn, -1);
                                }
                            } else {
                                throw new IllegalArgumentException("the callback must be CmdReadControlSettingCallback ");
                            }

                        }
                        break;
                        // Other command bytes notify no callback, but the queue still advances
                        // below.
                        default:
                            break;
                    }
                }
                // The 300 ms pause in onCmdReply runs here, on the main thread.
                cmdRequest.onCmdReply(sn);
            }
        }

    };

    /**
     * Carries a reply or timeout from ReplyHandle to replyHandler. data is null for timeouts.
     */
    public class ReplyMessage {
        public byte cmd;
        public String sn;
        public byte[] data;

        public ReplyMessage(String sn, byte cmd, byte[] data) {
            this.cmd = cmd;
            this.sn = sn;
            this.data = data;
        }
    }
}
