/*
 * Byte constants for a request-and-reply command protocol: header values, command codes and error
 * codes, all implicitly public static final as interface fields.
 */
package com.melnovan.mynt.api.internal;

public interface MyntCmdDefine {

    byte CMD_ERROR = (byte) 0x00;

    byte CMD_WRITE_RING = (byte) 0x01;
    byte CMD_READ_RING_VERSION = (byte) 0x02;
    byte CMD_SYNC_TIME = (byte) 0x03;

    /**
     * Values above 0x7F need the cast and become negative bytes: 0xBB is 187, stored as 187 - 256
     * = -69, and 0xBA is stored as -70.
     */
    byte HEAD_REPLY = (byte) 0xBB;
    byte HEAD_REQUEST = (byte) 0xBA;

    byte CMD_WRITE_LOCATION_TIME_INTERVAL = (byte) 0x04;
    byte CMD_READ_LOCATION_TIME_INTERVAL = (byte) 0x05;
    byte CMD_POWER_OFF = ((byte) 0x06);
    byte CMD_BIND_USER = (byte) 0x08;
    byte CMD_NETWORK_DETECTION = (byte) 0x09;
    byte CMD_NOTIFY_LOCATION_REQUEST = (byte) 0x0A;
    byte CMD_WRITE_APN = (byte) 0x0B;
    byte CMD_WRITE_MOTION_DETECT_SENSITIVITY = (byte) 0x0C;
    byte CMD_READ_CONTROL_SETTING = (byte) 0x11;
    byte CMD_WRITE_CONTROL_SETTING = (byte) 0x10;
    byte CMD_WRITE_ES_CONN_PARAM = (byte) 0xB0;

    byte CMD_READ_ICCID = (byte) 0x07;

    //error
    byte ERROR_HEAD = (byte) 0x01;
    byte ERROR_CMD = (byte) 0x02;
    byte ERROR_TIME_OUT = (byte) 0x03;
    byte ERROR_RING_OVERFLOW = (byte) 0x04;
    byte ERROR_RING_DATA_ERROR = (byte) 0x05;
}
