/*
 * Payment order record in public fields, generic in the type of its payParam, plus a static lookup
 * from the two pay ids to display names.
 */
package com.melnovan.mynt.cloud.api.bean;

import java.util.HashMap;
import java.util.Map;

public class PayInfo<PAY> {

    public static final int PAY_WECHAT = 100;
    public static final int PAY_ALIPAY = 101;

    private static final Map<Integer, String> PAY_NAMES = new HashMap<>();
    static {
        PAY_NAMES.put(PAY_ALIPAY, "支付宝");
        PAY_NAMES.put(PAY_WECHAT, "微信支付");
    }

    /**
     * Looks the id up in PAY_NAMES, so 100 or 101 yields a name and any other id yields null.
     */
    public static String getPayName(int payId) {
        String name = PAY_NAMES.get(payId);
        return name;
    }

    public String orderNo;
    public double price;
    public String sn;
    public int payId;
    public PAY payParam;
    public long createTime;

    public PayInfo() {
    }

    @Override
    public String toString() {
        return "PayInfo{" +
                "orderNo='" + orderNo + '\'' +
                ", price=" + price +
                ", sn='" + sn + '\'' +
                ", payId=" + payId +
                ", payParam=" + payParam +
                '}';
    }
}
