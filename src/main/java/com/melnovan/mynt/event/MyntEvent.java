package com.melnovan.mynt.event;

/**
 * A database event (codes 1101 and up); code and eventType hold the same code.
 */
public class MyntEvent {

    public final int code;
    public final int eventType;
    public final Object[] args;

    /**
     * The serial becomes args[0].
     */
    public MyntEvent(String sn, int code) {
        this(code, sn);
    }

    public MyntEvent(int code, Object... args) {
        this.code = code;
        this.eventType = code;
        this.args = args;
    }
}
