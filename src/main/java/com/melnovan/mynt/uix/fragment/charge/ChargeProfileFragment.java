/*
 * Lets the user choose a recharge package and a payment method for one device, requests a prepay
 * order, and passes it to the host activity. The device sn comes from the arguments. Two
 * presenters, attached in onCreate and detached in onDestroy, load the SIM expiry and the recharge
 * packages and report back through the anonymous view adapters. A charge click sends a WeChat or
 * Alipay prepay request, shows a loading dialog and arms a timeout. A prepay success that arrives
 * before the timeout cancels it, fills in the PayInfo and calls toChargeConfirmFragment; one that
 * arrives after the timeout is ignored.
 */
package com.melnovan.mynt.uix.fragment.charge;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.common.ui.adapter.SimpleRecyclerViewAdapter;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.bean.Measurement;
import com.melnovan.mynt.cloud.api.bean.PayInfo;
import com.melnovan.mynt.cloud.api.bean.WxPayParam;
import com.melnovan.mynt.model.EventCode;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.presenter.ChargePresenter;
import com.melnovan.mynt.presenter.GpsInfoPresenter;
import com.melnovan.mynt.uix.base.BaseFragment;
import com.melnovan.mynt.uix.view.widget.BaseView;
import com.melnovan.mynt.uix.view.widget.CircleImageView;
import com.melnovan.mynt.util.AvatarLoader;
import com.melnovan.mynt.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ChargeProfileFragment extends BaseFragment {

	@BindView(R.id.civ_device_avatar)
	CircleImageView mCivDeviceAvatar;

	@BindView(R.id.tv_left_time)
	TextView mTextLeftValidTime;

	@BindView(R.id.tv_expiry_date)
	TextView mTextExpiryDate;

	@BindView(R.id.rv_charge_category)
	RecyclerView mRvChargeCategory;

	@BindView(R.id.rv_pay_method)
	RecyclerView mRvPayMethod;

	@BindView(R.id.btn_charge)
	Button mBtnCharge;

	private static final int DEFAULT_CATEGORY_SELECTED_INDEX = 0;
	private static final int DEFAULT_PAY_METHOD_SELECTED_INDEX = 0;
	private static final int ORDER_REQUEST_TIMEOUT = 10 * 1000;
	/**
	 * Set by mTimeoutRunnable and reset on every charge click. While it is true, prepay successes
	 * are dropped, so a late reply cannot open the confirm screen after the dialog has been
	 * hidden.
	 */
	private boolean FLAG_REQUEST_ORDER_TIMEOUT = false;

	private CategoryAdapter mCategoryAdapter;
	private PayMethodAdapter mPayMethodAdapter;

	private GpsInfoPresenter mGpsInfoPresenter;
	private ChargePresenter mChargePresenter;

	private Handler mHandler = new Handler();
	private String mDeviceSn;
	/**
	 * Price of the package selected at click time, copied into the PayInfo when the reply arrives;
	 * changing the selection afterwards does not alter it.
	 */
	private double mChargePrice;
	private OnFragmentInteractionListener mInteractionListener;

	public ChargeProfileFragment() {
		// Required empty public constructor
	}

	/**
	 * The sn is stored in the arguments Bundle under "device_sn" and read back in onCreate.
	 */
	public static ChargeProfileFragment newInstance(String sn) {
		ChargeProfileFragment fragment = new ChargeProfileFragment();
		Bundle args = new Bundle();
		args.putString("device_sn", sn);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mDeviceSn = getArguments().getString("device_sn");
		}

		// Presenters are attached before any view exists. The SIM load starts in onResume, after
		// onCreateView has bound the text views it writes to.
		mGpsInfoPresenter = new GpsInfoPresenter(getContext());
		mGpsInfoPresenter.attachView(mIGpsInfoAdapter);

		mChargePresenter = new ChargePresenter(getContext());
		mChargePresenter.attachView(mIChargeAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mGpsInfoPresenter.detachView();
		mChargePresenter.detachView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_charge_profile, container, false);
		ButterKnife.bind(this, view);
		// Order matters: initView creates the adapters that initCallback and initData then use.
		initView(view);
		initCallback();
		initData();
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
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
		mInteractionListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the remaining days and expiry date are refreshed each time the
		// screen returns.
		mGpsInfoPresenter.loadSimInfo(mDeviceSn);
	}

	@OnClick(R.id.btn_charge)
	public void onChargeClick(View view) {
		// With no packages loaded there is no selection to read, so the click is ignored.
		if (mCategoryAdapter.getItemCount() == 0) {
			return;
		}
		// Each adapter keeps its own selected index starting at 0, so without any tap the first
		// package and the first method (type 100) are used.
		int payMethodValue = mPayMethodAdapter.getSelectedData().type;
		int chargeTime = mCategoryAdapter.getSelectedData().count;
		mChargePrice = mCategoryAdapter.getSelectedData().value;

		switch (payMethodValue) {
			case 100:
				mChargePresenter.requestWxPrePay(mDeviceSn, chargeTime);
				break;
			case 101:
				mChargePresenter.requestAliPrePay(mDeviceSn, chargeTime);
				break;
			// An unknown type returns before the dialog and timeout start, so no loading state is
			// left behind.
			default:
				return;
		}


		showLoadingDialog(true);
		// The flag is cleared before the timeout is posted. If no reply arrives within
		// ORDER_REQUEST_TIMEOUT (10 * 1000 = 10000 ms), the runnable sets the flag and hides the
		// dialog.
		FLAG_REQUEST_ORDER_TIMEOUT = false;
		mHandler.postDelayed(mTimeoutRunnable, ORDER_REQUEST_TIMEOUT);
	}

	private void initView(View view) {
		// findMTDevice is called twice with the same sn: once for the expiry time and once for the
		// avatar.
		DeviceState deviceState = findMTDevice(mDeviceSn);

		new AvatarLoader().loadImage(mCivDeviceAvatar, findMTDevice(mDeviceSn));

        TextView tvLeftTimeTitle = (TextView) view.findViewById(R.id.tv_left_time_title);
        tvLeftTimeTitle.setText(findString(R.string.GPS_CHARGE_RESIDUAL));

        TextView tvLeftTimeUnit = (TextView) view.findViewById(R.id.tv_left_time_unit);
        tvLeftTimeUnit.setText("\u5929");

		// DateFormat.format takes milliseconds, hence timestamp * 1000; for example, 86400 becomes
		// 86400000. A zero value leaves both labels as laid out.
		long timestamp = deviceState.getSimExpiryTime(); // 秒
		if (timestamp != 0) {
			mTextLeftValidTime.setText(String.valueOf(TimeUtils.daysFromNow(timestamp)));
			mTextExpiryDate.setText(DateFormat.format("yyyy-MM-dd", timestamp * 1000) + " 到期");
		}

		mRvChargeCategory.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		// Puts 15 dp, converted to pixels, to the left of every package card, the first included.
		mRvChargeCategory.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.left = (int) BaseView.dip2px(ChargeProfileFragment.this.getContext(), 15.0f);
			}
		});
		mCategoryAdapter = new CategoryAdapter();
		mRvChargeCategory.setAdapter(mCategoryAdapter);

	    TextView tvPayMethodTitle = (TextView) view.findViewById(R.id.tv_pay_method);
	    tvPayMethodTitle.setText(findString(R.string.GPS_CHARGE_SELECT_PAYWAY));

		mRvPayMethod.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		mPayMethodAdapter = new PayMethodAdapter();
		mRvPayMethod.setAdapter(mPayMethodAdapter);

		mBtnCharge.setText(findString(R.string.GPS_CHARGE_NOW));
	}

	private void initCallback() {
		// Tapping a row only moves the selection; only the charge button starts an order.
		mCategoryAdapter.setOnItemViewClickListener((holder, position, data) -> mCategoryAdapter.setSelectedIndex(position));

		mPayMethodAdapter.setOnItemViewClickListener((holder, position, data)
				-> mPayMethodAdapter.setSelectedIndex(position));
	}

	private void initData() {
		// Packages arrive later through onRechargePackageLoad. The two pay methods are built here
		// with types 100 and 101, the values onChargeClick switches on.
		mChargePresenter.loadRechargePackages();

		List<PayMethod> dataList = new ArrayList<>();

		PayMethod wxPay = new PayMethod();
		wxPay.type = 100;
		wxPay.iconRes = R.drawable.wechat_25dp;
		wxPay.label = findString(R.string.GPS_CHARGE_WECHAT);
		dataList.add(wxPay);

		PayMethod aliPay = new PayMethod();
		aliPay.type = 101;
		aliPay.iconRes = R.drawable.alipay_25dp;
		aliPay.label = findString(R.string.GPS_CHARGE_ALI);
		dataList.add(aliPay);

		mPayMethodAdapter.setData(dataList);
	}

	private GpsInfoPresenter.EmptyGpsInfoView mIGpsInfoAdapter = new GpsInfoPresenter.EmptyGpsInfoView() {
		@Override
		public void onSimInfo(EventCode data) {
			super.onSimInfo(data);
			// data.startTime is treated as seconds, as in initView, and overwrites whatever
			// initView displayed.
			mTextLeftValidTime.setText(String.valueOf(TimeUtils.daysFromNow(data.startTime)));
			mTextExpiryDate.setText(DateFormat.format("yyyy-MM-dd", data.startTime * 1000L) + " 到期");
		}

		@Override
		public void onException(Throwable e) {
			ChargeProfileFragment.this.onException(e);
		}
	};

	private ChargePresenter.ChargeViewAdapter mIChargeAdapter = new ChargePresenter.ChargeViewAdapter() {
		@Override
		public void onRechargePackageLoad(List<Measurement> data) {
			super.onRechargePackageLoad(data);
			// An empty list is ignored, so the charge button stays inert until packages arrive.
			if (!data.isEmpty()) {
				mCategoryAdapter.setData(data);
			}
		}

		@Override
		public void onWxPayPreSuccess(PayInfo<WxPayParam> wxPayInfo) {
			super.onWxPayPreSuccess(wxPayInfo);
			// Skipped once the timeout has fired. Otherwise the pending timeout is removed first,
			// then the order gets the sn, payId 100, the price chosen at click time, and
			// createTime in seconds (currentTimeMillis / 1000).
			if (!FLAG_REQUEST_ORDER_TIMEOUT) {
				mHandler.removeCallbacks(mTimeoutRunnable);
				wxPayInfo.sn = mDeviceSn;
				wxPayInfo.payId = 100;
				wxPayInfo.price = mChargePrice;
				wxPayInfo.createTime = System.currentTimeMillis() / 1000;

				hideLoadingDialog();

				if (mInteractionListener != null) {
					mInteractionListener.toChargeConfirmFragment(wxPayInfo);
				}
			}
		}

		@Override
		public void onAliPayPreSuccess(PayInfo<String> aliPayInfo) {
			super.onAliPayPreSuccess(aliPayInfo);
			// Same steps as the WeChat path, with payId 101. payParam stays the String order info
			// that ChargeConfirmFragment passes to Alipay.
			if (!FLAG_REQUEST_ORDER_TIMEOUT) {
				mHandler.removeCallbacks(mTimeoutRunnable);
				aliPayInfo.sn = mDeviceSn;
				aliPayInfo.payId = 101;
				aliPayInfo.price = mChargePrice;
				aliPayInfo.createTime = System.currentTimeMillis() / 1000;

				hideLoadingDialog();

				if (mInteractionListener != null) {
					mInteractionListener.toChargeConfirmFragment(aliPayInfo);
				}
			}
		}

		@Override
		public void onException(Throwable e) {
			ChargeProfileFragment.this.onException(e);
		}
	};

	/**
	 * Posted by onChargeClick; marks the request as timed out so later prepay replies are ignored.
	 */
	private Runnable mTimeoutRunnable = () -> {
		FLAG_REQUEST_ORDER_TIMEOUT = true;
		hideLoadingDialog();
	};

	private class CategoryHolder extends RecyclerView.ViewHolder {
		LinearLayout llContent;
		TextView tvPrice;
		TextView tvPriceUnit;
		TextView tvChargeTime;

		public CategoryHolder(View itemView) {
			super(itemView);
			llContent = (LinearLayout) itemView;
			tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
			tvPriceUnit = (TextView) itemView.findViewById(R.id.tv_price_unit);
			tvChargeTime = (TextView) itemView.findViewById(R.id.tv_charge_time);
			// The unit label is set once per holder; only price, duration and colours change on
			// bind.
			tvPriceUnit.setText("\u5143");
		}
	}

	private class CategoryAdapter extends SimpleRecyclerViewAdapter<Measurement, CategoryHolder> {
		private int mSelectedPosition = DEFAULT_CATEGORY_SELECTED_INDEX;

		public CategoryAdapter() {
			super(new ArrayList<>());
		}

		@Override
		public int getItemViewResource(int viewType) {
			return R.layout.item_charge_category;
		}

		@Override
		public CategoryHolder onViewHolderCreate(View itemView, int viewType) {
			return new CategoryHolder(itemView);
		}

		@Override
		public void onViewHolderBind(Measurement itemData, CategoryHolder holder, int position) {
			holder.tvPrice.setText(String.valueOf(itemData.value));
			// count is the value sent to the prepay request as chargeTime, shown with a fixed unit
			// string appended.
			holder.tvChargeTime.setText(itemData.count + "\u4e2a\u6708");

			// notifyDataSetChanged rebinds every visible row on a selection change, so backgrounds
			// and text colours follow mSelectedPosition.
			boolean isSelected = position == mSelectedPosition;
			holder.llContent.setBackgroundResource(isSelected ? R.drawable.shape_charge_category_selected
					: R.drawable.shape_charge_category_default);
			int colorRes = ChargeProfileFragment.this.getContext().getResources().getColor(isSelected ? R.color.charge_category_text_selected
					: R.color.charge_category_text_default);
			holder.tvPrice.setTextColor(colorRes);
			holder.tvPriceUnit.setTextColor(colorRes);
			holder.tvChargeTime.setTextColor(colorRes);
		}

		public void setSelectedIndex(int index) {
			// An out-of-range index is ignored and the previous selection is kept.
			if (index < 0 || index >= getItemCount()) {
				return;
			}

			mSelectedPosition = index;
			notifyDataSetChanged();
		}

		@NonNull
		public Measurement getSelectedData() {
			// Requires at least one item; onChargeClick checks the count before calling this.
			return mDataList.get(mSelectedPosition);
		}
	}

	public static class PayMethod {
		/**
		 * initData sets 100 for the WeChat entry and 101 for the Alipay entry.
		 */
		int type; // see {@code PayInfo}
		int iconRes;
		String label;
	}

	private class PayMethodHolder extends RecyclerView.ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		ImageView ivSelectionStatus;

		public PayMethodHolder(View itemView) {
			super(itemView);
			ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
			tvName = (TextView) itemView.findViewById(R.id.tv_name);
			ivSelectionStatus = (ImageView) itemView.findViewById(R.id.iv_selection_status);
		}
	}

	private class PayMethodAdapter extends SimpleRecyclerViewAdapter<PayMethod, PayMethodHolder> {
		private int mSelectedPosition = DEFAULT_PAY_METHOD_SELECTED_INDEX;

		public PayMethodAdapter() {
			super(new ArrayList<>());
		}

		@Override
		public int getItemViewResource(int viewType) {
			return R.layout.item_charge_payment_selection;
		}

		@Override
		public PayMethodHolder onViewHolderCreate(View itemView, int viewType) {
			return new PayMethodHolder(itemView);
		}

		@Override
		public void onViewHolderBind(PayMethod itemData, PayMethodHolder holder, int position) {
			holder.ivIcon.setImageResource(itemData.iconRes);
			holder.tvName.setText(itemData.label);
			boolean isSelected = position == mSelectedPosition;
			// Only the indicator's background changes with the selection.
			holder.ivSelectionStatus.setBackgroundResource(isSelected ? R.drawable.shape_charge_payment_selected
					: R.drawable.shape_charge_paymnet_default);
		}

		public void setSelectedIndex(int index) {
			if (index < 0 || index >= getItemCount()) {
				return;
			}

			mSelectedPosition = index;
			notifyDataSetChanged();
		}

		@NonNull
		public PayMethod getSelectedData() {
			// After initData the list holds two methods, so the default index 0 is valid.
			return mDataList.get(mSelectedPosition);
		}
	}

	/**
	 * The host activity must implement this, as onAttach enforces.
	 */
	public interface OnFragmentInteractionListener {
		void toChargeConfirmFragment(PayInfo payInfo);
	}
}
