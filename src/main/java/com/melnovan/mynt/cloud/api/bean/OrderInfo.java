/*
 * Holds one order as plain fields with getters and setters and no logic; every setter stores its
 * argument unchanged. It is Serializable with no declared serialVersionUID, so the stream identity
 * is computed from the class shape, and adding, removing or retyping a field makes copies
 * serialized earlier fail to read back.
 */
package com.melnovan.mynt.cloud.api.bean;

import java.io.Serializable;

/**
 * A SIM top-up order; status 3 is paid, payMethod 2 is Alipay. Times are in seconds.
 */
public class OrderInfo implements Serializable {

    private String iccid;
    private String orderNo;
    private String sn;
    private int chargeMonth;
    /**
     * Primitive fields start at 0, so an order never given a status or pay method reads 0, which
     * matches neither the paid nor the Alipay code.
     */
    private int status;
    private int payMethod;
    private double price;
    private long updateTime;
    private long createTime;

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getChargeMonth() {
        return chargeMonth;
    }

    public void setChargeMonth(int chargeMonth) {
        this.chargeMonth = chargeMonth;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
