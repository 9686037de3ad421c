package com.melnovan.wallet.model;

/**
 * A wallet transaction the cloud runs in the background: its uuid, state (1 done, 2 failed,
 * otherwise pending) and the data it carries.
 */
public class Transaction<T> {

    private String uuid;
    private T data;
    private int state;
    private long createTime;

    public Transaction() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return "Transaction{uuid='" + uuid + "', state=" + state + ", createTime=" + createTime
                + ", data=" + data + '}';
    }
}
