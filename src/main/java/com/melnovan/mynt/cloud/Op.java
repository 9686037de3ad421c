/*
 * Sync operation codes with fixed integer values and a reverse lookup from an int. Also a plain
 * record pairing a key and value with local and remote operations, a timestamp and a tag.
 */
package com.melnovan.mynt.cloud;

public enum Op {
    NONE(0),
    GET_ADD(1),
    GET_UPDATE(2),
    UPDATE(3),
    DELETE(4);

    private int mValue;

    Op(int value) {
        this.mValue = value;
    }

    public int value() {
        return this.mValue;
    }

    /**
     * Values outside 0 to 4 map to NONE, e.g. from(7) gives NONE, so from(op.value()) round-trips
     * every constant.
     */
    public static Op from(final int value) {
        Op op;
        switch (value) {
            case 0:
                op = NONE;
                break;
            case 1:
                op = GET_ADD;
                break;
            case 2:
                op = GET_UPDATE;
                break;
            case 3:
                op = UPDATE;
                break;
            case 4:
                op = DELETE;
                break;
            default:
                op = NONE;
                break;
        }
        return op;
    }

    public static class SyncRecord {
        public String key;
        public String value;
        public Op localOp;
        public Op remoteOp;
        public long timestamp;
        public String tag;
    }
}
