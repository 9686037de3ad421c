package com.melnovan.mynt.presenter.iview;

import android.support.annotation.NonNull;

import com.melnovan.mynt.cloud.api.bean.OrderInfo;
import com.melnovan.mynt.cloud.api.bean.PayInfo;
import com.melnovan.mynt.cloud.api.bean.Measurement;
import com.melnovan.mynt.cloud.api.bean.WxPayParam;
import com.melnovan.mynt.device.DeviceState;

import java.util.List;

/**
 * Payment and recharge callbacks. The Alipay pre-order delivers a string payload and the WeChat
 * one a WxPayParam object.
 */
public interface IChargeView extends MvpView {

    void onAliPayPreSuccess(PayInfo<String> orderInfo);

    void onWxPayPreSuccess(PayInfo<WxPayParam> payParam);

    void onChargeDevicesLoad(List<DeviceState> devices);

    void onRechargePackageLoad(List<Measurement> packages);

    void onOrderInfo(@NonNull OrderInfo order);

    void onOrderList(@NonNull List<OrderInfo> list, boolean isRefresh);

}
