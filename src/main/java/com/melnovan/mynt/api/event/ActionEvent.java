/*
 * Maps the one-byte action codes a device reports to named events and back. Each constant stores
 * its code, which value() returns; get() reverses this with a switch over the signed byte and
 * yields ACTION_NONE for any code not listed, so ACTION_NONE stands for both "no action" and
 * "unknown code". Codes fall in groups: 0x00 to 0x0A for music, slides and camera, 0xA0 to 0xA3
 * for special actions, and 0xB0 to 0xB4 for click kinds.
 */
package com.melnovan.mynt.api.event;

/**
 * 设备的按钮响应事件，当按钮响应时结束为Char Event回调上来，此处记录对应的响应。
 */
public enum ActionEvent {

    ACTION_NONE(0),                // 无

    // Music
    ACTION_PLAY_PAUSE(1),          // 播放/暂停
    ACTION_PLAY_NEXT(2),           // 下一首
    ACTION_PLAY_PREV(3),           // 上一首

    ACTION_VOLUME_UP(4),           // 音量+
    ACTION_VOLUME_DOWN(5),         // 音量-

    //PPT
    ACTION_PPT_PAGE_NEXT(6),        // 翻页（下）
    ACTION_PPT_PAGE_PREV(7),        // 翻页（上）
    ACTION_PPT_EXIT(8),             // 播放/退出

    // Camera
    ACTION_CAMERA_SHUTTER(9),      // 快门
    ACTION_CAMERA_BURST(10),        // 连拍

    // Special
    ACTION_FLASHLIGHT(0xA0),       // 闪光灯
    ACTION_LONG_PRESS_DOWN(0xA1),  // Long Press Down
    ACTION_LONG_PRESS_UP(0xA2),    // Long Press Up
    ACTION_HELP(0xA3),             // 紧急求助

    ACTION_CLICK(0xB0),            //  单击
    ACTION_DOUBLE_CLICK(0xB1),     //  双击
    ACTION_TRIPLE_CLICK(0xB2),     //  三击
    ACTION_LONG_CLICK(0xB3),       //  长按
    ACTION_CLICK_HOLD(0xB4);       //  单击 + 长按

    /**
     * Wire code for this action, set once by the constructor.
     */
    private int mValue;

    private ActionEvent(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Only the low eight bits count: the cast maps 0x1B0 and -80 alike to (byte) 0xB0, giving
     * ACTION_CLICK, so get(e.value()) returns e for every constant.
     */
    public static ActionEvent get(int value) {

        return get((byte) value);
    }

    public static ActionEvent get(byte value) {

        ActionEvent event = ACTION_NONE;

        switch (value) {
            case 0x00:
                event = ACTION_NONE;
                break;
            case 0x01:
                event = ACTION_PLAY_PAUSE;
                break;
            case 0x02:
                event = ACTION_PLAY_NEXT;
                break;
            case 0x03:
                event = ACTION_PLAY_PREV;
                break;
            case 0x04:
                event = ACTION_VOLUME_UP;
                break;
            case 0x05:
                event = ACTION_VOLUME_DOWN;
                break;
            case 0x06:
                event = ACTION_PPT_PAGE_NEXT;
                break;
            case 0x07:
                event = ACTION_PPT_PAGE_PREV;
                break;
            case 0x08:
                event = ACTION_PPT_EXIT;
                break;
            case 0x09:
                event = ACTION_CAMERA_SHUTTER;
                break;
            case 0x0A:
                event = ACTION_CAMERA_BURST;
                break;
            // Codes 0xA0 and above exceed the signed byte range, so each label is cast to byte;
            // 0xA0 becomes -96, matching the byte as it arrives.
            case (byte) 0xA0:
                event = ACTION_FLASHLIGHT;
                break;
            case (byte) 0xA1:
                event = ACTION_LONG_PRESS_DOWN;
                break;
            case (byte) 0xA2:
                event = ACTION_LONG_PRESS_UP;
                break;
            case (byte) 0xA3:
                event = ACTION_HELP;
                break;

            case (byte) 0xB0:
                event = ACTION_CLICK;
                break;
            case (byte) 0xB1:
                event = ACTION_DOUBLE_CLICK;
                break;
            case (byte) 0xB2:
                event = ACTION_TRIPLE_CLICK;
                break;
            case (byte) 0xB3:
                event = ACTION_LONG_CLICK;
                break;
            case (byte) 0xB4:
                event = ACTION_CLICK_HOLD;
                break;
            // Unlisted codes, such as 0x0B or 0xC0, fall back to ACTION_NONE instead of throwing.
            default:
                event = ACTION_NONE;
                break;
        }

        return event;
    }
}
