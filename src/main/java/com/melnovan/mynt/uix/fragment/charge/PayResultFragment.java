/*
 * Shows the outcome of a charge payment: it starts in a waiting state built from the PayInfo given
 * to newInstance, then polls the order through ChargePresenter every three seconds until the
 * presenter reports success. initView fills the header and a four-row detail list from PayInfo,
 * initData starts the Timer, and the presenter callback swaps the status icon, text and colour.
 * The presenter is attached in onCreate and detached in onDestroy, where the timer is also
 * cancelled, so polling stops when the fragment is destroyed. The host activity must implement
 * OnFragmentInteractionListener, which the back button uses to return to the charge screen.
 */
package com.melnovan.mynt.uix.fragment.charge;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.bean.OrderInfo;
import com.melnovan.mynt.cloud.api.bean.PayInfo;
import com.melnovan.mynt.presenter.ChargePresenter;
import com.melnovan.mynt.presenter.ChargePresenter.ChargeViewAdapter;
import com.melnovan.mynt.uix.adapter.OrderProfileAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PayResultFragment extends Fragment {

    @BindView(R.id.iv_status)
    ImageView mImageStatus;
    @BindView(R.id.tv_status)
    TextView mTextStatus;
    @BindView(R.id.tv_price)
    TextView mTextPrice;
    @BindView(R.id.lv_pay_detail)
    ListView mLvPayDetail;

    /**
     * Set only through setPayInfo; when null, initView leaves the layout's defaults and the
     * polling task sends nothing on each tick.
     */
    private PayInfo mPayInfo;
    private ChargePresenter mChargePresenter;
    private OrderProfileAdapter mOrderProfileAdapter;
    private OnFragmentInteractionListener mInteractionListener;

    /**
     * Created in initData from onCreateView, so the timer and task may still be null in onDestroy
     * if no view was made, hence the null checks there.
     */
    private Timer mTimer;
    private TimerTask mOrderInfoRequestTask;
    /**
     * Receives order query results from the presenter; only statuses 1 and 3 change the screen,
     * and any other status keeps the waiting state while polling continues.
     */
    private ChargeViewAdapter mIChargeAdapter = new ChargeViewAdapter() {
        @Override
        public void onOrderInfo(@NonNull OrderInfo orderInfo) {
            super.onOrderInfo(orderInfo);

            // status 1: payment failed, status 3: payment succeeded
            if (orderInfo.getStatus() == 1) {
                mImageStatus.setImageResource(R.drawable.payment_failure_75dp);
                mTextStatus.setText("支付失败");
                mTextStatus.setTextColor(getContext().getResources().getColor(R.color.charge_pay_fail));
            } else if (orderInfo.getStatus() == 3) {
                mImageStatus.setImageResource(R.drawable.payment_successful_75dp);
                mTextStatus.setText("支付成功");
                mTextStatus.setTextColor(getContext().getResources().getColor(R.color.charge_pay_success));
                // Success is final, so polling stops here; status 1 does not cancel anything, so
                // queries keep running after a failure is shown.
                mOrderInfoRequestTask.cancel();
                mTimer.cancel();
            }
        }
    };

    /**
     * The PayInfo is stored in a field rather than the arguments Bundle, and it must be set before
     * onCreateView runs initView.
     */
    public static PayResultFragment newInstance(PayInfo payInfo) {
        PayResultFragment fragment = new PayResultFragment();
        fragment.setPayInfo(payInfo);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attaching here, before onCreateView, registers the callback before initData schedules
        // the first query.
        mChargePresenter = new ChargePresenter(getContext());
        mChargePresenter.attachView(mIChargeAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching stops further callbacks to the views; the task and timer are then cancelled so
        // no more queries are sent.
        mChargePresenter.detachView();

        if (mOrderInfoRequestTask != null) {
            mOrderInfoRequestTask.cancel();
        }

        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_result, container, false);
        // Binding must come before initView and the callback, which write to the bound views.
        ButterKnife.bind(this, view);

        TextView priceUnit = (TextView) view.findViewById(R.id.tv_price_unit);
        priceUnit.setText("元");
        Button backBtn = (Button) view.findViewById(R.id.btn_back);
        backBtn.setText("返回");

        // initView runs before initData so the waiting state is in place before the immediate
        // first poll can replace it.
        initView();
        initData();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot handle the back action, rather than on the first
        // click.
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
        // Cleared so a click after detach does nothing instead of calling into the old activity.
        mInteractionListener = null;
    }

    @OnClick(R.id.btn_back)
    public void onBackClick(View view) {
        if (mInteractionListener != null) {
            mInteractionListener.backToChargeProfileFragment();
        }
    }

    private void initView() {
        if (mPayInfo != null) {
            mImageStatus.setImageResource(R.drawable.payment_waiting_75dp);
            mTextStatus.setText("充值中");
            mTextStatus.setTextColor(getContext().getResources().getColor(R.color.charge_pay_waiting));
            mTextPrice.setText(String.valueOf(mPayInfo.price));

            List<OrderProfileAdapter.ProfileItem> items = new ArrayList<>();
            items.add(generateOrderProfile("订单号", mPayInfo.orderNo));
            // createTime is in seconds and DateFormat expects milliseconds, so it is multiplied by
            // 1000L, e.g. 86400 becomes 86400000; the long literal keeps the product from
            // overflowing an int.
            items.add(generateOrderProfile("支付日期", DateFormat.format("yyyy-MM-dd", mPayInfo.createTime * 1000L).toString()));
            items.add(generateOrderProfile("设备识别号", mPayInfo.sn));
            items.add(generateOrderProfile("支付方式", PayInfo.getPayName(mPayInfo.payId)));

            mOrderProfileAdapter = new OrderProfileAdapter(getContext(), items);
            mLvPayDetail.setAdapter(mOrderProfileAdapter);
        }
    }

    private void initData() {
        // The task reads mPayInfo on each tick and only sends the query; the result comes back
        // through mIChargeAdapter.
        mOrderInfoRequestTask = new TimerTask() {
            @Override
            public void run() {
                if (mPayInfo != null) {
                    mChargePresenter.queryOrder(mPayInfo.orderNo);
                }
            }
        };

        // poll the order status every 3 seconds
        mTimer = new Timer();
        // A delay of 0 sends the first query at once, then one every 3000 ms on the Timer's own
        // background thread.
        mTimer.schedule(mOrderInfoRequestTask, 0, 3000);
    }

    /**
     * Builds one detail row holding the title and description as given.
     */
    private OrderProfileAdapter.ProfileItem generateOrderProfile(@NonNull String title, @NonNull String description) {
        OrderProfileAdapter.ProfileItem item = new OrderProfileAdapter.ProfileItem();
        item.title = title;
        item.description = description;
        return item;
    }

    /**
     * Must be called before the view is created for the header and detail list to be filled.
     */
    public void setPayInfo(PayInfo mPayInfo) {
        this.mPayInfo = mPayInfo;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {

        /**
         * 返回到充值页面
         */
        void backToChargeProfileFragment();
    }
}
