/*
 * Holds payment request parameters as public strings, with the timestamp kept as text.
 */
package com.melnovan.mynt.cloud.api.bean;

public class WxPayParam {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String wxPackage;
    public String nonceStr;
    public String timestamp;
    public String sign;
    public String outTradeNo;

    /**
     * Labels fields with lowercase names that differ from the field names, e.g. wxPackage prints
     * as wxpackage and appId as appid.
     */
    @Override
    public String toString() {
        return "WXPayParam{" +
                "appid='" + appId + '\'' +
                ", partnerid='" + partnerId + '\'' +
                ", prepayid='" + prepayId + '\'' +
                ", wxpackage='" + wxPackage + '\'' +
                ", noncestr='" + nonceStr + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", sign='" + sign + '\'' +
                ", outTradeNo='" + outTradeNo + '\'' +
                '}';
    }
}
