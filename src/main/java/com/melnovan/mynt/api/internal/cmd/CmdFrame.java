/*
 * Splits a command payload into fixed 20-byte frames. The first frame carries a 3-byte header of
 * cmd, sn and a one-byte length, then up to 17 data bytes. Each continuation frame carries up to
 * 20 raw data bytes and no header. Every frame's buffer is 20 bytes long, so a short tail frame is
 * zero-padded.
 */
package com.melnovan.mynt.api.internal.cmd;

import java.util.ArrayList;
import java.util.List;

public class CmdFrame {
    public static final int HEADER_SIZE = 3;
    public static final int PACKET_SIZE = 20;
    public int index;
    public byte cmd;
    public byte sn;
    public byte dataLength;
    private byte[] buffer = new byte[PACKET_SIZE];

    private static final int STATE_INIT = 0;

    private static final int STATE_SENT = 1;

    private static final int STATE_REPLIED = 2;


    /**
     * The parameter named index is written as the sn byte at buffer[1], not as the frame ordinal,
     * which is always 0 for a first frame.
     */
    public void setFirstData(byte cmd, byte index, byte[] data, byte length) {
        if (data != null) {
            // At most 17 bytes fit after the 3-byte header.
            if (data.length > PACKET_SIZE - HEADER_SIZE) {
                throw new IllegalArgumentException("the first data len is too long please check data ");
            }
        }
        CmdFrame cmdFrame = this;
        cmdFrame.index = 0;
        cmdFrame.cmd = cmd;
        cmdFrame.sn = index;
        cmdFrame.dataLength = length;
        buffer[0] = cmd;
        buffer[1] = index;
        buffer[2] = cmdFrame.dataLength;
        if (data != null)
            System.arraycopy(data, 0, buffer, HEADER_SIZE, data.length);
    }

    /**
     * index is the frame's ordinal from 1 upward. It is kept on the object but never written into
     * the buffer.
     */
    public void setContinueData(int index, byte[] data) {
        this.index = index;
        if (data.length > PACKET_SIZE) {
            throw new IllegalArgumentException("the  data len is too long please check data ");
        }
        System.arraycopy(data, 0, buffer, 0, data.length);
    }

    public byte[] getBuffer() {
        return buffer;
    }


    public static List<CmdFrame> split(byte cmd, byte sn, byte[] data, boolean needCheckSum) {
        List<CmdFrame> packets = new ArrayList<>();
        // With needCheckSum the header length excludes the last byte, for example 18 bytes gives
        // 17. The (byte) cast keeps only the low eight bits of the length.
        byte dataLen = 0;
        if (data != null) {
            if (needCheckSum) {
                dataLen = (byte) (data.length - 1);
            } else {
                dataLen = (byte) (data.length);
            }
        }
        // Example with 40 bytes: the first frame takes bytes 0 to 16. The loop then makes frame 1
        // from bytes 17 to 36 (endIndex 37 < 40) and frame 2 from bytes 37 to 39 (3 bytes, padded
        // to 20), giving 3 frames.
        if (data != null && data.length > (PACKET_SIZE - HEADER_SIZE)) {
            //需要分包
            CmdFrame cmdFrame = new CmdFrame();
            byte[] firstData = new byte[PACKET_SIZE - HEADER_SIZE];
            System.arraycopy(data, 0, firstData, 0, PACKET_SIZE - HEADER_SIZE);
            cmdFrame.setFirstData(cmd, sn, firstData, dataLen);
            packets.add(cmdFrame);
            int startIndex = PACKET_SIZE - HEADER_SIZE;
            int endIndex = startIndex + PACKET_SIZE;
            int index = 0;
            while (startIndex < data.length) {
                index++;
                byte[] continueData;
                // When endIndex equals data.length, the else branch copies exactly the last 20
                // bytes, which gives the same result.
                if (endIndex < data.length) {
                    continueData = new byte[PACKET_SIZE];
                    System.arraycopy(data, startIndex, continueData, 0, endIndex - startIndex);

                } else {
                    continueData = new byte[data.length - startIndex];
                    System.arraycopy(data, startIndex, continueData, 0, data.length - startIndex);

                }
                CmdFrame continuePacket = new CmdFrame();
                continuePacket.setContinueData(index, continueData);
                packets.add(continuePacket);
                startIndex = endIndex;
                endIndex = startIndex + PACKET_SIZE;

            }
        } else {
            //不需要分包
            CmdFrame cmdFrame = new CmdFrame();
            cmdFrame.setFirstData(cmd, sn, data, dataLen);
            packets.add(cmdFrame);
        }
        return packets;
    }
}
