/*
 * Shows a summary of a prepared charge order and, when the pay button is clicked, passes the
 * order's payment parameters to the WeChat or Alipay SDK. newInstance stores a PayInfo before the
 * view is built, and initView turns it into four title/description rows for the list. onPayClick
 * branches on payId: 100 sends a WeChat PayReq, and 101 runs the Alipay call on a worker thread
 * that posts its result back through mHandler. Both routes end by calling the host activity's
 * toPayResultFragment: WeChat on device event 1017, Alipay when the handler receives
 * MSG_PAY_RESULT_ALI.
 */
package com.melnovan.mynt.uix.fragment.charge;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alipay.sdk.app.PayTask;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.bean.PayInfo;
import com.melnovan.mynt.cloud.api.bean.WxPayParam;
import com.melnovan.mynt.uix.adapter.OrderProfileAdapter;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChargeConfirmFragment extends BaseFragment {

	@BindView(R.id.lv_charge_detail)
	ListView mLvChargeDetail;

	/**
	 * Set only through setPayInfo, not the arguments Bundle. payParam must be a WxPayParam when
	 * payId is 100 and a String of order info when it is 101, because onPayClick casts it on that
	 * basis.
	 */
	private PayInfo mPayInfo;

	private OrderProfileAdapter mOrderProfileAdapter;

	private final int MSG_PAY_RESULT_ALI = 10;
	private final int MSG_PAY_RESULT_WX = 11;
	/**
	 * Bound to the looper of the thread that constructs the fragment, so the Alipay worker thread
	 * reaches the listener through it. Only MSG_PAY_RESULT_ALI is acted on; any other code falls
	 * through to default.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_PAY_RESULT_ALI:
					if (mInteractionListener != null) {
						// Passes the stored PayInfo, not the Alipay result map carried in msg.obj.
						mInteractionListener.toPayResultFragment(mPayInfo);
					}
					break;
				default:
					break;
			}
		}
	};

	private OnFragmentInteractionListener mInteractionListener;

	public ChargeConfirmFragment() {
		// Required empty public constructor
	}

	/**
	 * onCreateView reads the PayInfo, so it must be stored before the view is created.
	 */
	public static ChargeConfirmFragment newInstance(PayInfo payInfo) {
		ChargeConfirmFragment fragment = new ChargeConfirmFragment();
		fragment.setPayInfo(payInfo);
		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_charge_confirm, container, false);
		ButterKnife.bind(this, view);
		// The pay button is looked up here only to set its label; its click is wired to onPayClick
		// by the view binding.
		Button btnPay = (Button) view.findViewById(R.id.btn_pay);
		btnPay.setText("\u786e\u8ba4\u5145\u503c");
		initView();
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener; any other context throws a
		// RuntimeException as soon as the fragment is attached.
		if (context instanceof OnFragmentInteractionListener) {
			mInteractionListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Both the handler path and the device-event path check for null, so neither calls out
		// after the fragment has been detached.
		mInteractionListener = null;
	}

	@OnClick(R.id.btn_pay)
	public void onPayClick(View view) {
		// Does nothing when no PayInfo was set or when payId is neither 100 nor 101.
		if (mPayInfo != null) {
			if (mPayInfo.payId == 100) {
				requestWxPay((WxPayParam) mPayInfo.payParam);
			} else if (mPayInfo.payId == 101) {
				requestAliPay((String) mPayInfo.payParam);
			}
		}
	}

	@Override
	protected void onDeviceEvent(int what, String sn, Object... args) {
		super.onDeviceEvent(what, sn, args);

		// WeChat pay result event
		if (what == 1017) {
			// Forwards the same stored PayInfo as the Alipay path, so both payment routes reach
			// the same result screen.
			if (mInteractionListener != null) {
				mInteractionListener.toPayResultFragment(mPayInfo);
			}
		}
	}

	public void setPayInfo(PayInfo payInfo) {
		mPayInfo = payInfo;
	}

	private void initView() {
		// Without a PayInfo, no adapter is set and the list stays empty.
		if (mPayInfo == null) {
			return;
		}

        List<OrderProfileAdapter.ProfileItem> dataList = new ArrayList<>();
        // Rows appear in this order: price with a fixed unit string appended, order number, device
        // sn, and the name PayInfo.getPayName gives for payId.
        dataList.add(generateOrderProfile("\u5145\u503c\u91d1\u989d", mPayInfo.price + "\u5143"));
        dataList.add(generateOrderProfile("\u652f\u4ed8\u8ba2\u5355\u53f7", mPayInfo.orderNo));
        dataList.add(generateOrderProfile("\u8bbe\u5907\u552f\u4e00\u8bc6\u522b\u53f7", mPayInfo.sn));
        dataList.add(generateOrderProfile("\u652f\u4ed8\u65b9\u5f0f", PayInfo.getPayName(mPayInfo.payId)));

		mOrderProfileAdapter = new OrderProfileAdapter(getContext(), dataList);

		mLvChargeDetail.setAdapter(mOrderProfileAdapter);
	}

	private OrderProfileAdapter.ProfileItem generateOrderProfile(@NonNull String title, @NonNull String description) {
		OrderProfileAdapter.ProfileItem item = new OrderProfileAdapter.ProfileItem();
		item.title = title;
		item.description = description;

		return item;
	}

	/**
	 * Copies each prepay field of params into a PayReq and sends it through the application's
	 * shared IWXAPI. The outcome comes back through onDeviceEvent, not here.
	 */
	private void requestWxPay(WxPayParam params) {
		IWXAPI api = MyntApplication.getInstance().getOpenSDK().getWxApi();
		PayReq request = new PayReq();
		request.appId = params.appId;
		request.partnerId = params.partnerId;
		request.prepayId = params.prepayId;
		request.nonceStr = params.nonceStr;
		request.timeStamp = params.timestamp;
		request.packageValue = params.wxPackage;
		request.sign = params.sign;
		api.sendReq(request);
	}

	private void requestAliPay(String orderInfo) {
		// 必须异步调用
		Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(getActivity());
            // payV2 blocks until the Alipay flow ends and returns the SDK's result fields as a
            // map; the true flag lets the SDK show its own loading indicator.
            Map<String, String> result = alipay.payV2(orderInfo, true);
            Log.i(TAG, "requestAliPay: result:");
            for (Map.Entry<String, String> entry : result.entrySet()) {
                Log.i(TAG, entry.getKey() + " : " + entry.getValue());
            }

            // The map rides in msg.obj, but handleMessage checks only what. Sending through
            // mHandler moves control back to the handler's thread before the listener is called.
            Message msg = new Message();
            msg.what = MSG_PAY_RESULT_ALI;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Implemented by the host activity and called when either payment route reports back.
	 */
	public interface OnFragmentInteractionListener {
		void toPayResultFragment(PayInfo payInfo);
	}
}
