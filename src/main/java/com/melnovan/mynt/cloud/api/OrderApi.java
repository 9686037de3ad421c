/*
 * Wraps the payment endpoints: creating WeChat and Alipay orders for a device and a number of
 * months, listing recharge packages, and fetching one order or a page of orders. Each method posts
 * a parameter map through an inherited CloudDeviceRX request and maps the JSON reply in an
 * anonymous Func1. getOrder and listOrders share parseOrder, which turns one order object into an
 * OrderInfo. Most parsing tolerates missing fields through opt* getters. The package list,
 * however, fails the stream with a CloudException when an entry is not a JSON object.
 */
package com.melnovan.mynt.cloud.api;

import android.content.Context;

import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.cloud.CloudDeviceRX;
import com.melnovan.mynt.cloud.api.bean.Measurement;
import com.melnovan.mynt.cloud.api.bean.OrderInfo;
import com.melnovan.mynt.cloud.api.bean.PayInfo;
import com.melnovan.mynt.cloud.api.bean.WxPayParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public class OrderApi extends CloudDeviceRX {

  public OrderApi(Context context) {
    super(context);
  }

  public Observable<PayInfo<WxPayParam>> createWechatOrder(String sn, int month) {
    Map<String, Object> params = new HashMap<>();
    params.put("sn", sn);
    params.put("months", month);
    return loggedInRequestWithParams("pay/order/wechat", params)
        .map(new Func1<JSONObject, PayInfo<WxPayParam>>() {
          @Override
          public PayInfo<WxPayParam> call(JSONObject json) {
            return parseWechatOrder(json);
          }

          // pay_param must be an object in the reply, because its fields are read without a null
          // check. Each WeChat payment field falls back to an empty string when absent, and the
          // package key is stored in wxPackage.
          PayInfo<WxPayParam> parseWechatOrder(JSONObject json) {
            PayInfo<WxPayParam> info = new PayInfo<>();
            info.orderNo = json.optString("orderno");
            JSONObject item = json.optJSONObject("pay_param");
            WxPayParam wxPayParam = new WxPayParam();
            wxPayParam.appId = item.optString("appid");
            wxPayParam.partnerId = item.optString("partnerid");
            wxPayParam.prepayId = item.optString("prepayid");
            wxPayParam.wxPackage = item.optString("package");
            wxPayParam.nonceStr = item.optString("noncestr");
            wxPayParam.timestamp = item.optString("timestamp");
            wxPayParam.sign = item.optString("sign");
            wxPayParam.outTradeNo = item.optString("out_trade_no");
            info.payParam = wxPayParam;
            return info;
          }
        });
  }

  public Observable<PayInfo<String>> createAlipayOrder(String sn, int month) {
    Map<String, Object> params = new HashMap<>();
    params.put("sn", sn);
    params.put("months", month);
    return loggedInRequestWithParams("pay/order/alipay", params)
        .map(new Func1<JSONObject, PayInfo<String>>() {
          @Override
          public PayInfo<String> call(JSONObject json) {
            return parseAlipayOrder(json);
          }

          // Expects the same reply shape as the WeChat order, but pay_param carries only
          // order_str, which becomes the payload string.
          PayInfo<String> parseAlipayOrder(JSONObject json) {
            PayInfo<String> info = new PayInfo<>();
            info.orderNo = json.optString("orderno");
            JSONObject item = json.optJSONObject("pay_param");
            info.payParam = item.optString("order_str");
            return info;
          }
        }
    );
  }

  public Observable<List<Measurement>> listRechargePackages() {
    return loggedInRequest("pay/package")
        .map(new Func1<JSONObject, List<Measurement>>() {
          @Override
          public List<Measurement> call(JSONObject json) {
            return parsePackages(json);
          }

          // Each package entry becomes a Measurement, with money as value and month as count. If
          // an entry is not a JSON object, getJSONObject throws and the whole list is discarded in
          // favour of a CloudException(-1) carrying the raw reply.
          List<Measurement> parsePackages(JSONObject json) {
            JSONArray objects = getJsonArray(json, "package");

            List<Measurement> result = new ArrayList<>();
            try {
              for (int i = 0; i < objects.length(); i++) {
                JSONObject item = objects.getJSONObject(i);
                Measurement object = new Measurement();
                object.value = item.optDouble("money");
                object.count = item.optInt("month");
                result.add(object);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              // Exceptions.propagate rethrows the checked CloudException unchecked, so map can
              // deliver it to onError.
              throw Exceptions.propagate(
                  new CloudException(-1, "recharge package parse error " + json.toString()));
            }
            return result;
          }
        });
  }

  public Observable<OrderInfo> getOrder(String orderNo) {
    Map<String, Object> params = new HashMap<>();
    params.put("orderno", orderNo);
    return loggedInRequestWithParams("pay/order/get", params)
        .map(new Func1<JSONObject, OrderInfo>() {
          @Override
          public OrderInfo call(JSONObject json) {
            return parseOrderResult(json);
          }

          // Emits null when ret is absent (defaulting to -1) or non-zero, or when the order object
          // is missing. Otherwise emits the parsed order.
          OrderInfo parseOrderResult(JSONObject data) {
            OrderInfo orderInfo = null;
            int code = data.optInt("ret", -1);
            if (code == 0) {
              JSONObject order = data.optJSONObject("order");
              if (order != null) {
                orderInfo = parseOrder(order);
              }
            }
            return orderInfo;
          }
        }
    );
  }

  public Observable<List<OrderInfo>> listOrders(int page, int pageSize) {
    Map<String, Object> params = new HashMap<>();
    params.put("page", page);
    params.put("page_size", pageSize);
    return requestLoggedInWithParams("pay/order/list", params)
        .map(new Func1<JSONObject, List<OrderInfo>>() {
          @Override
          public List<OrderInfo> call(JSONObject json) {
            return parseOrders(json);
          }

          // Never emits null: a non-zero or absent ret and a missing orders array all give an
          // empty list.
          List<OrderInfo> parseOrders(JSONObject data) {
            List<OrderInfo> orders = null;
            int code = data.optInt("ret", -1);
            if (code == 0) {
              JSONArray orderArray = data.optJSONArray("orders");
              if (orderArray == null) {
                orders = new ArrayList<>();
              } else {
                orders = new ArrayList<>();
                // Entries are parsed in array order with no filtering, so the list size matches
                // the array length.
                for (int i = 0, size = orderArray.length(); i < size; i++) {
                  JSONObject item = orderArray.optJSONObject(i);
                  OrderInfo order = parseOrder(item);
                  orders.add(order);
                }
              }
            } else {
              orders = new ArrayList<>();
            }
            return orders;
          }
        });
  }

  /**
   * Field names differ between the reply and the bean: months becomes chargeMonth, money becomes
   * price and type becomes payMethod. Absent numbers read as 0 and absent strings as empty, except
   * money, which reads as NaN.
   */
  private OrderInfo parseOrder(JSONObject order) {
    OrderInfo orderInfo = new OrderInfo();
    orderInfo.setIccid(order.optString("iccid"));
    orderInfo.setOrderNo(order.optString("orderno"));
    orderInfo.setChargeMonth(order.optInt("months"));
    orderInfo.setPrice(order.optDouble("money"));
    orderInfo.setStatus(order.optInt("status"));
    orderInfo.setPayMethod(order.optInt("type"));
    orderInfo.setUpdateTime(order.optLong("update_time"));
    orderInfo.setSn(order.optString("sn"));
    orderInfo.setCreateTime(order.optLong("create_time"));
    return orderInfo;
  }
}
