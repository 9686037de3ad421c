package com.melnovan.mynt.api.event;

/**
 * {@link com.melnovan.mynt.api.callback.EventCallback#eventFired(com.melnovan.mynt.api.model.Device, ClickEvent)}的回调
 */
public enum ClickEvent {
    /** 单击 */
    Click,
    /** 双击 */
    DoubleClick,
    /** 三击 */
    TripleClick,
    /** 长按 */
    LongClick
}
