/*
 * Drives the recharge screen. It lists the owner's devices of one type from the local database,
 * loads recharge packages, creates prepay orders for two payment channels, and queries single
 * orders or pages of orders. Each network call goes through the order API built in the constructor
 * and is observed on the Android main thread. Each call then forwards its result to the
 * IChargeView, checking for a view first because the reply can arrive after the screen has gone.
 * The methods share no state beyond the view and the objects created at construction, so they can
 * be called in any order.
 */
package com.melnovan.mynt.presenter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melnovan.mynt.cloud.api.DeviceServiceApi;
import com.melnovan.mynt.cloud.api.OrderApi;
import com.melnovan.mynt.cloud.api.bean.Measurement;
import com.melnovan.mynt.cloud.api.bean.OrderInfo;
import com.melnovan.mynt.cloud.api.bean.PayInfo;
import com.melnovan.mynt.cloud.api.bean.WxPayParam;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.persistence.db.dao.DeviceDao;
import com.melnovan.mynt.presenter.iview.IChargeView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ChargePresenter extends BasePresenter<IChargeView> {

    /**
     * Local device table, read only by loadChargeDevices.
     */
    private DeviceDao deviceDao = new DeviceDao();

    private OrderApi paymentApi;

    private DeviceServiceApi deviceApi;

    public ChargePresenter(Context context) {
        super(context);
        deviceApi = new DeviceServiceApi(context);
        paymentApi = new OrderApi(context);
    }

    @Deprecated
    public void loadChargeDevices() {
        // Reads devices of type 1 and keeps only those the user owns. When none match, the view
        // still receives an empty list.
        List<DeviceState> allMynt = deviceDao.findByMyntType(1);
        List<DeviceState> chargeList = new ArrayList<DeviceState>();
        for (DeviceState device : allMynt) {
            if (device.isOwner()) {
                chargeList.add(device);
            }
        }
        if (getView() != null) {
            getView().onChargeDevicesLoad(chargeList);
        }
    }

    public void loadRechargePackages() {
        paymentApi.listRechargePackages()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e);
                    }

                    @Override
                    public void onNext(Object o) {
                        // The API emits an untyped Object. This unchecked cast only verifies at
                        // runtime that it is a List; the elements are treated as Measurement only
                        // when the view reads them.
                        handleResult((List<Measurement>) o);
                    }

                    private void handleResult(List<Measurement> packages) {
                        if (getView() != null) {
                            getView().onRechargePackageLoad(packages);
                        }
                    }
                });
    }

    /**
     * Creates a prepay order for the given device serial and package id. The reply is handed to
     * the view with its parameters typed as WxPayParam.
     */
    public void requestWxPrePay(String deviceSn, int measurementId) {
        paymentApi.createWechatOrder(deviceSn, measurementId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<PayInfo>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                handleError(e);
            }

            @Override
            public void onNext(PayInfo data) {
                // Generic types are erased, so narrowing the raw PayInfo to PayInfo<WxPayParam>
                // performs no runtime check on its contents.
                handleResult((PayInfo<WxPayParam>) data);
            }

            private void handleResult(PayInfo<WxPayParam> data) {
                if (getView() != null) {
                    getView().onWxPayPreSuccess(data);
                }
            }
        });
    }

    /**
     * Same flow as requestWxPrePay, except that the payment parameters are typed as a String.
     */
    public void requestAliPrePay(String deviceSn, int measurementId) {
        paymentApi.createAlipayOrder(deviceSn, measurementId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<PayInfo>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(PayInfo data) {
                handleResult((PayInfo<String>) data);
            }

            private void handleResult(PayInfo<String> data) {
                if (getView() != null) {
                    getView().onAliPayPreSuccess(data);
                }
            }
        });
    }

    public void queryOrder(String orderId) {
        // A null or empty order id sends no request and produces no view callback.
        if (!TextUtils.isEmpty(orderId)) {
            paymentApi.getOrder(orderId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<OrderInfo>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(OrderInfo data) {
                    handleResult(data);
                }

                private void handleResult(OrderInfo data) {
                    // A null order is dropped here, which keeps null out of the view's @NonNull
                    // parameter.
                    if (data != null && isViewAttached()) {
                        getView().onOrderInfo(data);
                    }
                }
            });
        }
    }

    /**
     * The page and count values pass straight to the API. The value of refresh is captured and
     * returned unchanged alongside the list.
     */
    public void loadOrderList(int page, int count, final boolean refresh) {
        paymentApi.listOrders(page, count)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<OrderInfo>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<OrderInfo> data) {
                        handleResult(data);
                    }

                    private void handleResult(List<OrderInfo> list) {
                        if (isViewAttached()) {
                            getView().onOrderList(list, refresh);
                        }
                    }
                });
    }

    /**
     * Empty implementation of IChargeView, so a caller can extend it and override only the
     * callbacks it needs.
     */
    public static class ChargeViewAdapter implements IChargeView {

        @Override
        public void onChargeDevicesLoad(List<DeviceState> devices) {
        }

        @Override
        public void onRechargePackageLoad(List<Measurement> packages) {
        }

        @Override
        public void onWxPayPreSuccess(PayInfo<WxPayParam> data) {
        }

        @Override
        public void onAliPayPreSuccess(PayInfo<String> data) {
        }

        @Override
        public void onOrderInfo(@NonNull OrderInfo order) {
        }

        @Override
        public void onOrderList(@NonNull List<OrderInfo> orders, boolean refresh) {
        }

        @Override
        public void onException(Throwable throwable) {
        }

        @Override
        public void showToastMsg(String str) {
        }
    }
}
