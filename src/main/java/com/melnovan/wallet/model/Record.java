package com.melnovan.wallet.model;

/**
 * One line of the wallet's bill: type (101 transfer, 2xx rewards, 3xx activity), createTime in
 * seconds, state (0 while processing) and the signed amount.
 */
public class Record {

    private int type;
    private long createTime;
    private int state;
    private double account;

    public Record() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public double getAccount() {
        return account;
    }

    public void setAccount(double account) {
        this.account = account;
    }

    @Override
    public String toString() {
        return "Record{type=" + type + ", createTime=" + createTime + ", state=" + state
                + ", account=" + account + '}';
    }
}
